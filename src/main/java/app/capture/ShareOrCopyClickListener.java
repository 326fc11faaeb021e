/*
 * Handles a dialog button in one of two ways chosen by mode. It either writes a QR bitmap to a PNG
 * in the cache directory and offers it through a share chooser, or puts an error string on the
 * clipboard. The payload is cast to the type that mode needs.
 */
package app.capture;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.miroir.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Dialog button that shares a QR code image (mode 0) or copies an error
 *  message to the clipboard (other modes). */
public final class ShareOrCopyClickListener implements DialogInterface.OnClickListener {
    /**
     * Must be a Bitmap in mode 0 and a String otherwise; a mismatch throws ClassCastException on
     * click.
     */
    public final Object payload;
    public final MainActivity activity;
    public final int mode;
    public ShareOrCopyClickListener(MainActivity activity, Object payload, int n) { mode = n; this.activity = activity; this.payload = payload; }
    /**
     * Each share overwrites the same cache file. It is exposed through the package's .fileprovider
     * authority with read permission granted to the receiver. Any failure, including the
     * FileProvider lookup, ends in a toast.
     */
    @Override public final void onClick(DialogInterface d, int w) { Object payload = this.payload; MainActivity activity = this.activity; switch (mode) { case 0: Bitmap bm=(Bitmap)payload; try{File qr=new File(activity.getCacheDir(),"miroir_qr.png"); try(FileOutputStream fos=new FileOutputStream(qr)){bm.compress(Bitmap.CompressFormat.PNG,100,fos);} Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".fileprovider",qr); Intent send=new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(Intent.createChooser(send,"Share QR Code"));}catch(Exception e){Toast.makeText(activity,"Failed to share QR code",Toast.LENGTH_SHORT).show();} break; default: ClipboardManager cb=(ClipboardManager)activity.getSystemService(MainActivity.CLIPBOARD_SERVICE); cb.setPrimaryClip(ClipData.newPlainText("Miroir error",(String)payload)); Toast.makeText(activity,"Copied to clipboard",Toast.LENGTH_SHORT).show(); break; } }
}
