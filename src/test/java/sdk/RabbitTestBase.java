/*
 * Shared fixture for the broker tests: before each test it builds a config for provider prov with
 * the test class's name as prefix, sets the instance key, and connects both a factory and a
 * CoreEngineStub. Handlers push what they are handed into received, and tests read it with
 * nextReceived, while answers published to the core come back through nextAnswer. After each test
 * only the CoreEngineStub connection is closed.
 */
package sdk;

import com.google.gson.JsonObject;

import core.CoreEngineStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import model.ItgMessage;
import model.ServiceProviderConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Connects a factory and the core engine's stand-in to the RabbitMQ on this machine, under a prefix per test class. */
abstract class RabbitTestBase {
    /**
     * Upper bound for both waits, in milliseconds.
     */
    static final long WAIT_MILLIS = 5000;

    ServiceProviderConfig config;
    IntegropiaServiceFactory factory;
    CoreEngineStub core;
    /**
     * JUnit makes a new instance per test method by default, so each test starts with an empty
     * queue.
     */
    final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    /** What a handler was handed. */
    static class Received {
        final JsonObject payload;
        final String trackCode;
        final String state;
        final long deliveryTag;

        Received(JsonObject payload, String trackCode, String state, long deliveryTag) {
            this.payload = payload;
            this.trackCode = trackCode;
            this.state = state;
            this.deliveryTag = deliveryTag;
        }
    }

    /**
     * Static so a test can build a config for another port without touching the fixture.
     */
    static ServiceProviderConfig config(int port, String prefix) {
        String host = System.getenv().getOrDefault("RABBITMQ_HOST", "localhost");
        return new ServiceProviderConfig("prov", host, port, "guest", "guest", prefix);
    }

    @BeforeEach
    void connect() throws Exception {
        int port = Integer.parseInt(System.getenv().getOrDefault("RABBITMQ_PORT", "5672"));
        // A prefix such as SyncServiceTest_ gives each test class its own exchanges and queues on
        // the shared broker.
        config = config(port, getClass().getSimpleName() + "_");
        // Set before the factory is built, because answers are expected to carry instance-1.
        config.setInstanceKey("instance-1");
        factory = new IntegropiaServiceFactory(config);
        core = new CoreEngineStub(config);
    }

    @AfterEach
    void closeCore() throws Exception {
        core.close();
    }

    /**
     * Fills every field so tests can check which come back on the answer: flowId 42 is expected
     * back, while the authorization is expected back as an empty object.
     */
    static ItgMessage request(String serviceName, String trackCode, JsonObject payload) {
        ItgMessage message = new ItgMessage();
        message.setChannelName("channel-1");
        message.setServiceName(serviceName);
        message.setProcessMap("map-1");
        message.setPayload(payload);
        JsonObject authorization = new JsonObject();
        authorization.addProperty("token", "secret");
        message.setAuthorization(authorization);
        message.setTrackCode(trackCode);
        message.setState("state-1");
        message.setFlowId(42);
        message.setCardCode("card-1");
        return message;
    }

    static JsonObject json(String name, int value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    Received nextReceived() throws InterruptedException {
        // Returns null after WAIT_MILLIS with nothing handed over, so a missing delivery fails the
        // test where it reads fields.
        return received.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
    }

    ItgMessage nextAnswer() throws InterruptedException {
        return core.receive(WAIT_MILLIS);
    }
}
