/*
 * Component holding a list of link components and a presentation string that picks list or grid
 * layout, rendered through LinkCollectionFragment.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.LinkCollectionFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinkCollection extends Component {
    public static final String KEY  = "LinkCollection";
    public static final String LIST = "list";
    public static final String GRID = "grid";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String presentation;
        public List<Component> links  = new ArrayList<>();
    }

    public boolean isList() {
        // The match is exact and case-sensitive, so "List" or a null presentation makes both
        // isList and isGrid return false.
        return LIST.equals(fields.presentation);
    }

    public boolean isGrid() {
        return GRID.equals(fields.presentation);
    }

    @Override
    public Fragment getFragment() {
        return LinkCollectionFragment.newInstance(this);
    }

    @Override
    public boolean hasRequiredData() {
        // Requires at least one entry; the entries are not checked one by one.
        return super.hasRequiredData() && !fields.links.isEmpty();
    }
}
