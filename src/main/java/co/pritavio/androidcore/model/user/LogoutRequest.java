/*
 * Logout request body with a device id and a token; platform defaults to "android" and the
 * constructor leaves it unchanged.
 */
package co.pritavio.androidcore.model.user;

public class LogoutRequest {
    public String device_id;
    public String token;
    public String platform = "android";

    public LogoutRequest(String deviceId, String token) {
        this.device_id = deviceId;
        this.token = token;
    }
}
