/*
 * Adapts a Retrofit response callback into onSuccess and onFail for subclasses, logging the user
 * out on HTTP 401. Other error responses have their body parsed into an ErrorBody and passed to
 * onFail along with the status code and raw text. Network failures reach onFail with no ErrorBody.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.content.Context;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AuthCallback implements Callback<ResponseBody> {

    private final Context mContext;
    private final PreferenceHelper mPrefs;


    public AuthCallback(Context context) {
        mContext = context;
        mPrefs = PreferenceHelper.getInstance(mContext);
    }

    // Trigger logout on a hard failure (401).
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
            // A 401 calls neither onSuccess nor onFail, so subclasses receive no callback for it.
            if (response.code() == 401) {
                logout();
            } else {
                try {
                    // If reading the body throws an IOException, onFail gets a null ErrorBody and
                    // a message saying the error could not be parsed.
                    String errorResponse = response.errorBody().string();
                    onFail(call, GsonHelper.getInstance().getObjectFromJson(errorResponse, ErrorBody.class),
                            new Exception("HTTP " + response.code() + ". " + errorResponse));
                } catch (IOException e) {
                    onFail(call, null, new Exception("HTTP " + response.code() + ". Couldn't parse server error."));
                }
            }
        } else
            onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        onFail(call, null, t);
    }

    public abstract void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response);

    public abstract void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t);

    private void logout() {
        // With an Activity context Utils.logout is used; other contexts only call
        // PreferenceHelper.logout.
        if (mContext instanceof Activity) {
            Utils.logout((Activity) mContext);
        } else {
            mPrefs.logout();
        }
    }
}
