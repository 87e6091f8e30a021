package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Markdown;
import co.pritavio.androidcore.view.BaseFragment;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * A fragment that displays a {@link Markdown} component as styled text (CommonMark, rendered to
 * HTML and shown as spans). A tap on a link records the action event and opens the link.
 */
public class MarkdownFragment extends BaseFragment {

    private static final String ARG_MARKDOWN = "MarkdownFragment.Markdown";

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
        textView.setText(linkify(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    /**
     * Replaces each link of the text with one that goes through handleLink, so SSO links are
     * handled like those of the other components. Trailing blank lines are dropped.
     */
    private CharSequence linkify(Spanned spanned) {
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    mMarkdown.recordActionEvent(mAnalytics, mPrefs);
                    handleLink(span.getURL());
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
            text.delete(text.length() - 1, text.length());
        }
        return text;
    }
}
