/*
 * Request body for finishing onboarding, filled by its one constructor. Tenant, username,
 * password, email, locale and the verify and reonboard flags are copied as given. The phone number
 * is set only when it is non-empty, so null or "" leaves the field null. employee_id, last_name
 * and date_of_birth are never assigned here and stay null.
 */
package co.pritavio.androidcore.model.user;

import android.text.TextUtils;

public class CompleteOnboardingRequest {
    public String employee_id;
    public String last_name;
    public String date_of_birth;
    public String tenant;
    public String username;
    public String password;
    public String email;
    public boolean verify;
    public boolean reonboard;
    public String locale;
    public String mobile_phone_number;

    public CompleteOnboardingRequest(String tenantId, String usernameString, String passwordString,
                                     String emailString, String mobilePhoneNumber, boolean isVerify,
                                     boolean isReonboard, String locale) {

        tenant = tenantId;
        username = usernameString;
        password = passwordString;
        email = emailString;
        verify = isVerify;
        reonboard = isReonboard;
        this.locale = locale;

        if (!TextUtils.isEmpty(mobilePhoneNumber)) {
            this.mobile_phone_number = mobilePhoneNumber;
        }
    }
}
