/*
 * Serializable MFA details: available method names, the preferred one and sanitized contact
 * strings, plus constants for three method names and a code length of 6.
 */
package co.pritavio.androidcore.model.user;

import java.io.Serializable;
import java.util.List;

public class MFA implements Serializable {
    public static final String MFA_METHOD_OTP = "otp";
    public static final String MFA_METHOD_SMS = "sms";
    public static final String MFA_METHOD_EMAIL = "email";

    public static final int MFA_CODE_LENGTH = 6;

    public List<String> methods;
    public String user_preference;
    public String sanitized_sms;
    public String sanitized_email;
}
