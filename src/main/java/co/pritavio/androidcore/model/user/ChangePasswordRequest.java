/*
 * Request body that ChangePasswordDialog sends, holding the current password, the new password and
 * the device id.
 */
package co.pritavio.androidcore.model.user;

public class ChangePasswordRequest {
    public String old_password;
    public String new_password;
    public String device_id;

    public ChangePasswordRequest(String oldpw, String newpw, String deviceId) {
        old_password = oldpw;
        new_password = newpw;
        device_id = deviceId;
    }
}
