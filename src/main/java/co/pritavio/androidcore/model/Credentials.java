/*
 * Holds a username and password in public mutable fields and builds an HTTP Basic Authorization
 * header value from them on each call.
 */
package co.pritavio.androidcore.model;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * A username and password pair, sent to the auth endpoints as HTTP Basic authorization.
 */
public class Credentials {
    public String                   username;
    public String                   password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * "Basic " followed by base64("username:password") without line breaks.
     */
    public String getBasicAuth() {
        // Joined with a colon and encoded as UTF-8: user "ann" and password "pw" give "Basic
        // YW5uOnB3". A null field appears as the text null.
        String pair = username + ":" + password;
        return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
