/*
 * Response shape listing onboarding records, each with name, contact details and an MFA method
 * list. The constructor builds a one-record response from name, email and phone, leaving that
 * record's id and mfa null.
 */
package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

public class GetOnboardingInfoResponse {

    public static class Onboarding {
        public String id;
        public String first_name;
        public String last_name;
        public String email;
        public String mobile_phone_number;
        public MFA mfa;
    }

    /**
     * This is an inner, non-static class distinct from the top-level MFA type, so an instance
     * needs an enclosing response.
     */
    public class MFA {
        public List<String> methods;
    }

    public List<Onboarding> onboarding = new ArrayList<>();

    public GetOnboardingInfoResponse(String firstName, String lastName, String email, String mobilePhoneNumber) {
        Onboarding onboarding = new Onboarding();
        onboarding.first_name = firstName;
        onboarding.last_name = lastName;
        onboarding.email = email;
        onboarding.mobile_phone_number = mobilePhoneNumber;
        this.onboarding.add(onboarding);
    }
}
