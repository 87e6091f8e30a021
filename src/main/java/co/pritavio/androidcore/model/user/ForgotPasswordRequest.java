/*
 * Request body naming an email and a tenant id, built through the static factory because the class
 * declares no constructor.
 */
package co.pritavio.androidcore.model.user;

public class ForgotPasswordRequest {
    public String forgot_email;
    public String tenant_id;

    public static ForgotPasswordRequest newPasswordRequest(String email, String tenantId) {
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.forgot_email = email;
        request.tenant_id = tenantId;
        return request;
    }
}
