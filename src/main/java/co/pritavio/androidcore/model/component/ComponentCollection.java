/*
 * Component that groups a titled list of nested components and renders through
 * ComponentCollectionFragment.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ComponentCollectionFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComponentCollection extends Component {
    public static final String KEY = "ComponentCollection";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String title;
        public List<Component> components = new ArrayList<>();
    }

    @Override
    public Fragment getFragment() {
        return ComponentCollectionFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Needs a non-null, non-empty list; the nested components' own checks are not run here.
        return super.hasRequiredData() && fields.components != null && !fields.components.isEmpty();
    }
}
