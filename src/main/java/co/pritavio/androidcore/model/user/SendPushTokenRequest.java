/*
 * Request body carrying a single push token string.
 */
package co.pritavio.androidcore.model.user;

public class SendPushTokenRequest {
    public String token;
}
