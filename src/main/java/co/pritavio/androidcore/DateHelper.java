/*
 * Turns timestamps into localized "just now" or minutes, hours or days ago text, and parses date
 * strings into Date values shifted by the default time zone's offset.
 */
package co.pritavio.androidcore;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper
{
	/**
	 * Pattern with milliseconds and a literal Z, meant to be passed as the dateFormat argument of
	 * getDateFromString.
	 */
	public static final String CONTENTFUL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	private static final String TAG = DateHelper.class.getCanonicalName();

	public static String getTimeAgo(Context context, long time)
	{
		// convert seconds to ms
		if (time < 1000000000000L)
		{
			time *= 1000;
		}

		long now = System.currentTimeMillis();

		// Each bucket uses integer division, so a diff of 90 minutes (5,400,000 ms) skips the
		// minutes branch and yields 1 hour; a time in the future gives a negative diff and reads
		// "just now".
		long diff = now - time;
		if (diff < MINUTE_MILLIS)
		{
			return context.getString(R.string.message_just_now);
		}
		else if (diff < 60 * MINUTE_MILLIS)
		{
			long numMinutes = diff / MINUTE_MILLIS;
			// numMinutes is at most 59 here, so the int cast is exact; it both picks the plural
			// form and fills the text.
			return context.getResources().getQuantityString(R.plurals.message_minutes_ago, (int)numMinutes, numMinutes);
		}
		else if (diff < 24 * HOUR_MILLIS)
		{
			long numHours = diff / HOUR_MILLIS;
			return context.getResources().getQuantityString(R.plurals.message_hours_ago, (int)numHours, numHours);
		}
		else
		{
			// Days have no upper bucket, so 400 days reads as 400 days ago.
			long numDays = diff / DAY_MILLIS;
			return context.getResources().getQuantityString(R.plurals.message_days_ago, (int)numDays, numDays);
		}
	}



	public static Date getDateFromString(String dateString, String dateFormat){
		Date date = null;
		// The default locale decides how month or day names in the pattern are read.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());

		// A parse failure, including a null dateString, is logged and leaves date null, which is
		// returned as is.
		try {
			date = simpleDateFormat.parse(dateString);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		if (date != null) {
			long dateTimeAddMillis = date.getTime();

			// The offset is the default zone's offset at the parsed date, so dates across a
			// daylight-saving change keep their UTC time.
			dateTimeAddMillis += TimeZone.getDefault().getOffset(dateTimeAddMillis);

			date = new Date(dateTimeAddMillis);
		}
		return date;
	}
}
