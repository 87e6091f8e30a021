/*
 * Markdown component carrying its source text in one string, rendered through MarkdownFragment. It
 * is complete only when the base check passes and that text is non-empty.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.MarkdownFragment;

import java.io.Serializable;

public class Markdown extends Component {
    public static final String KEY = "Markdown";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String markdown;
    }

    @Override
    public Fragment getFragment() {
        return MarkdownFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.markdown);
    }
}
