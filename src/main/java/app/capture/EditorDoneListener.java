/*
 * On the keyboard's Done action, applies the typed input through the activity and then removes
 * focus from the input field.
 */
package app.capture;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.miroir.MainActivity;

/** IME "Done" action: apply the typed input, then clear focus from the input
 *  field. */
public final class EditorDoneListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public EditorDoneListener(MainActivity activity) { this.activity = activity; }
    /**
     * Returns false even for Done, so the action is not consumed and the TextView's default
     * handling still runs.
     */
    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent e) { if(actionId==EditorInfo.IME_ACTION_DONE){activity.applyInput(); activity.inputField.clearFocus();} return false; }
}
