/*
 * Confirms either stopping the stream or deleting the user HTTPS certificate file, then clears its
 * saved password and refreshes the certificate state.
 */
package app.capture;

import android.content.DialogInterface;

import com.miroir.MainActivity;

import java.io.File;

/** Dialog button that stops the running stream (mode 0) or removes the stored
 *  HTTPS certificate and its password (other modes). */
public final class StopOrResetClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int mode;
    public StopOrResetClickListener(MainActivity activity, int n) { mode = n; this.activity = activity; }
    /**
     * The stop case checks streaming first, so a repeated confirm does nothing. The reset case
     * writes the password straight into the miroir_settings preferences rather than through
     * activity.settings.
     */
    @Override public final void onClick(DialogInterface d, int w) { MainActivity activity = this.activity; switch (mode) { case 0: if(activity.streaming)activity.stopStreaming(); break; default: new File(activity.getNoBackupFilesDir(),"https_cert.p12").delete(); activity.getApplicationContext().getSharedPreferences("miroir_settings",android.content.Context.MODE_PRIVATE).edit().putString("https_cert_pass",null).apply(); activity.refreshCertificateState(); break; } }
}
