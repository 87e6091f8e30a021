/*
 * Email component holding a support flag, an address, a subject and a body, rendered through
 * EmailFragment.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.EmailFragment;

import java.io.Serializable;

public class Email extends Component {
    public static final String KEY = "Email";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public boolean          support;
        public String           email;
        public String           subject;
        public String           body;
    }

    @Override
    public Fragment getFragment() {
        return EmailFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Only the address is required beyond the base check; subject and body may be empty.
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.email);
    }
}
