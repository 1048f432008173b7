/*
 * Declares the operations a service uses: start a consumer in sync or async mode, answer or report
 * an error for a cached message by track code, and ack or nack a delivery by hand.
 */
package sdk;

import com.google.gson.JsonObject;

import model.ServiceOptions;

import utils.ItgMsException;

public interface IntegropiaHelper {
    void startSync(String serviceName, ItgServiceHandlerSync handler, ServiceOptions options) throws ItgMsException;
    void startAsync(String serviceName, ItgServiceHandlerAsync handler, ServiceOptions options) throws ItgMsException;
    void sendResponse(JsonObject data, String trackCode) throws ItgMsException;
    void sendResponsePipeline(JsonObject data, String trackCode) throws ItgMsException;
    /**
     * Looks up the channel registered when the service started.
     */
    void sendManualAck(String serviceName, long deliveryTag) throws ItgMsException;
    void sendManualNack(String serviceName, long deliveryTag, boolean requeue) throws ItgMsException;
    void sendError(String trackCode, boolean isBusinessError, ItgMsException error) throws ItgMsException;
    void sendError(String trackCode, boolean isBusinessError) throws ItgMsException;
}
