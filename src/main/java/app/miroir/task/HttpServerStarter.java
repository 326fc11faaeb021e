/*
 * Runs one of four deferred actions, chosen by taskId, each pairing an int value with an owner
 * object. Case 2 opens the MiroirService server socket on the port given as value, as plain HTTP,
 * as HTTPS with a self-signed key, or as HTTPS with the user's certificate. It then accepts
 * connections until interrupted and starts a new thread per client, each running TaskRunnable case
 * 2. Any setup failure is logged and shuts the service down. The constructor takes the int value
 * first and the owner last, the reverse of TaskRunnable's order.
 */
package app.miroir.task;

import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.miroir.MiroirService;

import java.io.IOException;
import java.lang.ref.Reference;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.capture.Logger;

// Runs one of several deferred actions that take an int value, chosen by taskId.
public final class HttpServerStarter implements Runnable {
    /**
     * Owner object that each case casts: FontCallback, SideSheetBehavior, MiroirService or
     * MaterialButton.
     */
    public final Object owner;
    public final int taskId;
    /**
     * Int value for the case: a failure code, a state for t, a port, or an icon size.
     */
    public final int value;

    public HttpServerStarter(int value, int taskId, Object owner) {
        this.taskId = taskId;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        Reference reference;
        View view = null;
        switch (this.taskId) {
            case 0:
                ((ResourcesCompat.FontCallback) owner).onFontRetrievalFailed(value);
                return;
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) owner;
                reference = sideSheetBehavior.p;
                // p may be unset or cleared; then nothing happens, otherwise t receives the view,
                // value and false.
                if (reference != null) {
                    view = (View) reference.get();
                }
                if (view != null) {
                    sideSheetBehavior.t(view, value, false);
                    return;
                }
                return;
            case 2:
                boolean ownCertificate = false;
                MiroirService miroirService = (MiroirService) owner;
                miroirService.getClass();
                AtomicBoolean httpsEnabled = MiroirService.httpsEnabled;
                try {
                    // HTTPS off gives a plain ServerSocket; HTTPS on without the own-certificate
                    // flag gives the self-signed socket; both flags on try the user's certificate
                    // first.
                    if (!httpsEnabled.get() || !MiroirService.useOwnCertificate.get()) {
                        if (!httpsEnabled.get()) {
                            miroirService.serverSocket = new ServerSocket(value);
                        } else {
                            try {
                                MiroirService.ensureHttpsKey();
                                miroirService.serverSocket = MiroirService.createSelfSignedServerSocket(value);
                            } catch (Exception e) {
                                // One retry: the stored key entry is deleted and setup runs again.
                                // A second failure propagates to the outer catches, which shut the
                                // service down.
                                Logger.getInstance().warn("HTTPS key/socket setup failed, regenerating: " + e.getMessage(), 5);
                                // Remove the stored key so that the next setup creates a new one
                                try {
                                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                                    keyStore.load(null);
                                    keyStore.deleteEntry("airscreen_https_key_v6");
                                } catch (Exception ignored) {
                                }
                                MiroirService.ensureHttpsKey();
                                miroirService.serverSocket = MiroirService.createSelfSignedServerSocket(value);
                            }
                        }
                    } else {
                        try {
                            miroirService.serverSocket = miroirService.createOwnCertificateServerSocket(value);
                            // Set only after creation succeeds, so a fallback to self-signed is
                            // logged as plain HTTPS.
                            ownCertificate = true;
                        } catch (Exception e) {
                            // The user's certificate failed; the error is logged and the
                            // self-signed key is used without deleting any entry.
                            Logger.getInstance().error(3, 5, "Couldn't use your certificate (" + e.getMessage() + "), falling back to the self-signed one", e);
                            MiroirService.ensureHttpsKey();
                            miroirService.serverSocket = MiroirService.createSelfSignedServerSocket(value);
                        }
                    }
                    ServerSocket serverSocket = miroirService.serverSocket;
                    serverSocket.setReuseAddress(true);
                    // With HTTPS and the user's certificate on port 8443 this logs "Listening
                    // (HTTPS, your certificate) on port 8443"; with HTTPS off it logs "Listening
                    // on port 8443".
                    Logger.getInstance().info((!httpsEnabled.get() ? "Listening on port " : ownCertificate ? "Listening (HTTPS, your certificate) on port " : "Listening (HTTPS) on port ") + value, 5);
                    // Each client runs on its own "HttpClient" thread, so a slow client never
                    // holds up accept; the loop ends only on interrupt or a closed socket.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Socket client = serverSocket.accept();
                            new Thread(new TaskRunnable(miroirService, client, 2), "HttpClient").start();
                        } catch (IOException acceptError) {
                            // Closing the socket elsewhere makes accept throw; isClosed separates
                            // that shutdown, which returns quietly, from other accept errors,
                            // which are logged while the loop continues.
                            if (serverSocket.isClosed()) {
                                return;
                            }
                            Logger.getInstance().warn("Accept error: " + acceptError.getMessage(), 5);
                        }
                    }
                    return;
                } catch (BindException bindError) {
                    String message = bindError.getMessage();
                    // A null message becomes empty, which matches neither check and gives the
                    // generic "Failed to bind port" text.
                    if (message == null) {
                        message = "";
                    }
                    String lowerCase = message.toLowerCase(Locale.ROOT);
                    String text;
                    // Both the errno name and the lowercased text are checked; a permission
                    // refusal, such as for port 80, gets the "1024 or above" advice.
                    if (!message.contains("EACCES") && !lowerCase.contains("permission denied")) {
                        if (!message.contains("EADDRINUSE") && !lowerCase.contains("address already in use")) {
                            text = "Failed to bind port " + value + ": " + message;
                        } else {
                            text = "Port " + value + " is already in use by another app.";
                        }
                    } else {
                        text = "Port " + value + " isn't allowed for apps on this device. Use a port of 1024 or above.";
                    }
                    Logger.getInstance().error(3, 5, text, bindError);
                    miroirService.shutdown();
                    return;
                } catch (GeneralSecurityException securityError) {
                    Logger.getInstance().error(3, 5, "Failed to set up HTTPS certificate: " + securityError.getMessage(), securityError);
                    miroirService.shutdown();
                    return;
                } catch (IOException socketError) {
                    Logger.getInstance().error(3, 5, "Server socket error: " + socketError.getMessage(), socketError);
                    miroirService.shutdown();
                    return;
                } catch (Exception unexpected) {
                    Logger.getInstance().error(3, 5, "Unexpected HTTP server failure: " + unexpected.getMessage(), unexpected);
                    miroirService.shutdown();
                    return;
                }
            default:
                // Default case sets the button's icon size to value.
                ((MaterialButton) owner).setIconSize(value);
                return;
        }
    }
}
