/*
 * Runs one of three background jobs chosen by mode. Mode 0 reads the picked certificate through
 * the content resolver, loads it with CertificateLoader, and posts a mode 1 instance to the UI
 * thread carrying the error text or the loaded info. Mode 1 shows the outcome. Other modes build
 * the emoji configuration and start loading it on the given executor.
 */
package app.capture;

import android.net.Uri;
import android.widget.Toast;

import cert.CertificateLoader;
import com.miroir.MainActivity;
import emoji.EmojiLoadCallback;
import support.CertificateInfo;
import support.ContextHolder;

import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;

/** Imports a certificate off the UI thread (mode 0), reports the import result
 *  on the UI thread (mode 1), or loads the emoji font configuration (other modes). */
public final class BackgroundTaskRunnable implements Runnable {
    /**
     * These three fields change type with mode. Mode 0 holds the activity, URI and password; mode
     * 1 holds the activity, CertificateInfo and error text; other modes hold a ContextHolder,
     * EmojiLoadCallback and ThreadPoolExecutor.
     */
    public final Object host;
    public final Object detail;
    public final Object payload;
    public final int mode;
    public BackgroundTaskRunnable(Object host, Object payload, Object detail, int n)
    { mode = n; this.host = host; this.payload = payload; this.detail = detail; }
    public @Override void run() { switch (this.mode) { case 1:
        { MainActivity m=(MainActivity)host;
            // A null error means success. Nothing is shown if the activity is finishing or
            // destroyed.
            if(!m.isFinishing()&&!m.isDestroyed()){String err=(String)detail; if(err!=null){new android.app.AlertDialog.Builder(m).setTitle("Couldn't import certificate").setMessage(err).setPositiveButton("OK",null).show();}else{Toast.makeText(m,"Certificate imported: "+((CertificateInfo)payload).label,Toast.LENGTH_SHORT).show(); m.refreshCertificateState();}}
            break; }
            // Any exception, including the null-stream case, becomes its message, or its toString
            // when the message is null.
            case 0:
            { MainActivity m=(MainActivity)host; CertificateInfo info=null; String err=null; try(InputStream is=m.getContentResolver().openInputStream((Uri)payload)){ if(is==null)throw new java.io.IOException("Couldn't open the file"); info=CertificateLoader.load(m,is,(String)detail);}catch(Exception e){err=e.getMessage()!=null?e.getMessage():e.toString();} m.runOnUiThread(new BackgroundTaskRunnable(m,err,info)); break; }
            default:
            { ContextHolder loader=(ContextHolder)host; EmojiLoadCallback callback=(EmojiLoadCallback)payload; ThreadPoolExecutor executor=(ThreadPoolExecutor)detail;
                // A null config or any failure goes to callback.onFailed and shuts the executor
                // down. On success the executor stays in use by the loader.
                try{ androidx.emoji2.text.g config=EmojiLoadCallback.createConfig(loader.context); if(config==null)throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    // Run the metadata loading on the given executor
                    androidx.emoji2.text.p_2 metadataLoader=(androidx.emoji2.text.p_2)config.b; synchronized(metadataLoader.i){metadataLoader.k=executor;}
                    config.b.v(new androidx.emoji2.text.k_2(callback,executor)); }
                catch(Throwable e){callback.onFailed(e); executor.shutdown();}
                break; }
        }
    } public BackgroundTaskRunnable(MainActivity activity, String error, CertificateInfo info)
    { this.mode = 1; this.host = activity; this.detail = error; this.payload = info; }
}
