/*
 * Async callback; replies later via the helper, using the track code.
 */
package sdk;

import com.google.gson.JsonObject;

import utils.ItgMsException;

public interface ItgServiceHandlerAsync {
    void OnReceive(JsonObject payload, String trackCode, String state, long deliveryTag) throws ItgMsException;
}
