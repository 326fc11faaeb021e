/*
 * Writes the Basic-auth user name or password into the activity when its text field loses focus.
 * It then saves the value through the activity's settings and calls onAuthSettingsChanged.
 */
package app.capture;

import android.view.View;
import android.widget.EditText;

import com.miroir.MainActivity;

/** Saves the Basic-auth user name (mode 0) or password (other modes) when its
 *  field loses focus. */
public final class BasicAuthFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText editText;
    public BasicAuthFocusListener(MainActivity activity, EditText editText, int n) { mode = n; this.activity = activity; this.editText = editText; }
    /**
     * Gaining focus does nothing; the value is committed only on blur. The field and setting are
     * written before onAuthSettingsChanged runs, so it sees the new value.
     */
    @Override public final void onFocusChange(View v, boolean hasFocus) { switch (mode) { case 0: if(!hasFocus){activity.basicUser=editText.getText().toString(); activity.settings.putString("basic_user",activity.basicUser); activity.onAuthSettingsChanged();} break; default: if(!hasFocus){activity.basicPass=editText.getText().toString(); activity.settings.putString("basic_pass",activity.basicPass); activity.onAuthSettingsChanged();} break; } }
}
