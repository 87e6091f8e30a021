/*
 * Shows an image component loaded with Picasso into a presized image view, with an optional
 * caption below it. newInstance serializes the component into the arguments and onCreate reads it
 * back. onCreateView sets the accessibility label, hands the component to the image view, and
 * starts the load with a spinner placeholder.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.custom.PresizedImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * A fragment that displays an {@link Image} component.
 */
public class ImageFragment extends BaseFragment {

    private static final String ARG_IMAGE = "ImageFragment.Image";

    private Image mImage;

    public ImageFragment() {}

    public static ImageFragment newInstance(Image image) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads mImage.fields without a null check, so the fragment must be built
        // through newInstance.
        if (getArguments() != null) {
            mImage = (Image) getArguments().getSerializable(ARG_IMAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_image, container, false);
        final PresizedImageView imageView = view.findViewById(R.id.image);
        final TextView captionView = view.findViewById(R.id.caption);

        // A null or empty caption hides the caption row. Otherwise the row is visible at once, but
        // its text is only filled once the image has loaded or failed to.
        if (TextUtils.isEmpty(mImage.fields.caption)) {
            captionView.setVisibility(View.GONE);
        } else {
            captionView.setVisibility(View.VISIBLE);
        }

        imageView.setContentDescription(mImage.getAccessibilityLabel());
        imageView.setImageComponent(mImage);
        // The load runs asynchronously, so onCreateView returns before either callback runs.
        Picasso.with(getActivity())
                .load(mImage.fields.url)
                .placeholder(R.drawable.spinning_progress)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Both outcomes set the same caption text, so a failed load still leaves
                        // the caption readable under the placeholder.
                        captionView.setText(mImage.fields.caption);
                    }
                    @Override
                    public void onError() {
                        captionView.setText(mImage.fields.caption);
                    }
                });

        return view;
    }
}
