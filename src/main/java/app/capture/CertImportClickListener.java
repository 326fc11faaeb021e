/*
 * Starts a certificate import on a background thread named CertImport, using the picked file URI
 * and the password typed into the dialog.
 */
package app.capture;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import com.miroir.MainActivity;

/** "Import" button in the certificate-password dialog. */
public final class CertImportClickListener implements DialogInterface.OnClickListener {
    public final EditText passwordField;
    public final Uri uri;
    public final MainActivity activity;
    public CertImportClickListener(MainActivity activity, Uri uri, EditText editText)
    { this.activity = activity; this.uri = uri; passwordField = editText; }
    /**
     * The password text is read here on the UI thread, before the worker starts, and is passed on
     * as-is, empty string included.
     */
    @Override public final void onClick(DialogInterface d, int w) { String password=passwordField.getText().toString(); new Thread(new BackgroundTaskRunnable(activity,uri,password,0),"CertImport").start(); }
}
