package co.pritavio.androidcore.model.user;

import java.util.List;

/**
 * The response for an onboarding lookup
 */
public class OnboardingLookupResponse {

    /**
     * Non-static inner class; each instance needs an enclosing OnboardingLookupResponse.
     */
    public class OnboardingLink {
        public String onboarding_link;
        public String onboarding_code;
    }

    public List<OnboardingLink> onboarding_links;
}
