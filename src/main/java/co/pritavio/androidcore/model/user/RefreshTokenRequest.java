/*
 * Request body carrying only an access token string, set directly since there is no constructor.
 */
package co.pritavio.androidcore.model.user;

public class RefreshTokenRequest {
    public String access_token;
}
