/*
 * Request body with a single protocol string, set by the constructor.
 */
package co.pritavio.androidcore.model.user;

public class SendMFARequest {
    public String protocol;

    public SendMFARequest(String protocol) {
        this.protocol = protocol;
    }
}
