/*
 * Runs one of six unrelated deferred actions, chosen by taskId, each casting owner and argument to
 * the types that case needs. A wrong pairing of taskId with owner or argument fails with
 * ClassCastException. Case 1 shows a stream-error dialog on a MainActivity. Case 2 serves one
 * accepted HTTP client: it reads the request, checks authorization from the query and headers, and
 * routes to the stream, audio or events handler. Case 3 releases the service's held image and
 * signals a latch, and case 5 runs a task and then advances a SerialTaskQueue.
 */
package app.miroir.task;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.media.Image;

import androidx.activity.F_2;
import androidx.core.content.res.ResourcesCompat;

import app.capture.Logger;
import app.capture.ShareOrCopyClickListener;
import app.capture.StopOrResetClickListener;
import app.capture.StreamError;

import com.google.android.material.button.MaterialButton;
import com.miroir.MainActivity;
import com.miroir.MiroirService;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import support.RegistryOwner;
import support.SerialTaskQueue;
import text.Strings;

// Runs one of several deferred actions, chosen by taskId.
public final class TaskRunnable implements Runnable {
    /**
     * Payload for the chosen case: a Typeface, StreamError, Socket, CountDownLatch, F_2 or
     * Runnable.
     */
    public final Object argument;
    public final Object owner;
    /**
     * Selects the case in run(); any value outside 0 to 5 falls to the MaterialButton default
     * branch.
     */
    public final int taskId;

    public TaskRunnable(Object owner, Object argument, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Reused by two cases: case 1 stores the detail suffix here and case 2 the query string,
        // so staying empty means no detail or no query.
        String path = "";
        switch (taskId) {
            case 0:
                ((ResourcesCompat.FontCallback) owner).onFontRetrieved((Typeface) argument);
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) owner;
                // Showing a dialog on an activity that is finishing or destroyed can throw a
                // window error, so the error is dropped instead.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                StreamError error = (StreamError) argument;
                String detail = error.detail;
                if (detail != null && !detail.isEmpty()) {
                    // Detail is capped at 400 characters after a blank line: a 1000-character
                    // detail adds only its first 400, a 50-character one is kept whole.
                    path = "\n\n" + detail.substring(0, Math.min(400, detail.length()));
                }
                String message = error.message + path;
                // Copy text adds a "[category / code]" header line above the message, so the
                // copied report still names its category and code.
                String copyText = "[" + Strings.categoryName(error.category) + " / " + Strings.codeName(error.code) + "]\n" + message;
                // Dismiss has a null listener, so it only closes the dialog; Copy passes copyText
                // with 1 and Stop Stream passes 0 to their listeners.
                new AlertDialog.Builder(mainActivity).setTitle(Strings.categoryName(error.category) + ": " + Strings.codeName(error.code)).setMessage(message).setPositiveButton("Dismiss", null).setNegativeButton("Copy", new ShareOrCopyClickListener(mainActivity, copyText, 1)).setNeutralButton("Stop Stream", new StopOrResetClickListener(mainActivity, 0)).show();
                return;
            case 2:
                Socket client = (Socket) argument;
                MiroirService miroirService = (MiroirService) owner;
                miroirService.getClass();
                try {
                    // The 5-second read timeout bounds how long a client may take to send its
                    // request; expiry lands in the SocketTimeoutException catch, which logs and
                    // closes.
                    client.setSoTimeout(5000);
                    String request = MiroirService.readRequest(client.getInputStream());
                    // No request was read, so the socket is closed without any response.
                    if (request == null) {
                        client.close();
                        return;
                    }
                    String[] lines = request.split("\r\n");
                    // A request line such as "GET /stream?token=abc HTTP/1.1" yields three parts;
                    // fewer than two means there is no target to route.
                    String[] requestLine = lines[0].split(" ");
                    if (requestLine.length < 2) {
                        MiroirService.sendError(client, 400, "Bad Request");
                        return;
                    }
                    String resource = requestLine[1];
                    // Split off the query string after '?'
                    int queryStart = resource.indexOf('?');
                    if (queryStart >= 0) {
                        // For "/stream?token=abc" the query becomes "token=abc" and the resource
                        // "/stream".
                        path = resource.substring(queryStart + 1);
                        resource = resource.substring(0, queryStart);
                    }
                    HashMap headers = MiroirService.parseHeaders(lines);
                    // Reads now block without limit, so the long-running stream, audio and events
                    // handlers aren't cut off by the 5-second request timeout.
                    client.setSoTimeout(0);
                    if (!MiroirService.isAuthorized(path, headers)) {
                        MiroirService.sendUnauthorized(client);
                        return;
                    }
                    int route;
                    // Route 0 for /stream, 1 for /audio, 2 for /events and -1 for anything else.
                    switch (resource) {
                        case "/stream":
                            route = 0;
                            break;
                        case "/audio":
                            route = 1;
                            break;
                        case "/events":
                            route = 2;
                            break;
                        default:
                            route = -1;
                            break;
                    }
                    // On a normal return the socket is left open here; the handler it was passed
                    // to takes it over.
                    if (route == 0) {
                        miroirService.handleStream(client);
                        return;
                    }
                    if (route == 1) {
                        miroirService.handleAudio(client);
                        return;
                    } else if (route != 2) {
                        MiroirService.sendNotFound(client);
                        return;
                    } else {
                        miroirService.handleEvents(client);
                        return;
                    }
                } catch (SocketTimeoutException timeout) {
                    Logger.getInstance().info("Client request timed out: " + client.getRemoteSocketAddress(), 6);
                } catch (Exception e) {
                    Logger.getInstance().warn("Client handler error: " + e.getMessage(), 6);
                }
                // Reached only after an exception; a failure while closing is ignored.
                try {
                    client.close();
                } catch (IOException ignored) {
                }
                return;
            case 3:
                MiroirService service = (MiroirService) owner;
                // Case 3 closes the held image, ignoring failures, and clears the field so it
                // can't be closed twice.
                Image image = service.latestImage;
                if (image != null) {
                    try {
                        image.close();
                    } catch (Exception ignored) {
                    }
                    service.latestImage = null;
                }
                ((CountDownLatch) argument).countDown();
                return;
            case 4:
                RegistryOwner registryOwner = (RegistryOwner) owner;
                F_2 dispatcher = (F_2) argument;
                // Case 4 builds an observer from the dispatcher and owner and registers it on the
                // owner's registry.
                androidx.activity.g observer = new androidx.activity.g(dispatcher, registryOwner);
                registryOwner.registry.a(observer);
                return;
            case 5:
                Runnable runnable = (Runnable) argument;
                SerialTaskQueue queue = (SerialTaskQueue) owner;
                queue.getClass();
                try {
                    runnable.run();
                    return;
                } finally {
                    queue.scheduleNext();
                }
            default:
                MaterialButton materialButton = (MaterialButton) owner;
                materialButton.getClass();
                ((Runnable) argument).run();
                if (materialButton.I != null) {
                    materialButton.setLayoutParams(materialButton.I);
                    materialButton.I = null;
                    materialButton.F = Integer.MIN_VALUE;
                }
                materialButton.requestLayout();
                return;
        }
    }
}
