package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.ComponentCollection;
import co.pritavio.androidcore.view.BaseFragment;

/**
 * Fragment that hangs onto components defined by a component collection
 */
public class ComponentCollectionFragment extends BaseFragment {

    private static final String TAG = ComponentCollectionFragment.class.getName();

    // the fragment initialization parameters
    private static final String ARG_COMPONENT_COLLECTION = "ComponentCollectionFragment.Collection";

    // component collection
    private ComponentCollection mComponentCollection;

    // title view
    private TextView mTitleView;

    // check to prevent adding the components again when the view is created again
    private boolean mIsCreated;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ComponentCollectionFragment.
     */
    public static ComponentCollectionFragment newInstance(ComponentCollection coll) {
        ComponentCollectionFragment fragment = new ComponentCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COMPONENT_COLLECTION, coll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mComponentCollection stays null, and onCreateView dereferences it.
            mComponentCollection = (ComponentCollection) getArguments().getSerializable(ARG_COMPONENT_COLLECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setup the view
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_collection, container, false);

        // set the title - hide if empty
        mTitleView = view.findViewById(R.id.title);
        // title must be non-null. An empty title hides the view instead of leaving a blank line.
        if (!mComponentCollection.fields.title.isEmpty()) {
            mTitleView.setText(mComponentCollection.fields.title);
        }
        else {
            mTitleView.setVisibility(View.GONE);
        }

        // add fragments for each component only once - onCreateView is invoked again when the
        // fragment comes back from the back stack, and after recreation (rotation) the child
        // fragment manager restores them itself
        if (!mIsCreated && savedInstanceState == null) {
            for (Component c : mComponentCollection.fields.components) {
                if (c.hasRequiredData()) {
                    // Each child fragment is tagged with its component id. commitAllowingStateLoss
                    // lets the add go through even after state has been saved, at the risk of the
                    // transaction not being restored.
                    getChildFragmentManager().beginTransaction().add(R.id.component_collection_container, c.getFragment(), c.id).commitAllowingStateLoss();
                }
                else {
                    // Components missing required data are skipped and only logged, so the
                    // collection shows the remaining ones.
                    Log.d(TAG, "component does not have required fields. name: " + c.name + ", type: " + c.key);
                }
            }

            // This is set even when no component was added, so the loop never runs twice for this
            // instance.
            mIsCreated = true;
        }

        return view;
    }
}
