/*
 * Token request body with device details, locale, app version and platform, plus code, protocol
 * and remember_me; with no constructor, callers set fields directly.
 */
package co.pritavio.androidcore.model.user;

public class TokenRequest {
    public String device_id;
    public String token;
    public String locale;
    public String app_version;
    public String os_version; // e.g. 6.0.1
    public String device_model; // e.g. Nexus 5
    public String platform; // e.g. android
    public String code;
    public String protocol;
    public boolean remember_me;
}
