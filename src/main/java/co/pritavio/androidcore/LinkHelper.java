/*
 * Opens web links in a Custom Tab styled with the app's primary color, slide animations and a
 * back-arrow close icon. openSSOLink first shows a progress dialog and asks the user service for a
 * single-sign-on URL for the link, using the stored API token and the given SSO id. When the reply
 * holds a regular login URL, that URL is opened; on a parse failure, a missing field or a failed
 * call, the original link is opened instead, so the user always lands on a page.
 */
package co.pritavio.androidcore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.SSOLogin;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class LinkHelper
{
	private static final String TAG = LinkHelper.class.getCanonicalName();

	public static void openLink(Activity activity, Uri link)
	{
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		// The toolbar color comes from the same primary color used for the SSO progress spinner,
		// so both screens match.
		builder.setToolbarColor(ColorHelper.getPrimaryColor(activity));
		builder.setShowTitle(true);
		builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
		builder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);
		builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_navigate_back));

		CustomTabsIntent customTabsIntent = builder.build();

		try
		{
			// With no browser to handle the intent a short toast is shown; any other launch
			// exception is swallowed and nothing opens.
			customTabsIntent.launchUrl(activity, link);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(activity.getApplicationContext(), "Unable to find web browser app on device", Toast.LENGTH_SHORT).show();
		}
		catch (Exception ignored)
		{

		}
	}

	public static void openSSOLink(final Activity activity, final Uri link, String ssoID)
	{
		final ProgressDialog progress = new ProgressDialog(activity);

		// mutate() gives this drawable its own state, so the color filter does not tint other
		// progress bars that share the same drawable.
		Drawable indeterminateDrawable = new ProgressBar(activity).getIndeterminateDrawable().mutate();
		indeterminateDrawable.setColorFilter(ColorHelper.getPrimaryColor(activity), PorterDuff.Mode.SRC_IN);
		progress.setIndeterminateDrawable(indeterminateDrawable);

		progress.setMessage(activity.getString(R.string.loading));
		progress.show();

		// The server receives the link as a string and answers with a JSON body that the success
		// callback parses into SSOLogin.
		Utils.getUserService(activity).ssoLogin(PreferenceHelper.getInstance(activity).getApiToken().getTokenForAuthorization(), ssoID, link.toString()).enqueue(new AuthCallback(activity)
		{
			@Override
			public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				// Dismissing before parsing closes the dialog on every success path, including the
				// fallback at the end.
				progress.dismiss();
				try
				{
					String body = response.body().string();
					SSOLogin ssoLogin = GsonHelper.getInstance().getObjectFromJson(body, SSOLogin.class);
					// Each level of the reply is checked, so a partial reply skips the early
					// return and falls through to opening the plain link.
					if (ssoLogin != null && ssoLogin.login != null && ssoLogin.login.regular != null)
					{
						openLink(activity, Uri.parse(ssoLogin.login.regular.url));
						return;
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, e.getMessage());
				}

				// Reached when parsing throws IOException or the reply lacks a regular login URL.
				openLink(activity, link);
			}

			@Override
			public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable error)
			{
				Log.e(TAG, "error logging into SSO: " + error.getMessage());
				// On failure the dialog is closed and the unmodified link is opened, so the user
				// still sees the page without single sign-on.
				progress.dismiss();
				openLink(activity, link);
			}
		});
	}
}
