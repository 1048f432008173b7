/*
 * Sync callback whose returned JSON is published as the reply.
 */
package sdk;

import com.google.gson.JsonObject;

import utils.ItgMsException;

public interface ItgServiceHandlerSync {
    JsonObject OnReceive(JsonObject payload, String trackCode, String state) throws ItgMsException;
}
