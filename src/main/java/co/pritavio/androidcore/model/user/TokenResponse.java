/*
 * Serializable token response holding the access token, user id, lifetime, token type and a
 * contact list.
 */
package co.pritavio.androidcore.model.user;

import java.io.Serializable;
import java.util.List;

public class TokenResponse implements Serializable {

    public static final String METHOD_SMS = "sms";
    public static final String METHOD_EMAIL = "email";

    public String access_token;
    public String id; // user id
    public long expires_in;
    public String token_type;
    public List<String> contact;

    /**
     * Joins type and token with one space, e.g. "Bearer" and "abc" give "Bearer abc"; a null part
     * prints as "null".
     */
    public String getTokenForAuthorization() {
        return token_type + " " + access_token;
    }
}
