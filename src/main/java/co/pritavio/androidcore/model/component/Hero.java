/*
 * Hero component wrapping one nested Component, rendered through HeroFragment.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.HeroFragment;

import java.io.Serializable;

public class Hero extends Component {
    public static final String KEY = "Hero";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public Component component;
    }

    @Override
    public Fragment getFragment() {
        return HeroFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Valid only when the wrapped component exists and passes its own check, so validity
        // follows the rules of the inner component's type.
        return super.hasRequiredData() && fields.component != null && fields.component.hasRequiredData();
    }
}
