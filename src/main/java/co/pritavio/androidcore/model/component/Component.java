/*
 * Abstract base for all content components. It has the shared key, id, name, display and groups
 * fields, a fragment factory that each subclass supplies, a base data check that subclasses
 * extend, and an analytics hook.
 */
package co.pritavio.androidcore.model.component;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.PreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Component implements Serializable {
    public String               key;
    public String               id;
    public String               name;
    public String               display;
    public List<String>         groups = new ArrayList<>();

    public abstract Fragment getFragment();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("key: ").append(key).append(", ");
        builder.append("id: ").append(id).append(", ");
        builder.append("name: ").append(name);
        return builder.toString();
    }

    public boolean hasRequiredData() {
        // Passes when key or name is non-empty; it fails only when both are null or empty.
        return !(TextUtils.isEmpty(key) && TextUtils.isEmpty(name));
    }

    /**
     * Reports this component together with the page that PreferenceHelper says is current.
     */
    public void recordActionEvent(AnalyticsHelper analyticsHelper, PreferenceHelper preferenceHelper) {
        analyticsHelper.sendComponentActionedEvent(preferenceHelper.getCurrentPage(),this);
    }
}
