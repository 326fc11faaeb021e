/*
 * Reacts to broadcasts by mode. On the service's stopped action it marks the activity not
 * streaming and updates the UI. Other modes call h() on the target.
 */
package app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miroir.MainActivity;

/** Receives the service's stop broadcast (mode 0) or forwards a broadcast to a
 *  fragment component (other modes). */
public final class ActionReceiver extends BroadcastReceiver {
    public final Object target;
    public final int mode;
    public ActionReceiver(int n, Object o) { mode = n; this.target = o; }
    /**
     * An automatic restart needs autoRestart set and no EXTRA_USER_STOP. Out of foreground it only
     * sets restartPending.
     */
    @Override public final void onReceive(Context c, Intent i) { switch (mode) { case 0: if("com.miroir.ACTION_STOPPED".equals(i.getAction())){ MainActivity activity=(MainActivity)target; activity.streaming=false; activity.showStreamingStopped(); if(activity.autoRestart&&!i.getBooleanExtra("EXTRA_USER_STOP",false)){ if(activity.inForeground)activity.restartStreaming(); else activity.restartPending=true; }} break; default: ((androidx.fragment.app.g)target).h(); break; } }
}
