/*
 * Renders a file component as a tappable row whose icon is chosen from the extension at the end of
 * its URL. newInstance puts the component into the arguments and onCreate reads it back. A tap
 * records an action event and passes the URL to the inherited handleLink. The URL is also shown
 * under the name unless a resource flag hides details.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.component.File;
import co.pritavio.androidcore.view.BaseFragment;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

/**
 * A fragment that displays an {@link File} component.
 */
public class FileFragment extends BaseFragment {

    private final static String TAG = FileFragment.class.getName();

    private static final String ARG_FILE = "FileFragment.File";

    private File mFile;

    public FileFragment() {}

    public static FileFragment newInstance(File file) {
        FileFragment fragment = new FileFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFile = (File) getArguments().getSerializable(ARG_FILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_generic, container, false);
        final IconTextView imageView = view.findViewById(R.id.image);
        final TextView nameView = view.findViewById(R.id.name);
        final TextView dataView = view.findViewById(R.id.data);

        // get file extension
        String url = mFile.fields.url;
        // Takes the text after the last dot: a URL ending in report.pdf gives pdf. With no dot,
        // lastIndexOf returns -1, so the whole URL is used and lands on the default icon. A dot
        // only in the host part also gives text that matches no case.
        String fileString = url.substring(url.lastIndexOf(".") + 1);
        String iconString;
        // Matching is exact and case-sensitive, so an upper-case extension such as PDF gets the
        // default icon.
        switch (fileString) {
            case "docx":
            case "doc":
                iconString = FontAwesomeIcons.fa_file_word_o.key();
                break;
            case "pptx":
            case "ppt":
                iconString = FontAwesomeIcons.fa_file_powerpoint_o.key();
                break;
            case "xlsx":
            case "xls":
                iconString = FontAwesomeIcons.fa_file_excel_o.key();
                break;
            case "pdf":
                iconString = FontAwesomeIcons.fa_file_pdf_o.key();
                break;
            case "txt":
                iconString = FontAwesomeIcons.fa_file_text_o.key();
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "bmp":
                iconString = FontAwesomeIcons.fa_file_image_o.key();
                break;
            case "mp4":
            case "mov":
                iconString = FontAwesomeIcons.fa_file_movie_o.key();
                break;
            // Unknown extensions share the plain text-file icon with txt.
            default:
                iconString = FontAwesomeIcons.fa_file_text_o.key();
                break;
        }

        imageView.setText(Utils.getBracketedIconifyString(iconString));
        // File icons take a fixed colour resource rather than the primary theme colour used by the
        // email row.
        imageView.setTextColor(ContextCompat.getColor(getActivity(), R.color.iconFile));
        nameView.setText(mFile.name);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFile.recordActionEvent(mAnalytics, mPrefs);
                // handle link
                handleLink(mFile.fields.url);
            }
        });

        // When details are shown, the data line is the full URL.
        if (getResources().getBoolean(R.bool.hide_component_details)) {
            dataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.VISIBLE);
            dataView.setText(mFile.fields.url);
        }

        return view;
    }
}
