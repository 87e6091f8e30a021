/*
 * Phone component holding one phone number string, rendered through PhoneFragment. It passes its
 * data check only when the base check passes and the number is non-empty.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.PhoneFragment;

import java.io.Serializable;

public class Phone extends Component {
    public static final String KEY = "Phone";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String phone_number;
    }

    @Override
    public Fragment getFragment() {
        return PhoneFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        return super.hasRequiredData() && !TextUtils.isEmpty(fields.phone_number);
    }
}
