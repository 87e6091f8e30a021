/*
 * Component that renders through ChildrenCollectionFragment, with a presentation string that
 * chooses list or grid layout.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ChildrenCollectionFragment;

import java.io.Serializable;

public class ChildrenCollection extends Component {
    public static final String KEY  = "ChildrenCollection";
    public static final String LIST = "list";
    public static final String GRID = "grid";
    public Fields               fields = new Fields();

    public class Fields implements Serializable {
        public String presentation;
    }

    /**
     * The match is exact and case-sensitive; a null or any other presentation makes both isList
     * and isGrid return false.
     */
    public boolean isList() {
        return LIST.equals(fields.presentation);
    }

    public boolean isGrid() {
        return GRID.equals(fields.presentation);
    }

    @Override
    public Fragment getFragment() {
        return ChildrenCollectionFragment.newInstance(this);
    }
}
