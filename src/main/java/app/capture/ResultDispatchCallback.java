/*
 * Handles three activity results chosen by mode. The consent result starts MiroirService with
 * every current setting as intent extras. The file-picker result asks for the certificate password
 * and hands off to CertImportClickListener. The audio-permission result always goes on to the
 * screen-capture consent request.
 */
package app.capture;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miroir.MainActivity;
import com.miroir.MiroirService;
import compat.ServiceStarter;
import result.ResultCallback;
import result.ResultData;

import java.io.File;

/** Result callbacks for the screen-capture consent (mode 0), the certificate
 *  file picker (mode 1) and the audio permission request (other modes). */
public final class ResultDispatchCallback implements ResultCallback {
    public final MainActivity activity;
    public final int mode;
    public ResultDispatchCallback(MainActivity activity, int n) { mode = n; this.activity = activity; }
    @Override public final void dispatchResult(Object arg) { MainActivity activity = this.activity; switch (mode) {
        // A result code of -1 is RESULT_OK; without it, or with null data, no service starts. The
        // user-cert flag is true only with HTTPS on and https_cert.p12 present. From API 26 the
        // service is started through ServiceStarter. streaming is set as soon as the start is
        // requested.
        case 0:  // start-capture callback: result of the screen-capture consent dialog.
        { ResultData result=(ResultData)arg; if(result.resultCode==MainActivity.RESULT_OK&&result.data!=null){ Intent si=new Intent(activity,MiroirService.class); si.setAction("ACTION_START"); si.putExtra("EXTRA_RESULT_CODE",result.resultCode); si.putExtra("EXTRA_DATA",result.data); si.putExtra("EXTRA_PORT",activity.port); si.putExtra("EXTRA_QUALITY",activity.qualitySeekBar.getProgress()); si.putExtra("EXTRA_FPS",activity.fps); si.putExtra("EXTRA_AUDIO",activity.audioEnabled); si.putExtra("EXTRA_HTTPS",activity.httpsEnabled); si.putExtra("EXTRA_HTTPS_USER_CERT",activity.httpsEnabled&&new File(activity.getNoBackupFilesDir(),"https_cert.p12").isFile()); si.putExtra("EXTRA_KEEP_AWAKE",activity.keepAwake); si.putExtra("EXTRA_AUDIO_SR",activity.audioSampleRate); si.putExtra("EXTRA_AUDIO_CH",activity.audioChannels); si.putExtra("EXTRA_AUDIO_ENC",activity.audioEncoding); si.putExtra("EXTRA_MAX_WIDTH",activity.maxWidth); si.putExtra("EXTRA_MAX_HEIGHT",activity.maxHeight); si.putExtra("EXTRA_AUTH_MODE",activity.authMode.name()); si.putExtra("EXTRA_PIN",activity.pin); si.putExtra("EXTRA_BASIC_USER",activity.basicUser); si.putExtra("EXTRA_BASIC_PASS",activity.basicPass); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)ServiceStarter.startInForeground(activity,si);else{activity.startService(si);} activity.streaming=true; activity.showStreamingStarted(); }else{Toast.makeText(activity,"Screen capture permission denied",Toast.LENGTH_SHORT).show();} break; }
        // A null URI is ignored. The padding is 20dp in pixels, so at density 2.0 the sides get 40
        // px and the top 20 px.
        case 1:  // certificate-file-picker callback: chosen certificate URI.
        { Uri uri=(Uri)arg; if(uri==null) break; EditText pass=new EditText(activity); pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setHint("Password (leave empty if none)"); LinearLayout box=new LinearLayout(activity); int pad=Math.round(20f*activity.getResources().getDisplayMetrics().density); box.setPadding(pad,pad/2,pad,0); box.addView(pass,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); new android.app.AlertDialog.Builder(activity).setTitle("Certificate password").setView(box).setPositiveButton("Import",new CertImportClickListener(activity,uri,pass)).setNegativeButton("Cancel",null).show(); break; }
        // arg must be a non-null Boolean. A denial only shows a toast; the consent intent is
        // launched either way.
        default:  // audio-permission callback: continue with the screen-capture consent dialog.
        { if(!((Boolean)arg)){Toast.makeText(activity,"Audio permission denied, streaming without audio",Toast.LENGTH_SHORT).show();} Intent mi=((MediaProjectionManager)activity.getSystemService("media_projection")).createScreenCaptureIntent(); activity.captureLauncher.launch(mi); break; } } }
}
