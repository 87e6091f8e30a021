/*
 * Abstract editor-action listener that subclasses complete by supplying onEnterPressed.
 */
package co.pritavio.androidcore.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor action listener that calls onEnterPressed for the IME "done" action or the Enter key.
 */
public abstract class EnterListener implements TextView.OnEditorActionListener {

    public abstract void onEnterPressed();

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event is null for plain IME actions. Only the key-down of Enter counts, so one press
        // fires once and its key-up does not call onEnterPressed again.
        boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
            onEnterPressed();
            // Returning true marks the action as consumed.
            return true;
        }
        return false;
    }
}
