/*
 * The app's log. Each entry goes to android.util.Log with its level; errors are the stream's
 * errors, which the main screen, while it lives, shows in a dialog (TaskRunnable case 1).
 */
package app.capture;

import android.util.Log;

import app.miroir.task.TaskRunnable;
import text.Strings;

public final class Logger {
    private static final Logger INSTANCE = new Logger();
    /** The main screen, set by MainActivity when it is created and cleared when it is destroyed. */
    public static volatile ActivityHolder screen;
    public static Logger getInstance() { return INSTANCE; }
    public void info(String message, int code) { Log.i("Miroir", "[" + Strings.codeName(code) + "] " + message); }
    public void warn(String message, int code) { Log.w("Miroir", "[" + Strings.codeName(code) + "] " + message); }
    public void error(int category, int code, String message, Throwable t) {
        Log.e("Miroir", "[" + Strings.categoryName(category) + " / " + Strings.codeName(code) + "] " + message, t);
        ActivityHolder holder = screen;
        if (holder != null) holder.activity.runOnUiThread(new TaskRunnable(holder.activity, new StreamError(message, t == null ? null : Log.getStackTraceString(t), category, code), 1));
    }
}
