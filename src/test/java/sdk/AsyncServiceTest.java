/*
 * Tests the asynchronous path of the factory against a RabbitMQ broker: a recording handler puts
 * everything it is handed into the base class's received queue. Each test then answers from
 * outside the handler through sendResponse, sendResponsePipeline, sendManualAck, sendManualNack or
 * sendError, and reads the answers back through CoreEngineStub. A plain response is expected to
 * end the request, while pipeline responses leave it open.
 */
package sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import model.ItgMessage;
import model.MessageFlag;
import model.ServiceOptions;

import org.junit.jupiter.api.Test;

import utils.ItgMsException;

class AsyncServiceTest extends RabbitTestBase {

    private void startRecording(String serviceName, ServiceOptions options) throws ItgMsException {
        // Each service queue is made auto-delete, so the broker removes it once its last consumer
        // goes.
        factory.startAsync(serviceName, (payload, trackCode, state, deliveryTag) ->
                received.add(new Received(payload, trackCode, state, deliveryTag)), options.setAutoDeleteQueue(true));
    }

    @Test
    void sendResponseAnswersOnceAndForgetsTheRequest() throws Exception {
        startRecording("later", new ServiceOptions(1, true));
        core.send("later", request("later", "t1", json("a", 1)));
        Received got = nextReceived();
        assertEquals(json("a", 1), got.payload);
        assertEquals("t1", got.trackCode);
        assertEquals("state-1", got.state);
        // RabbitMQ numbers delivery tags on a channel from 1, so a real delivery has a positive
        // tag.
        assertTrue(got.deliveryTag > 0);

        factory.sendResponse(json("b", 2), "t1");
        ItgMessage answer = nextAnswer();
        assertEquals(json("b", 2), answer.getPayload());
        assertEquals(MessageFlag.Normal, answer.getFlag());
        assertEquals("t1", answer.getTrackCode());
        assertEquals("later", answer.getServiceName());

        // After one plain response the track code is expected to be forgotten, so answering t1
        // again fails with Message not found, as does a track code that never arrived.
        ItgMsException again = assertThrows(ItgMsException.class, () -> factory.sendResponse(json("b", 3), "t1"));
        assertEquals("Message not found", again.getMessage());
        assertThrows(ItgMsException.class, () -> factory.sendResponse(json("b", 3), "unknown"));
    }

    @Test
    void sendResponsePipelineAnswersMoreThanOnce() throws Exception {
        startRecording("piped", new ServiceOptions(1, true));
        core.send("piped", request("piped", "t1", json("a", 1)));
        nextReceived();

        // Pipeline parts keep t1 open, and only the final sendResponse closes it; the loop expects
        // the three parts in the order they were sent.
        factory.sendResponsePipeline(json("part", 1), "t1");
        factory.sendResponsePipeline(json("part", 2), "t1");
        factory.sendResponse(json("part", 3), "t1");
        for (int part = 1; part <= 3; part++)
            assertEquals(json("part", part), nextAnswer().getPayload());
    }

    @Test
    void manualNackRequeuesAndManualAckDoesNot() throws Exception {
        // With manual ack the handler settles nothing itself; the test settles each message by the
        // delivery tag it recorded.
        startRecording("manual", new ServiceOptions(1, false).setManualAck(true));
        core.send("manual", request("manual", "t1", json("a", 1)));
        core.send("manual", request("manual", "t2", json("a", 2)));

        Received first = nextReceived();
        assertEquals("t1", first.trackCode);
        // A nack with requeue true puts t1 back, so the next delivery is expected to be t1 again,
        // not t2.
        factory.sendManualNack("manual", first.deliveryTag, true);
        Received redelivered = nextReceived();
        assertEquals("t1", redelivered.trackCode);
        // t2 is expected only after the redelivered t1 has been acknowledged.
        factory.sendManualAck("manual", redelivered.deliveryTag);
        assertEquals("t2", nextReceived().trackCode);
    }

    @Test
    void sendErrorAnswersAMicroserviceError() throws Exception {
        startRecording("erring", new ServiceOptions(1, true));
        core.send("erring", request("erring", "t1", json("a", 1)));
        nextReceived();

        // The error code 5 and the business flag of the exception are expected to be copied into
        // the error payload.
        factory.sendError("t1", true, new ItgMsException(5, "oops", "log", true));
        ItgMessage answer = nextAnswer();
        assertEquals(MessageFlag.MicroserviceError, answer.getFlag());
        JsonObject error = answer.getPayload();
        assertEquals("oops", error.get("message").getAsString());
        assertTrue(error.get("isBusiness").getAsBoolean());
        assertEquals(5, error.get("errorCode").getAsLong());

        // Without an exception, isBusiness comes from the boolean and errorCode is 0.
        factory.sendError("t1", false);
        answer = nextAnswer();
        assertEquals(MessageFlag.MicroserviceError, answer.getFlag());
        assertFalse(answer.getPayload().get("isBusiness").getAsBoolean());
        assertEquals(0, answer.getPayload().get("errorCode").getAsLong());
    }
}
