/*
 * Handles Firebase Cloud Messaging events for the app. A new push token is saved in preferences
 * and, when an API token exists, registered with the server. Data messages are parsed into a
 * Message, stored as unread, flagged as new, reported to analytics and announced with a local
 * broadcast. When push is enabled, one grouped inbox notification with a fixed id is posted. It
 * lists up to five unread lines and opens HomeActivity for the latest message. mPrefs, set in
 * onCreate, is the shared state that every callback reads and writes.
 */
package co.pritavio.androidcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.user.SendPushTokenRequest;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = MyFirebaseMessagingService.class.getCanonicalName();

	public static final String EXTRA_REMOVED = "MyFirebaseMessagingService.MessageRemoved";
	/**
	 * Action of the local broadcast sent after a message is stored, so open screens can reload
	 * their message list.
	 */
	public static final String ACTION_MESSAGES_UPDATED = HomeActivity.class.getCanonicalName() + ".ACTION_MESSAGES_UPDATED";

	public static final String CAMPAIGN_MESSAGE_CHANNEL_ID = "campaign_messages";
	public static final String CAMPAIGN_MESSAGE_CHANNEL_NAME = "Messages";
	/**
	 * A single fixed id means each new notification replaces the previous one instead of stacking.
	 */
	public static final int CAMPAIGN_MESSAGE_NOTIFICATION_ID = 1;

	private static final String CAMPAIGN_MESSAGE_GROUP_KEY = "campaign_message_key";

	/**
	 * Assigned in onCreate, which the service lifecycle runs before the token and message
	 * callbacks.
	 */
	private PreferenceHelper mPrefs;

	@Override
	public void onCreate()
	{
		super.onCreate();

		mPrefs = PreferenceHelper.getInstance(this);
	}

	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);

		Log.d(TAG, "New FCM token: " + token);

		// The token is stored whatever the login state; the server registration below runs only
		// when an API token exists.
		mPrefs.setFirebasePushToken(token);

		if (mPrefs.getApiToken() !=  null)
		{
			//make api call to register the token
			try
			{
				final SendPushTokenRequest req = new SendPushTokenRequest();
				req.token = token;
				Utils.getUserService(this).registerGcmToken(mPrefs.getApiToken().getTokenForAuthorization(), req).enqueue(new AuthCallback(this) {
					@Override
					public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
						Log.e(TAG, response.message());
					}

					@Override
					public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable error) {
						Log.e(TAG, "unable to send FCM token: " + error.getMessage());
					}
				});
			}
			catch (Exception ignored)
			{
			}
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Messages are dropped when no user is stored, unless the preferences mark this as the
		// base app.
		if (mPrefs.getUser() == null && !mPrefs.isBaseApp())
		{
			return;
		}

		// Notification-type messages are only logged; they are not stored and no notification is
		// built here.
		if (remoteMessage.getNotification() != null)
		{
			Log.d(TAG, "FCM notification-type message Body: " + remoteMessage.getNotification().getBody());
			return;
		}

		if (remoteMessage.getData().size() > 0)
		{
			Log.d(TAG, "FCM data-type message payload: " + remoteMessage.getData());

			Message message = parseMessageData(remoteMessage);
			// parseMessageData returns null when the id is empty, and such a message is neither
			// stored nor shown.
			if (message != null)
			{
				mPrefs.addMessage(message);
				mPrefs.setAreNewMessages(true);

				AnalyticsHelper.getInstance(this).sendPushReceivedEvent(message);

				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_MESSAGES_UPDATED));

				// Storing, analytics and the broadcast happen even with push disabled; only the
				// system notification depends on this setting.
				if (mPrefs.isPushEnabled())
				{
					// Runs on every message; creating a channel whose id already exists does not
					// add a second one.
					createNotificationChannel();

					Notification messageNotification = makeNotification(message);

					NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
					notificationManager.notify(CAMPAIGN_MESSAGE_NOTIFICATION_ID, messageNotification);
				}
			}
		}
	}

	private void createNotificationChannel()
	{
		// Notification channels only exist from Android O (API 26), so older versions skip this.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationChannel messagesChannel = new NotificationChannel(CAMPAIGN_MESSAGE_CHANNEL_ID, CAMPAIGN_MESSAGE_CHANNEL_NAME,
									NotificationManager.IMPORTANCE_DEFAULT);

		messagesChannel.setLightColor(ColorHelper.getPrimaryColor(this));

		notificationManager.createNotificationChannel(messagesChannel);
	}

	private Message parseMessageData(RemoteMessage message)
	{
		Message res = new Message();
		Map<String, String> data = message.getData();

		res.id = data.get("id");
		res.campaign_id = data.get("campaign_id");
		res.message_id = data.get("message_id");
		res.title = data.get("title");
		res.message = data.get("body");
		res.deep_link = data.get("deep_link");
		res.web_link = data.get("web_link");
		res.partner_logo_url = data.get("partner_logo_url");
		res.partner_name = data.get("partner_name");

		// If the "date" field is missing or cannot be parsed, the receive time is used.
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat fixedLengthFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		fixedLengthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			// A missing "date" key passes null to parse, which throws NullPointerException; both
			// errors keep the receive time set above.
			date = fixedLengthFormat.parse(data.get("date"));
		}
		catch (ParseException | NullPointerException e)
		{
			Log.e(TAG, "unable to parse date:" + data.get("date"));
		}
		res.date = date.getTime();

		// The id is checked only after every field and the date are read, so rejected messages are
		// parsed in full first.
		if (TextUtils.isEmpty(res.id))
		{
			return null;
		}

		// Null title and body become empty strings, so the notification text and inbox lines never
		// hold null.
		if (res.title == null)
		{
			res.title = "";
		}
		if (res.message == null)
		{
			res.message = "";
		}

		return res;
	}

	private PendingIntent buildNotificationIntent(Message message)
	{
		Intent notIntent = HomeActivity.newIntent(this, message);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the latest
		// message's extras each time; FLAG_IMMUTABLE is added only from API 23, where it exists.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
			return PendingIntent.getActivity(this, 0, notIntent, flags);
		}

		return PendingIntent.getActivity(this, 0, notIntent, flags);
	}

	private Notification makeNotification(Message latestMessage)
	{
		// The list comes from preferences after the new message was added there by
		// onMessageReceived.
		List<Message> messages = mPrefs.getUnreadMessages();

		NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
		// With no user, as the base app allows, the summary falls back to the fixed text
		// "Message".
		notificationStyle.setSummaryText(mPrefs.getUser() != null ? mPrefs.getUser().username : "Message");

		// At most five lines are shown; with 8 unread messages, five lines appear and a plural
		// line reports 3 more.
		for (int i = 0; i < messages.size() && i < 5; i++)
		{
			notificationStyle.addLine(messages.get(i).message);
		}
		if (messages.size() > 5)
		{
			int messagesNotShown = (messages.size() - 5);
			notificationStyle.addLine(getResources().getQuantityString(R.plurals.more_messages, messagesNotShown, messagesNotShown));
		}

		// The content text is the latest message's body followed by "...", and as a group summary
		// this notification stands for the whole group.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CAMPAIGN_MESSAGE_CHANNEL_ID)
				.setContentIntent(buildNotificationIntent(latestMessage))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setSound(mPrefs.getRingtoneUri())
				.setSmallIcon(R.drawable.ic_notification)
				.setGroup(CAMPAIGN_MESSAGE_GROUP_KEY)
				.setGroupSummary(true)
				.setContentText(latestMessage.message + "...")
				.setStyle(notificationStyle)
				.setColor(ColorHelper.getPrimaryColor(this));

		// Exactly one unread message shows its own title; any other count, including zero, shows
		// the plural count title.
		if (messages.size() == 1)
		{
			notificationStyle.setBigContentTitle(latestMessage.title);
			builder.setContentTitle(latestMessage.title);
		}
		else
		{
			notificationStyle.setBigContentTitle(getString(R.string.notification_messages));
			builder.setContentTitle(getResources().getQuantityString(R.plurals.new_messages, messages.size(),
										messages.size()));
		}

		if (mPrefs.isVibrateEnabled())
		{
			// The pattern waits 0 ms and then vibrates for 1000 ms once.
			builder.setVibrate(new long[]{ 0, 1000 });
		}


		return builder.build();
	}
}
