/*
 * Applies spinner choices for maximum resolution and auth mode to the activity and its settings.
 * For popup list items, it re-shows the list selection on the owning window's drop-down list.
 */
package app.capture;

import android.view.View;
import android.widget.AdapterView;

import com.miroir.MainActivity;

import widget.DropDownList;
import widget.PopupListWindow;

/** Selection listener for the maximum-resolution spinner (mode 0), the
 *  auth-mode spinner (mode 1) and popup list items (other modes). */
public final class SettingsSelectionListener implements AdapterView.OnItemSelectedListener {
    public final Object target;
    public final int mode;
    public SettingsSelectionListener(int n, Object o) { mode = n; this.target = o; }
    /**
     * Mode 0 takes width and height from MainActivity.resolutions[pos]. Mode 1 maps position 1 to
     * PIN, 2 to BASIC and any other position to NONE, then notifies the activity. The popup case
     * ignores position -1 and a null drop-down list.
     */
    @Override public final void onItemSelected(AdapterView<?> p, View vi, int pos, long id) { switch (mode) { case 0: int[] res=MainActivity.resolutions[pos]; MainActivity m=(MainActivity)target; m.maxWidth=res[0]; m.maxHeight=res[1]; m.settings.putInt("max_width",m.maxWidth); m.settings.putInt("max_height",m.maxHeight); break; case 1: AuthMode authMode=pos==1?AuthMode.PIN:(pos==2?AuthMode.BASIC:AuthMode.NONE); MainActivity activity=(MainActivity)target; activity.authMode=authMode; activity.settings.putString("auth_mode",authMode.name()); activity.onAuthSettingsChanged(); break; default: if(pos!=-1){PopupListWindow popup=(PopupListWindow)target; DropDownList list=popup.dropDownList; if(list!=null)list.setListSelectionHidden(false);} break; } }
    @Override public final void onNothingSelected(AdapterView<?> p) { switch (mode) { case 0: break; case 1: break; default: break; } }
    private final void onNoResolutionSelected(AdapterView<?> p) {}
    private final void onNoAuthModeSelected(AdapterView<?> p) {}
    private final void onNoPopupItemSelected(AdapterView<?> p) {}
}
