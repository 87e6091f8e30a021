/*
 * Request body pairing the new password with a token, both set by the constructor.
 */
package co.pritavio.androidcore.model.user;

public class ResetPasswordRequest {
    public String new_password;
    public String token;

    public ResetPasswordRequest(String newPassword, String token) {
        this.new_password = newPassword;
        this.token = token;
    }
}
