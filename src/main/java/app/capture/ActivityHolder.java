/*
 * Keeps a fixed reference to the main activity.
 */
package app.capture;

import com.miroir.MainActivity;

/** Holds a reference to the main activity. */
public final class ActivityHolder {
    public final MainActivity activity;
    public ActivityHolder(MainActivity activity) { this.activity=activity; }
}
