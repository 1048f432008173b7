/*
 * Tests the synchronous path of the factory: a handler's return value becomes the answer, its
 * exceptions become MicroserviceError answers, and with auto-ack off a failure puts the request
 * back for another try. Most tests use the base class's fixture, send with CoreEngineStub and wait
 * on received or nextAnswer. One test builds a factory against a port where nothing listens and
 * expects a connection error, and another checks the message TTL by redeclaring the service queue
 * over a separate client connection.
 */
package sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import model.ItgMessage;
import model.MessageFlag;
import model.ServiceOptions;

import org.junit.jupiter.api.Test;

import utils.ItgMsException;

class SyncServiceTest extends RabbitTestBase {

    @Test
    void connectingWithNothingListeningFails() throws IOException {
        int freePort;
        // Binding port 0 lets the system pick a free port; closing the socket leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        ItgMsException error = assertThrows(ItgMsException.class, () -> new IntegropiaServiceFactory(config(freePort, "none_")));
        assertEquals("Connection failed", error.getMessage());
    }

    @Test
    void syncHandlerAnswersWithTheRequestsFields() throws Exception {
        factory.startSync("double", (payload, trackCode, state) -> {
            received.add(new Received(payload, trackCode, state, 0));
            // A request without a returns null, which the test at the end expects to be answered
            // as an empty JSON object.
            return payload.has("a") ? json("twice", 2 * payload.get("a").getAsInt()) : null;
        }, new ServiceOptions(1, true).setAutoDeleteQueue(true));

        core.send("double", request("double", "t1", json("a", 21)));
        Received got = nextReceived();
        assertEquals(json("a", 21), got.payload);
        assertEquals("t1", got.trackCode);
        assertEquals("state-1", got.state);

        ItgMessage answer = nextAnswer();
        assertEquals(json("twice", 42), answer.getPayload());
        assertEquals(MessageFlag.Normal, answer.getFlag());
        assertEquals("t1", answer.getTrackCode());
        assertEquals("state-1", answer.getState());
        assertEquals(42, answer.getFlowId());
        assertEquals("card-1", answer.getCardCode());
        assertEquals("map-1", answer.getProcessMap());
        assertEquals("channel-1", answer.getChannelName());
        assertEquals("double", answer.getServiceName());
        // The request carried a token, but the answer is expected to bring back only an empty
        // authorization object.
        assertEquals(new JsonObject(), answer.getAuthorization());
        // The instance key comes from the config set in the fixture, since the request sets none.
        assertEquals("instance-1", answer.getInstanceKey());

        core.send("double", request("double", "t2", json("b", 1)));
        assertEquals(new JsonObject(), nextAnswer().getPayload());
    }

    @Test
    void handlerErrorsWithAutoAckAnswerAMicroserviceError() throws Exception {
        factory.startSync("failing", (payload, trackCode, state) -> {
            // The payload picks the failure: a business ItgMsException or a plain runtime
            // exception.
            if (payload.has("business"))
                throw new ItgMsException(7, "a is missing", "no a in payload", true);
            throw new IllegalStateException("broken");
        }, new ServiceOptions(1, true).setAutoDeleteQueue(true));

        core.send("failing", request("failing", "t1", json("business", 1)));
        ItgMessage answer = nextAnswer();
        assertEquals(MessageFlag.MicroserviceError, answer.getFlag());
        assertEquals("t1", answer.getTrackCode());
        JsonObject error = answer.getPayload();
        assertEquals("prov", error.get("from").getAsString());
        assertEquals("a is missing", error.get("message").getAsString());
        assertTrue(error.get("isBusiness").getAsBoolean());
        // data is expected to hold the request payload as a JSON string, here {"business":1}.
        assertEquals("{\"business\":1}", error.get("data").getAsString());
        assertEquals(7, error.get("errorCode").getAsLong());
        assertTrue(error.get("stackTrace").getAsString().contains("a is missing"));

        core.send("failing", request("failing", "t2", json("other", 1)));
        error = nextAnswer().getPayload();
        assertEquals("broken", error.get("message").getAsString());
        assertFalse(error.get("isBusiness").getAsBoolean());
        // An exception that is not an ItgMsException gives isBusiness false and errorCode 0.
        assertEquals(0, error.get("errorCode").getAsLong());
        assertTrue(error.get("stackTrace").getAsString().contains("IllegalStateException"));

        // Even a request with no payload is expected to get a MicroserviceError answer under its
        // own track code.
        core.send("failing", request("failing", "t3", null));
        answer = nextAnswer();
        assertEquals("t3", answer.getTrackCode());
        assertEquals(MessageFlag.MicroserviceError, answer.getFlag());
    }

    @Test
    void handlerErrorWithoutAutoAckRequeuesTheRequest() throws Exception {
        // Counts handler calls so only the first one fails.
        AtomicInteger calls = new AtomicInteger();
        factory.startSync("retried", (payload, trackCode, state) -> {
            received.add(new Received(payload, trackCode, state, 0));
            if (calls.incrementAndGet() == 1)
                throw new ItgMsException("not yet", "first try fails", false);
            return json("done", 1);
        }, new ServiceOptions(1, false).setAutoDeleteQueue(true));

        core.send("retried", request("retried", "t1", json("a", 1)));
        // t1 is handed over twice, because with auto-ack off the failed first try requeues it.
        assertEquals("t1", nextReceived().trackCode);
        assertEquals("t1", nextReceived().trackCode);
        // The failed try is expected to publish no answer, so the first answer is already the
        // successful one.
        ItgMessage answer = nextAnswer();
        assertEquals(MessageFlag.Normal, answer.getFlag());
        assertEquals(json("done", 1), answer.getPayload());
    }

    @Test
    void messageTtlIsDeclaredOnTheServicesQueue() throws Exception {
        factory.startSync("expiring", (payload, trackCode, state) -> payload,
                new ServiceOptions(1, true).setAutoDeleteQueue(true).setMessageTTL(60000));

        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(config.getRabbitMqHost());
        connectionFactory.setPort(config.getRabbitMqPort());
        // The service queue is named prefix, provider, slash and service, here
        // SyncServiceTest_prov/expiring.
        String queue = config.getRabbitMqPrefix() + "prov/expiring";
        try (Connection connection = connectionFactory.newConnection()) {
            Map<String, Object> sameTtl = Collections.singletonMap("x-message-ttl", 60000);
            // RabbitMQ accepts a redeclaration only with the same properties and arguments, so
            // this succeeds only if the factory declared the queue non-durable, non-exclusive,
            // auto-delete with a TTL of 60000.
            connection.createChannel().queueDeclare(queue, false, false, true, sameTtl);
            // A failed declaration closes its channel, so the mismatch is tried on a channel of
            // its own.
            Channel other = connection.createChannel();
            Map<String, Object> otherTtl = Collections.singletonMap("x-message-ttl", 1000);
            // A different TTL must be refused, which proves the TTL was really set rather than
            // absent.
            assertThrows(IOException.class, () -> other.queueDeclare(queue, false, false, true, otherTtl));
        }
    }
}
