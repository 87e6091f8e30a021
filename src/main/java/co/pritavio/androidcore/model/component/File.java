/*
 * File component holding one url string and rendering through FileFragment. It counts as complete
 * only when the base check passes and the url is non-empty.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.FileFragment;

import java.io.Serializable;

public class File extends Component {
    public static final String KEY = "File";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String           url;
    }

    @Override
    public Fragment getFragment() {
        return FileFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.url);
    }

}
