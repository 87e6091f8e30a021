/*
 * Calendar event component whose Fields hold start and end dates as strings plus an all-day flag.
 * It renders through CalendarEventFragment.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.CalendarEventFragment;

import java.io.Serializable;

public class CalendarEvent extends Component {
    public static final String KEY = "CalendarEvent";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String           start_date;
        public String           end_date;
        public boolean          all_day;
    }

    @Override
    public Fragment getFragment() {
        return CalendarEventFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // An event also needs a non-empty start_date; end_date may be empty.
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.start_date);
    }
}
