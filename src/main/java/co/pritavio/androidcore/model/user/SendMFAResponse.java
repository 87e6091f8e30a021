/*
 * Response with a single mfa_info string and no behavior of its own.
 */
package co.pritavio.androidcore.model.user;

public class SendMFAResponse {
    public String mfa_info;
}
