/*
 * Shows a Markdown component as styled text. newInstance stores the component in the arguments,
 * and onCreate reads it back into mMarkdown. onCreateView then parses the CommonMark source,
 * renders it to an HTML string, converts that string to spans, and passes the spans with the
 * component to linkify before setting them on the view. The movement method set last is what lets
 * taps on link spans be handled.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Markdown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * A fragment that displays a {@link Markdown} component as styled text (CommonMark, rendered to
 * HTML and shown as spans). A tap on a link records the action event and opens the link.
 */
public class MarkdownFragment extends HtmlFragment {

    /**
     * Bundle key used by both newInstance and onCreate; they must use the same string or the
     * component is not found after recreation.
     */
    private static final String ARG_MARKDOWN = "MarkdownFragment.Markdown";

    /**
     * Set in onCreate and read in onCreateView, which runs later in the fragment lifecycle.
     */
    private Markdown mMarkdown;

    public MarkdownFragment() {}

    /**
     * The Markdown travels in the arguments so it survives fragment recreation.
     */
    public static MarkdownFragment newInstance(Markdown markdown) {
        MarkdownFragment fragment = new MarkdownFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MARKDOWN, markdown);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMarkdown = (Markdown) getArguments().getSerializable(ARG_MARKDOWN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_text, container, false);
        final TextView textView = view.findViewById(R.id.text);

        // The text is the content; the component name is not shown.
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(mMarkdown.fields.markdown));
        // FROM_HTML_MODE_COMPACT separates block elements such as paragraphs with a single newline
        // rather than a blank line.
        textView.setText(linkify(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT), mMarkdown));
        // Without LinkMovementMethod the TextView ignores clicks on clickable spans, so links
        // would show but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }
}
