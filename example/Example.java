/*
 * Starts a provider named calc with a synchronous sum service and an asynchronous product service,
 * then acts as the core engine through CoreEngineStub: it publishes one request per service
 * carrying the same payload and prints up to two answers. Both handlers read a and b through
 * field, which turns a missing field into an ItgMsException. The sum handler returns its answer,
 * while the product handler publishes its own answer with sendResponse under the request's track
 * code.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.CoreEngineStub;

import model.ItgMessage;
import model.ServiceOptions;
import model.ServiceProviderConfig;

import sdk.IntegropiaServiceFactory;

import utils.ItgMsException;

/**
 * A microservice "calc" with a sync service "sum" and an async service "product", both of fields a and b of the
 * request. The core engine's stand-in sends each the payload given on the command line and prints the answers.
 * RabbitMQ is found at RABBITMQ_HOST:RABBITMQ_PORT (localhost:5672 when unset), with guest/guest.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = System.getenv().getOrDefault("RABBITMQ_HOST", "localhost");
        int port = Integer.parseInt(System.getenv().getOrDefault("RABBITMQ_PORT", "5672"));
        // The prefix example_ goes before each exchange name CoreEngineStub declares, so these
        // exchanges differ from those of the tests, whose prefixes are their class names.
        ServiceProviderConfig config = new ServiceProviderConfig("calc", host, port, "guest", "guest", "example_");
        // The default payload gives sum 5 and product 6; an argument that is not a JSON object
        // makes getAsJsonObject throw.
        JsonObject payload = JsonParser.parseString(args.length > 0 ? args[0] : "{\"a\":2,\"b\":3}").getAsJsonObject();

        IntegropiaServiceFactory factory = new IntegropiaServiceFactory(config);
        factory.startSync("sum", (request, trackCode, state) -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("sum", field(request, "a") + field(request, "b"));
            return answer;
        }, new ServiceOptions(1, true).setAutoDeleteQueue(true));
        // The lambda captures factory, because an asynchronous handler returns nothing and must
        // publish its answer itself.
        factory.startAsync("product", (request, trackCode, state, deliveryTag) -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("product", field(request, "a") * field(request, "b"));
            factory.sendResponse(answer, trackCode);
        }, new ServiceOptions(1, true).setAutoDeleteQueue(true));

        try (CoreEngineStub core = new CoreEngineStub(config)) {
            for (String service : new String[]{"sum", "product"}) {
                ItgMessage request = new ItgMessage();
                request.setServiceName(service);
                request.setTrackCode(service + "-1");
                request.setPayload(payload);
                // The routing key is provider and service, for example calc/sum.
                core.send(service, request);
            }
            // Answers print in arrival order, which need not match the send order, and a wait of
            // 5000 ms with no answer prints no answer.
            for (int i = 0; i < 2; i++) {
                ItgMessage answer = core.receive(5000);
                System.out.println(answer == null ? "no answer"
                        : answer.getServiceName() + ": flag " + answer.getFlag() + ", payload " + answer.getPayload());
            }
        }
        // Exits without closing the factory.
        System.exit(0);
    }

    private static double field(JsonObject request, String name) throws ItgMsException {
        if (!request.has(name))
            throw new ItgMsException(1, "field " + name + " is missing", "no " + name + " in payload", true);
        // A non-numeric value such as "a":"x" makes getAsDouble throw.
        return request.get(name).getAsDouble();
    }
}
