package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fragment that displays a {@link Markdown} component as styled text. Headings (#), bold (**),
 * italics (*), links ([text](url)) and list items (*, - or +) are shown; other markdown stays as
 * typed. A tap on a link records the action event and opens the link.
 */
public class MarkdownFragment extends BaseFragment {

    private static final String ARG_MARKDOWN = "MarkdownFragment.Markdown";

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern LIST_ITEM = Pattern.compile("^\\s*[*+-]\\s+(.*)$");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");
    private static final Pattern ITALIC = Pattern.compile("\\*(.+?)\\*");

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
        String html = toHtml(mMarkdown.fields.markdown);
        textView.setText(linkify(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    /**
     * Markdown to HTML, one line at a time. The text is escaped first, so markup typed in the
     * markdown shows as typed. Example: "## Hi\n* **a**" gives "<h2>Hi</h2>&#8226; <b>a</b><br>".
     */
    private static String toHtml(String markdown) {
        StringBuilder html = new StringBuilder();
        for (String line : markdown.split("\n")) {
            String text = TextUtils.htmlEncode(line);

            Matcher heading = HEADING.matcher(text);
            Matcher listItem = LIST_ITEM.matcher(text);
            if (heading.matches()) {
                int level = heading.group(1).length();
                html.append("<h").append(level).append(">").append(inline(heading.group(2))).append("</h").append(level).append(">");
            } else if (listItem.matches()) {
                html.append("&#8226; ").append(inline(listItem.group(1))).append("<br>");
            } else {
                html.append(inline(text)).append("<br>");
            }
        }
        return html.toString();
    }

    /**
     * Links first, so their text can still be bold; bold before italics, since both use '*'.
     */
    private static String inline(String text) {
        text = LINK.matcher(text).replaceAll("<a href=\"$2\">$1</a>");
        text = BOLD.matcher(text).replaceAll("<b>$1</b>");
        text = ITALIC.matcher(text).replaceAll("<i>$1</i>");
        return text;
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
