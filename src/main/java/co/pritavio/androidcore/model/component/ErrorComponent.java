/*
 * Fallback component with no fields of its own, rendered through ErrorComponentFragment.
 */
package co.pritavio.androidcore.model.component;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.view.component.ErrorComponentFragment;

public class ErrorComponent extends Component {

    @Override
    public Fragment getFragment() {
        return ErrorComponentFragment.newInstance(this);
    }
}
