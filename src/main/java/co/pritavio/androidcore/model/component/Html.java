/*
 * HTML component carrying raw markup in one string, rendered through HtmlFragment. Its registry
 * key is "HTML", and it is complete only when the base check passes and the markup is non-empty.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.HtmlFragment;

import java.io.Serializable;

public class Html extends Component {
    public static final String KEY = "HTML";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String html;
    }

    @Override
    public Fragment getFragment() {
        return HtmlFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.html);
    }
}
