/*
 * Shows one Html component. newInstance puts it into the arguments, onCreate reads it back, and
 * onCreateView renders its markup with HtmlCompat in compact mode and passes the result through
 * linkify. linkify swaps every URLSpan for a ClickableSpan that uses mAnalytics, mPrefs and
 * handleLink from BaseFragment.
 */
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
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Html;
import co.pritavio.androidcore.view.BaseFragment;

/**
 * A fragment that displays an {@link Html} component as styled text. A tap on a link in it
 * records the action event and opens the link.
 */
public class HtmlFragment extends BaseFragment {

    private static final String ARG_HTML = "HtmlFragment.Html";

    /**
     * Read from the arguments in onCreate; onCreateView dereferences it, so the fragment must be
     * created through newInstance.
     */
    private Html mHtml;

    /**
     * A public no-argument constructor is needed for the fragment manager to recreate the
     * fragment; the data travels through newInstance instead.
     */
    public HtmlFragment() {}

    /**
     * The Html travels in the arguments so it survives fragment recreation.
     */
    public static HtmlFragment newInstance(Html html) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHtml = (Html) getArguments().getSerializable(ARG_HTML);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_text, container, false);
        final TextView textView = view.findViewById(R.id.text);

        // The markup is the content; the component name is not shown.
        textView.setText(linkify(HtmlCompat.fromHtml(mHtml.fields.html, HtmlCompat.FROM_HTML_MODE_COMPACT), mHtml));
        // Without a movement method the ClickableSpans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    /**
     * Replaces each link of the text with one that records the component's action event and goes
     * through handleLink, so SSO links are handled like those of the other components. Trailing
     * blank lines are dropped. MarkdownFragment shows its rendered text through this too.
     */
    protected CharSequence linkify(Spanned spanned, final Component component) {
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        // getSpans returns an array taken before the loop, so removing and adding spans inside it
        // does not disturb the iteration; each replacement keeps the original start and end.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    component.recordActionEvent(mAnalytics, mPrefs);
                    // The URL comes from the removed span, which the closure still holds.
                    handleLink(span.getURL());
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Trims from the end one character at a time: "Hi\n\n" loses both newlines and becomes
        // "Hi". Text that is all whitespace ends up empty, and the length check stops the loop
        // there.
        while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
            text.delete(text.length() - 1, text.length());
        }
        return text;
    }
}
