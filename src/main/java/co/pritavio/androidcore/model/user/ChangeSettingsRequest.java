/*
 * Request body holding an email and a locale; the no-argument constructor leaves both fields null.
 */
package co.pritavio.androidcore.model.user;

public class ChangeSettingsRequest {
    public String email;
    public String locale;

    public ChangeSettingsRequest() {}

    public ChangeSettingsRequest(String email, String locale) {
        this.email = email;
        this.locale = locale;
    }
}
