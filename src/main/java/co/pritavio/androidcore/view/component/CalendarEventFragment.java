/*
 * Shows one calendar event as a tappable row and, on tap, opens the device calendar app with a
 * new-event draft for it. newInstance stores the event in the fragment arguments, and onCreate
 * reads it back into mCalendarEvent. onCreateView needs that field to be set, because it reads the
 * event's name, dates and all-day flag from it. The start and end dates parsed while building the
 * view are captured by the click listener and passed to startCalendarActivity, which turns them
 * into epoch milliseconds for the calendar intent.
 */
package co.pritavio.androidcore.view.component;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.DateHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.CalendarEvent;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.util.Date;

public class CalendarEventFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_CALENDAR_EVENT = "CalendarEventFragment.CalendarEvent";

    // calendar event component
    private CalendarEvent mCalendarEvent;

    // date formats
    private static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    /**
     * The shared formatters are built once, when the class loads, using the default locale at that
     * time. DATE_ONLY_FORMAT serves all-day events, and DATE_TIME_FORMAT together with
     * TIME_ONLY_FORMAT serves timed ones.
     */
    private static final DateFormat DATE_ONLY_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static final DateFormat TIME_ONLY_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CalendarEventFragment.
     */
    public static CalendarEventFragment newInstance(CalendarEvent calendarEvent) {
        CalendarEventFragment fragment = new CalendarEventFragment();
        Bundle args = new Bundle();
        // The event travels as a Serializable in the arguments Bundle, so the framework can hand
        // it back when it recreates the fragment; onCreate reads it under the same key.
        args.putSerializable(ARG_CALENDAR_EVENT, calendarEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads mCalendarEvent without a check, so the fragment is expected to be
        // created through newInstance.
        if (getArguments() != null) {
            mCalendarEvent = (CalendarEvent) getArguments().getSerializable(ARG_CALENDAR_EVENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setup the view
        View view = inflater.inflate(R.layout.component_generic, container, false);
        final IconTextView iconView = view.findViewById(R.id.image);
        TextView nameView = view.findViewById(R.id.name);
        TextView dataView = view.findViewById(R.id.data);

        // icon
        iconView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_calendar_o.key()));
        iconView.setTextColor(ContextCompat.getColor(getActivity(), R.color.iconCalendar));

        // name
        nameView.setText(mCalendarEvent.name);

        // dates
        final Date start = DateHelper.getDateFromString(mCalendarEvent.fields.start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Both dates are parsed with the same pattern: ISO-style text with milliseconds and a
        // literal trailing Z.
        final Date end = DateHelper.getDateFromString(mCalendarEvent.fields.end_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // build date text
        String dateText;
        // All-day events show only the start date, followed by the localized all-day label. Timed
        // events show the start date and time and, when an end exists, " - " plus only the end's
        // time of day, so an end on a later day shows no date of its own.
        if (mCalendarEvent.fields.all_day) {
            dateText = DATE_ONLY_FORMAT.format(start) + " " + getString(R.string.calendar_event_all_day);
        } else {
            dateText = DATE_TIME_FORMAT.format(start);
            if (end != null) {
                dateText += " - " + TIME_ONLY_FORMAT.format(end);
            }
        }
        dataView.setText(dateText);

        // add listener
        view.setOnClickListener(new View.OnClickListener() {
            // The action is recorded before the intent is started, so it is logged even when no
            // calendar app can take the intent.
            @Override
            public void onClick(View v) {
                // log action
                mCalendarEvent.recordActionEvent(mAnalytics, mPrefs);

                // start calendar activity
                startCalendarActivity(getActivity(), start, end);
            }
        });

        return view;
    }

    /**
     * ACTION_INSERT on the events URI opens the calendar app's new-event screen, prefilled with
     * the title, the all-day flag and the times, rather than writing the event itself.
     */
    private void startCalendarActivity(final Context context, Date start, Date end) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, mCalendarEvent.name);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, mCalendarEvent.fields.all_day);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
        // The end-time extra is left out when there is no end date, so the calendar app falls back
        // to its own default end.
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
        }
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no installed app handles the insert intent; the user
            // sees a short toast instead of a crash.
            Toast.makeText(getContext(), "Unable to find calendar app on device", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
        }
    }

}
