/*
 * Carries one message exchanged with the core over the broker: routing fields, a JSON payload and
 * authorization, a track code and a flag. Gson maps it to and from JSON by reflection, so each
 * field name is also its JSON key, and renaming a field changes the wire format. The factory
 * deserializes incoming deliveries into it and builds replies by copying its routing fields into a
 * new instance.
 */
package model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ItgMessage {
    private String channelName;
    private String serviceName;
    private String processMap;
    private JsonObject payload;
    private JsonObject authorization;
    private String trackCode;
    /**
     * Holds one of the MessageFlag constants; the factory sets Normal for replies and
     * MicroserviceError for error reports.
     */
    private byte flag;
    private String state;
    private long flowId;
    private String cardCode;
    private String instanceKey;

    /**
     * Serializes with the caller's Gson instance, so that instance's settings, such as whether
     * null fields are written, decide the output.
     */
    public String toJson(Gson gson){
        return gson.toJson(this);
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getProcessMap() {
        return processMap;
    }

    public void setProcessMap(String processMap) {
        this.processMap = processMap;
    }

    public JsonObject getPayload() {
        return payload;
    }

    public void setPayload(JsonObject payload) {
        this.payload = payload;
    }

    public JsonObject getAuthorization() {
        return authorization;
    }

    public void setAuthorization(JsonObject authorization) {
        this.authorization = authorization;
    }

    public String getTrackCode() {
        return trackCode;
    }

    public void setTrackCode(String trackCode) {
        this.trackCode = trackCode;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public String getCardCode() {
        return cardCode;
    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }
}
