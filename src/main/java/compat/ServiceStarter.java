/*
 * Starts a service that goes to the foreground itself (API 26 and above).
 */
package compat;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    public static void startInForeground(Context context, Intent intent) { context.startForegroundService(intent); }
}
