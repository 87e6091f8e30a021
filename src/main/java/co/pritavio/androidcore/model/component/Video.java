/*
 * Video component with a video url, caption and accessibility label, rendered through
 * VideoFragment.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.VideoFragment;

import java.io.Serializable;

public class Video extends Component {
    public static final String KEY = "Video";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String accessibility_label;
        public String video_url;
        public String caption;
    }

    @Override
    public Fragment getFragment() {
        return VideoFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Only the video url is required beyond the base check.
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.video_url);
    }

    public String getAccessibilityLabel() {
        // Unlike Image, this skips the caption: the label falls back straight to the base name,
        // which may be null.
        if(!TextUtils.isEmpty(fields.accessibility_label)) {
            return fields.accessibility_label;
        }
        return name;
    }
}
