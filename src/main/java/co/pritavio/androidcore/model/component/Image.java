/*
 * Image component with a url, caption, accessibility label, width and height, rendered through
 * ImageFragment. Other components embed it for glyphs and carousel pictures.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ImageFragment;

import java.io.Serializable;

public class Image extends Component {
    public static final String KEY = "Image";
    public Fields               fields = new Fields();

    @Override
    public Fragment getFragment() {
        return ImageFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Any one of a non-empty url, a nonzero width or a nonzero height is enough, so an image
        // with no url sized 0 by 120 still passes.
        return super.hasRequiredData() && (!TextUtils.isEmpty(fields.url) || fields.width != 0 || fields.height != 0);
    }

    public String getAccessibilityLabel() {
        // The label falls back from accessibility_label to caption and then to the base name,
        // which may be null.
        if(!TextUtils.isEmpty(fields.accessibility_label)) {
            return fields.accessibility_label;
        }
        if(!TextUtils.isEmpty(fields.caption)) {
            return fields.caption;
        }
        return name;
    }

    public class Fields implements Serializable {
        public String           url;
        public String           caption;
        public String           accessibility_label;
        public int              width;
        public int              height;
    }
}
