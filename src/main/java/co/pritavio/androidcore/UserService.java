package co.pritavio.androidcore;

import co.pritavio.androidcore.model.user.ChangePasswordRequest;
import co.pritavio.androidcore.model.user.ChangeSettingsRequest;
import co.pritavio.androidcore.model.user.CompleteOnboardingRequest;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;
import co.pritavio.androidcore.model.user.LogoutRequest;
import co.pritavio.androidcore.model.user.ResetPasswordRequest;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.SendPushTokenRequest;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit service interface for the user API.
 */
public interface UserService {

    /**
     * Get token for logging into the platform.
     *
     * @param authorization basic auth header, eg "Basic &lt;credentials&gt;"
     * @param domain        the tenant domain
     * @param tokenRequest  TokenRequest object that includes the locale data.
     * @return a call that represents a login request for a user
     */
    @Headers("Content-Type: multipart/form-data; charset=utf-8;")
    @POST("/v2/auth/user/token")
    Call<ResponseBody> getToken(@Header("Authorization") String authorization, @Header("X-Tenant-Id") String domain, @Body TokenRequest tokenRequest);

    /**
     * Validate the credentials in order to proceed with authentication
     *
     * @param authorization basic auth header
     * @param domain        the tenant domain
     * @return the call
     */
    @Headers("Content-Type: multipart/form-data; charset=utf-8;")
    @POST("/v2/auth/user/validate")
    Call<ResponseBody> validateCredentials(@Header("Authorization") String authorization, @Header("X-Tenant-Id") String domain);

    /**
     * Send the request to dispatch an MFA message.
     *
     * @param authorization basic auth header
     * @param domain        the tenant domain
     * @param sendMFARequest body of the request
     * @return the call
     */
    @Headers("Content-Type: multipart/form-data; charset=utf-8;")
    @POST("/v1/auth/user/mfa/send")
    Call<ResponseBody> sendMFA(@Header("Authorization") String authorization, @Header("X-Tenant-Id") String domain, @Body SendMFARequest sendMFARequest);

    /**
     * Retrieve the user that corresponds to the given token.
     *
     * @param authorization auth header
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/current")
    Call<ResponseBody> getUser(@Header("Authorization") String authorization);

    /**
     * Updates the user communication preferences using token.
     *
     * @param authorization auth header
     * @param domain the tenant domain
     * @param updateCommprefsRequest body of the request
     * @return the Call
     */
    @Headers("Content-Type: application/json")
    @PUT("/v2/auth/user/commprefs")
    Call<ResponseBody> updateCommprefs(@Header("Authorization") String authorization, @Header("X-Tenant-Id") String domain, @Body UpdateCommprefsRequest updateCommprefsRequest);

    /**
     * Changes the settings for the current user.
     *
     * @param authorization auth header
     * @param changeSettingsRequest the body of change setting request.
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @PUT("/v1/user/current/settings")
    Call<ResponseBody> changeSettings(@Header("Authorization") String authorization, @Body ChangeSettingsRequest changeSettingsRequest);

    /**
     * Perform the logout and send the credentials for the push notifications.
     *
     * @param authorization auth header.
     * @param logoutRequest the body for the api call.
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/user/current/logout")
    Call<ResponseBody> logout(@Header("Authorization") String authorization, @Body LogoutRequest logoutRequest);

    /**
     * Get app config using API for this app.
     *
     * @param tenantId  - the current tenant ID.
     * @param namespace - the namespace of the config that we want
     * @param appID     - the App ID of the current app in the api.
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @GET("/v2/user/public/config")
    Call<ResponseBody> getConfig(@Query("tenant_id") String tenantId, @Query("namespace") String namespace, @Query("app_id") Integer appID);

    /**
     * Get the public app config.
     *
     * @param tenantId  the tenant ID
     * @param appLocale the current locale (locale eg: "en-US")
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/public/app")
    Call<ResponseBody> getPublicApplication(@Query("tenant_id") String tenantId, @Query("locale") String appLocale);

    /**
     * Get the application, requires user creds.
     *
     * @param authorization token
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/app")
    Call<ResponseBody> getApplication(@Header("Authorization") String authorization);

    /**
     * Retrieves the onboarding info for the specified user from the provided tenant.
     *
     * @param onboardingCode the onboarding code of the user to be onboarded.
     * @param tenantID       the ID of the tenant of the user to be onboarded.
     * @param reOnboard      whether or not the request is made as part of the "re-onboard" process.
     * @return a call that represents a request of onboarding info.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/onboarding/{onboardingCode}")
    Call<ResponseBody> getOnboardingInfo(@Path("onboardingCode") String onboardingCode,
                                         @Query("tenant") String tenantID,
                                         @Query("reonboard") boolean reOnboard);

    /**
     * Look up an anonymous user for onboarding.
     *
     * @param tenantID       the ID of the tenant of the user to be onboarded.
     * @param lastName       the last name of the user to be onboarded.
     * @param dateOfBirth    the date of birth of the user to be onboarded.
     * @param employeeID     the employee ID of the user to be onboarded.
     * @param reOnboard      whether or not the user is being onboarded as part of the "re-onboard" process.
     * @return a call that represents a request of onboarding info.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/onboarding/anonymous/lookup")
    Call<ResponseBody> lookupAnonymousUser(@Query("tenant") String tenantID,
                                           @Query("last_name") String lastName,
                                           @Query("date_of_birth") String dateOfBirth,
                                           @Query("employee_id") String employeeID,
                                           @Query("reonboard") boolean reOnboard);

    /**
     * Complete onboarding for the specified user and the given set of secrets.
     *
     * @param onboardingCode           the onboarding code of the user to be onboarded.
     * @param completeOnboardingRequest complete Onboarding Request that contains all required secrets.
     * @return a call that represents a request to onboard the specified user.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/user/onboarding/{onboardingCode}/onboard")
    Call<ResponseBody> completeOnboarding(@Path("onboardingCode") String onboardingCode, @Body CompleteOnboardingRequest completeOnboardingRequest);

    /**
     * Fetches a page of the user's inbox.
     *
     * @param authorization   the auth token
     * @param lastMessageHash the hash of the last message we saw in the feed
     * @param limit           the limit of the number of messages to show
     * @param offset          the offset of the page we want to fetch
     * @param locale          the locale of the user's device
     * @return return the call to execute.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/inbox")
    Call<ResponseBody> getInbox(@Header("Authorization") String authorization, @Query("hash") String lastMessageHash, @Query("limit") int limit, @Query("offset") int offset, @Query("locale") String locale);

    /**
     * Retrieve a content page.
     *
     * @param authorization the auth token
     * @param pageID        the id of the page that we want to retrieve.
     * @return the created call
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/content/pages/{pageID}")
    Call<ResponseBody> getPage(@Header("Authorization") String authorization, @Path("pageID") String pageID);

    /**
     * Delete a particular message out of the inbox.
     *
     * @param authorization the auth token
     * @param messageID     the id of the message to be deleted.
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @DELETE("/v1/user/inbox/{messageID}")
    Call<ResponseBody> deleteMessage(@Header("Authorization") String authorization, @Path("messageID") String messageID);

    /**
     * Deletes all messages.
     *
     * @param authorization the auth token
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @DELETE("/v1/user/inbox/all")
    Call<ResponseBody> deleteAllMessages(@Header("Authorization") String authorization);

    /**
     * Marks a particular message as read (or unread).
     *
     * @param authorization       the auth token of the current user.
     * @param messageID           the ID of the message that we want to update the read state of.
     * @param readStatus          whether the current message should be marked as read?
     * @return the call for this request to set the state of the message.
     */
    @Headers("Content-Type: application/json")
    @PUT("/v1/user/inbox/{messageID}")
    Call<ResponseBody> setMessageRead(@Header("Authorization") String authorization, @Path("messageID") String messageID, @Query("read_status") boolean readStatus);

    /**
     * Get all SSOs
     *
     * @param authorization auth header
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/sso")
    Call<ResponseBody> getSSOs(@Header("Authorization") String authorization);

    /**
     * Get the login of a single SSO based on ssoID and redirect link
     *
     * @param authorization auth header
     * @param ssoID         ID of the SSO
     * @param redirectURL   redirect url
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/sso/{ssoID}/login")
    Call<ResponseBody> ssoLogin(@Header("Authorization") String authorization, @Path("ssoID") String ssoID, @Query("redirect_url") String redirectURL);

    /**
     * Get all tenants
     *
     * @param apiKey the provided api key of this app
     * @return the call.
     */
    @Headers("Content-Type: application/json")
    @GET("/v1/user/tenants")
    Call<ResponseBody> getTenants(@Header("X-Api-Key") String apiKey);

    /**
     * Register the push token for the current user.
     *
     * @param authorization the user's auth token
     * @param body          the body of the request.
     * @return the call which sends the keys for this user to the backend.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/user/messaging/register/gcm")
    Call<ResponseBody> registerGcmToken(@Header("Authorization") String authorization, @Body SendPushTokenRequest body);

    /**
     * Call the API for a forgotten password.
     *
     * @param forgotPasswordRequest the ForgotPasswordRequest object that has the correct locale values.
     * @return the call.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/auth/user/forgot")
    Call<ResponseBody> forgotPassword(@Body ForgotPasswordRequest forgotPasswordRequest);

    /**
     * Call api and allow the user to reset the password.
     *
     * @param resetPasswordRequest the request body of the api request.
     * @return the call.
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/auth/user/reset")
    Call<ResponseBody> resetPassword(@Body ResetPasswordRequest resetPasswordRequest);

    /**
     * Perform the update password
     *
     * @param authorization the users auth token.
     * @param changePasswordRequest the object that contains the old password and the new one.
     * @return the call
     */
    @Headers("Content-Type: application/json")
    @POST("/v1/user/current/reset_password")
    Call<ResponseBody> changePassword(@Header("Authorization") String authorization, @Body ChangePasswordRequest changePasswordRequest);
}
