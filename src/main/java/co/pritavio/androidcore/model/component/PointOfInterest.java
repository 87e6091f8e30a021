/*
 * Point-of-interest component with an address, a description and a nested latitude and longitude,
 * rendered through PointOfInterestFragment.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.PointOfInterestFragment;

import java.io.Serializable;

public class PointOfInterest extends Component {
    public static final String KEY = "PointOfInterest";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String address;
        public Location location;
        public String description;
        public class Location implements Serializable {
            public double lat;
            public double lon;
            @Override
            public String toString() {
                // Formats as "lat,lon" with no space, so 51.5 and -0.12 give "51.5,-0.12".
                StringBuilder sb = new StringBuilder();
                sb.append(lat);
                sb.append(",");
                sb.append(lon);
                return sb.toString();
            }
        }
    }

    @Override
    public Fragment getFragment() {
        return PointOfInterestFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Needs a non-empty address and a Location; zero coordinates are accepted, and description
        // is optional.
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.address) && fields.location != null;
    }
}
