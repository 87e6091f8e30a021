package co.pritavio.androidcore.view.login;

import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

/**
 * Callbacks from the login screens to their host. GetEmailFragment reads getCredentials for basic
 * auth and calls onEmailConfirmed once its update succeeds.
 */
public interface LoginEventInterface {

    void onCreateUserSuccess();

    void onCreateUserValidated(String email, boolean email_optin, String first_name, String
            last_name, String password);

    void onAnonymousOnboardingValidated(boolean moveToUserOnboarding);

    void onMFASent(String destination);

    void onMFAVerified();

    void onEmailRequired();

    /**
     * Receives the lowercased address after the server accepts it.
     */
    void onEmailConfirmed(String email);

    void onMFARequired();

    void onPasswordChanged();

    void onLookupUserValidated(String email, boolean emailOptIn, String firstName, String
            lastName, String message);

    void onAutoLoginFailed();

    void showRetry();

    void sendMFA(String email);

    GetOnboardingInfoResponse.Onboarding getOnboardingInfo();

    void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding onboardingInfo);

    Credentials getCredentials();

    void setCredentials(String email, String password);

}
