/*
 * Request body holding a mobile string and an email string.
 */
package co.pritavio.androidcore.model.user;

public class UpdateCommprefsRequest {
    public String mobile;
    public String email;
}
