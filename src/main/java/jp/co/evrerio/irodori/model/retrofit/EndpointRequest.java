/*
 * Holds a device token and a device id, set and read through plain accessors.
 */
package jp.co.evrerio.irodori.model.retrofit;

public class EndpointRequest {
    /**
     * With no Gson annotations, serialization by Gson uses these snake_case field names as the
     * JSON keys.
     */
    private String device_token;
    private  String device_id;

    public String getDeviceToken() {
        return device_token;
    }

    public void setDeviceToken(String deviceToken) {
        this.device_token = deviceToken;
    }

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }
}
