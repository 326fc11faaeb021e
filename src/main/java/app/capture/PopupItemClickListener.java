/*
 * Passes the string stored at the clicked item's id, used as a list index, to the activity's
 * selectAddress.
 */
package app.capture;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.miroir.MainActivity;

import java.util.ArrayList;

/** Popup menu item: hands the entry at the item's id to the activity. */
public final class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final ArrayList ip;
    public final MainActivity activity;
    public PopupItemClickListener(MainActivity activity, ArrayList ips)
    { this.activity = activity; ip = ips; }
    /**
     * Item ids must be 0-based positions in ip; any other id throws IndexOutOfBoundsException.
     */
    @Override public final boolean onMenuItemClick(MenuItem item) { int i=item.getItemId(); activity.selectAddress((String)ip.get(i)); return true; }
}
