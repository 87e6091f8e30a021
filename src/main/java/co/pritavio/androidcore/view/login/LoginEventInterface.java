/*
 * Declares the events a login and onboarding flow reports to its host, such as user creation, MFA
 * send and verify, email and password steps, auto-login failure and retry. It also gives access to
 * shared onboarding info and credentials. Credentials are set from a username and password but are
 * read back as one Credentials object.
 */
package co.pritavio.androidcore.view.login;

import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

public interface LoginEventInterface {

    void onCreateUserSuccess();

    void onCreateUserValidated(String mfaChoice, boolean reonboard, String lastName, String
            dateOfBirth, String employeeID);

    void onAnonymousOnboardingValidated(boolean reonboard);

    void onMFASent(String mfaMethod);

    void onMFAVerified();

    void onEmailRequired();

    void onEmailConfirmed(String email);

    void onMFARequired();

    void onPasswordChanged();

    void onLookupUserValidated(String code, boolean reonboard, String lastName, String
            dateOfBirth, String employeeID);

    void onAutoLoginFailed();

    void showRetry();

    void sendMFA(String method);

    GetOnboardingInfoResponse.Onboarding getOnboardingInfo();

    void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding onboardingInfo);

    Credentials getCredentials();

    void setCredentials(String username, String password);

}
