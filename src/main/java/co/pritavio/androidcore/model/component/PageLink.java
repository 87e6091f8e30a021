/*
 * Component that links to another page by page_id, with an optional glyph, color and glyph Image,
 * rendered through PageLinkFragment.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.view.component.PageLinkFragment;

import java.io.Serializable;

public class PageLink extends Component {
    public static final String KEY = "PageLink";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String           page_id;
        public String           glyph;
        public String           color;
        public Image            glyph_image;
    }

    @Override
    public Fragment getFragment() {
        return PageLinkFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Beyond needing a non-empty page_id, the page must resolve through PreferenceHelper. This
        // check builds a new fragment to get the Context for that lookup.
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.page_id)
                && PreferenceHelper.getInstance(getFragment().getContext()).getPageById(fields.page_id) != null;
    }
}
