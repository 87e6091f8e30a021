/*
 * Renders an ErrorComponent as a row with no click handler: a red warning icon, the component's
 * name, and a fixed generic error message in red. newInstance puts the component into the
 * arguments, onCreate reads it back, and onCreateView fills the shared generic row layout.
 */
package co.pritavio.androidcore.view.component;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.ErrorComponent;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * A fragment that displays an {@link ErrorComponent} component.
 */
public class ErrorComponentFragment extends BaseFragment {

    private static final String ARG_COMPONENT = "ErrorComponentFragment.ErrorComponent";

    private ErrorComponent mComponent;

    public ErrorComponentFragment() {}

    public static ErrorComponentFragment newInstance(ErrorComponent component) {
        ErrorComponentFragment fragment = new ErrorComponentFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COMPONENT, component);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mComponent stays null and onCreateView fails when it reads the name,
        // so the fragment must come from newInstance.
        if (getArguments() != null) {
            mComponent = (ErrorComponent) getArguments().getSerializable(ARG_COMPONENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_generic, container, false);
        final IconTextView imageView = view.findViewById(R.id.image);
        final TextView nameView = view.findViewById(R.id.name);
        final TextView dataView = view.findViewById(R.id.data);

        imageView.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_warning.key()));
        imageView.setTextColor(Color.RED);
        nameView.setText(mComponent.name);
        // The data line always shows the same generic error string, never anything from the
        // component, and unlike other rows no resource flag hides it.
        dataView.setText(R.string.error_generic);
        dataView.setTextColor(Color.RED);

        return view;
    }
}
