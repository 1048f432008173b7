/*
 * Holds an error reported to the core and turns it into the JSON object that becomes the payload
 * of a MicroserviceError message.
 */
package model;

import com.google.gson.JsonObject;

public class MsSdkErrorModel {
    String from;
    String message;
    boolean isBusiness;
    String data;
    long errorCode;
    String stackTrace;

    public MsSdkErrorModel(long errorCode, String userMessage, boolean isBusinessError, String data, String microserviceName, String stackTrace) {
        this.stackTrace = stackTrace;
        this.message = userMessage;
        this.isBusiness = isBusinessError;
        this.data = data;
        this.errorCode = errorCode;
        this.from = microserviceName;
    }

    /**
     * Builds a new object on each call; null string fields are added as JSON null, and data
     * carries the original payload as text.
     */
    public JsonObject getJSONObject(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("from", from);
        jsonObject.addProperty("message", message);
        jsonObject.addProperty("isBusiness", isBusiness);
        jsonObject.addProperty("data", data);
        jsonObject.addProperty("errorCode", errorCode);
        jsonObject.addProperty("stackTrace", stackTrace);

        return jsonObject;
    }
}
