/*
 * Response holding only the username returned for a password reset.
 */
package co.pritavio.androidcore.model.user;

public class ResetPasswordResponse {
    public String username;
}
