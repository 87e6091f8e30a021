/*
 * Link component holding a url plus an optional glyph, color and glyph Image for its look,
 * rendered through LinkFragment.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.LinkFragment;

import java.io.Serializable;

public class Link extends Component {
    public static final String KEY = "Link";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String           url;
        public String           glyph;
        public String           color;
        public Image            glyph_image;
    }

    @Override
    public Fragment getFragment() {
        return LinkFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Only the url is required beyond the base check; glyph_image is not checked.
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.url);
    }
}
