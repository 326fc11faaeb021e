/*
 * Starts the real MiroirService from the intent that MainActivity sends, on a port that was free a
 * moment before, and talks to it over real sockets. It checks streaming, routing, authentication,
 * audio, events, error dialogs and HTTPS certificates. Each test sets its options through the
 * activity before calling start, which waits until the server socket exists or the service has
 * stopped. Answers are read as ISO-8859-1 strings, so binary bodies keep one char for each byte
 * and can be turned back into bytes. tearDown shuts the last service down so the next test can
 * bind a fresh port.
 */
package com.miroir;

import static com.miroir.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class MiroirServiceTest {
    MainActivity a;
    ServiceController<MiroirService> service;
    int port;

    @Before public void setUp() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        a = Robolectric.setupActivity(MainActivity.class);
        // Binding port 0 gets a free port from the system. The socket is closed at once so the
        // service can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        a.inputField.setText(String.valueOf(port));
        // The editor action applies the port to the activity before any start.
        a.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @After public void tearDown() { if (service != null) service.get().shutdown(); }

    void choose(int spinner, int position) { Spinner s = a.findViewById(spinner); s.getOnItemSelectedListener().onItemSelected(s, null, position, 0); }

    /** Starts the service with the intent the app sends, and waits until it accepts or stops. */
    MiroirService start() throws Exception {
        service = Robolectric.buildService(MiroirService.class, MainActivityTest.start(a, Activity.RESULT_OK)).create().startCommand(0, 1);
        // A bind failure stops the service instead of setting serverSocket, so the wait covers
        // both ends.
        waitFor(() -> service.get().serverSocket != null || service.get().stopped);
        return service.get();
    }

    Socket connect(boolean tls) throws Exception {
        if (!tls) return new Socket("127.0.0.1", port);
        SSLContext c = SSLContext.getInstance("TLS");
        // This trust manager accepts any certificate chain, so the self-signed and imported
        // certificates both complete the handshake and subject can read them.
        c.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] x, String s) { }
            public void checkServerTrusted(X509Certificate[] x, String s) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return c.getSocketFactory().createSocket("127.0.0.1", port);
    }

    /** Sends the request and reads until the answer holds `until`, ends, or 10 s pass. */
    static String ask(Socket s, String request, String until) throws Exception {
        // A read that waits longer than 10 s throws SocketTimeoutException and fails the test.
        s.setSoTimeout(10000);
        s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        byte[] b = new byte[8192];
        // Reading stops once the text read so far holds until, or when read returns -1 at end of
        // stream. An empty request writes nothing, so later events can be read on a connection
        // that is already open.
        for (int n; !got.toString(StandardCharsets.ISO_8859_1).contains(until) && (n = in.read(b)) > 0; ) got.write(b, 0, n);
        return got.toString(StandardCharsets.ISO_8859_1);
    }

    String get(String target, String until) throws Exception {
        try (Socket s = connect(false)) { return ask(s, "GET " + target + " HTTP/1.1\r\n\r\n", until); }
    }

    @Config(qualifiers = "xxhdpi")
    @Test public void streamSendsJpegFramesOfTheScreenWithinTheMaximumSize() throws Exception {
        // Position 3 is the resolution choice that the settings test restores as a maximum height
        // of 480.
        choose(R.id.resolution, 3);
        start();
        try (Socket c = connect(false)) {
            // The read goes up to the first JPEG end-of-image marker, FF D9, followed by CRLF,
            // which ends the first frame part.
            String answer = ask(c, "GET /stream HTTP/1.1\r\n\r\n", "\u00ff\u00d9\r\n");
            assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame"));
            // The JPEG body starts after the blank line that ends the part headers after
            // image/jpeg.
            int at = answer.indexOf("\r\n\r\n", answer.indexOf("image/jpeg")) + 4;
            java.awt.image.BufferedImage frame = ImageIO.read(new ByteArrayInputStream(answer.substring(at).getBytes(StandardCharsets.ISO_8859_1)));
            // Under the xxhdpi qualifier, the portrait frame must come out 480 wide and 704 tall.
            assertEquals(480, frame.getWidth());
            assertEquals(704, frame.getHeight());
            int sent = MiroirService.counter.get();
            // The test waits until MiroirService.counter has gone up by at least two after the
            // first frame, so frames keep coming.
            waitFor(() -> MiroirService.counter.get() >= sent + 2);
        }
    }

    @Test public void requestsAreCheckedByTheAuthModeAndRouted() throws Exception {
        // Auth position 1 is PIN mode, so only the activity's pin in the query passes, and pin=1
        // gets 401.
        choose(R.id.auth, 1);
        start();
        assertTrue(get("/stream?pin=" + a.pin, "image/jpeg").contains("image/jpeg"));
        assertTrue(get("/stream?pin=1", "\r\n\r\n").startsWith("HTTP/1.1 401 "));
        choose(R.id.auth, 2);
        // The credentials are set on the fields directly. onAuthSettingsChanged is called by hand
        // so the running service uses them.
        a.basicUser = "bob"; a.basicPass = "pw"; a.onAuthSettingsChanged();
        String refused = get("/events", "\r\n\r\n");
        assertTrue(refused.startsWith("HTTP/1.1 401 ") && refused.contains("WWW-Authenticate: Basic"));
        // The authorization header name is in lower case, so the header must be matched without
        // regard to case for this request to pass.
        try (Socket s = connect(false)) { assertTrue(ask(s, "GET /events HTTP/1.1\r\nauthorization: Basic Ym9iOnB3\r\n\r\n", "event: size").contains("event: size")); }
        // A request line with no target must be answered with 400.
        try (Socket s = connect(false)) { assertTrue(ask(s, "GET\r\n\r\n", "\n").startsWith("HTTP/1.1 400 ")); }
        choose(R.id.auth, 0);
        // Audio was not switched on in this test, so /audio is refused with 403 even with no auth.
        assertTrue(get("/audio", "\r\n\r\n").startsWith("HTTP/1.1 403 "));
        assertTrue(get("/nothing", "\r\n\r\n").startsWith("HTTP/1.1 404 "));
        // A connection that sends nothing must be closed by the server before the 8 s timeout.
        // read then returns -1 rather than throwing.
        try (Socket s = connect(false)) { s.setSoTimeout(8000); assertEquals(-1, s.getInputStream().read()); }
    }

    @Test public void audioIsServedAsWavAndStopsWhenTheLastListenerLeaves() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.audio).performClick();
        // Sample rate position 3 and channels position 1 give 16000 Hz mono, which the WAV header
        // fields below must show.
        choose(R.id.sample_rate, 3);
        choose(R.id.channels, 1);
        MiroirService s = start();
        try (Socket events = connect(false)) {
            // The events connection stays open while the audio client comes and goes, so it can
            // report the stop.
            ask(events, "GET /events HTTP/1.1\r\n\r\n", "event: size");
            try (Socket c = connect(false)) {
                c.getOutputStream().write("GET /audio HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // readRequest reads the header block of the response here, so the stream that
                // follows starts at the WAV header.
                assertTrue(MiroirService.readRequest(c.getInputStream()).contains("Content-Type: audio/wav"));
                // The 44 bytes are the standard WAV header. The 4000 bytes after it are 2000
                // 16-bit mono samples, which is 125 ms at 16000 Hz.
                ByteBuffer wav = ByteBuffer.wrap(c.getInputStream().readNBytes(44 + 4000)).order(ByteOrder.LITTLE_ENDIAN);
                // In the WAV header, offset 22 holds the channel count, 24 the sample rate and 34
                // the bits per sample, all little-endian.
                assertEquals(1, wav.getShort(22));
                assertEquals(16000, wav.getInt(24));
                assertEquals(16, wav.getShort(34));
                boolean sound = false;
                // At least one sample must be non-zero, so the recording is not just silence.
                for (int i = 44; i < wav.capacity(); i += 2) sound |= wav.getShort(i) != 0;
                assertTrue(sound);
            }
            // Closing the only audio client must send an audio-stopped event and release the
            // AudioRecord.
            assertTrue(ask(events, "", "event: audio\ndata: stopped").contains("event: audio"));
            assertNull(s.audioRecord);
        }
    }

    @Test public void eventsTellTheSizeItsChangeAndTheUsersStop() throws Exception {
        a.findViewById(R.id.auto_restart).performClick();
        start();
        try (Socket events = connect(false)) {
            // In portrait the size event reports 320x470.
            assertTrue(ask(events, "GET /events HTTP/1.1\r\n\r\n", "event: size\ndata: 320x470").contains("320x470"));
            RuntimeEnvironment.setQualifiers("+land");
            service.get().onConfigurationChanged(a.getResources().getConfiguration());
            // After the landscape qualifier is set and the configuration change is delivered, the
            // same connection must report the swapped size, 470x320.
            assertTrue(ask(events, "", "event: size\ndata: 470x320").contains("470x320"));
            a.startButton.performClick();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            // The confirmed stop makes the app send a service intent. It is delivered as start id
            // 2 on the running controller.
            service.withIntent(shadowOf(a.getApplication()).getNextStartedService()).startCommand(0, 2);
            assertTrue(ask(events, "", "event: stopped").contains("event: stopped"));
        }
        waitFor(() -> !a.streaming);
        assertEquals("Stopped", a.status.getText().toString());
        // A stop by the user must not ask for consent again, even with auto restart on. Compare
        // the port-in-use test, where it does.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    String title() { return shadowOf(dialog()).getTitle().toString(); }

    @Test public void portInUseShowsTheErrorDialogAndTheStreamStopsAndRestarts() throws Exception {
        a.findViewById(R.id.auto_restart).performClick();
        // The port is held by another socket while the service starts, so its bind fails. The
        // socket is closed before the waits below.
        try (ServerSocket taken = new ServerSocket(port)) { start(); }
        waitFor(() -> dialog() != null && !a.streaming);
        // The title joins Strings.categoryName(3) and Strings.codeName(5).
        assertEquals("Server error: HTTP server", title());
        String message = shadowOf(dialog()).getMessage().toString(), text = "Port " + port + " is already in use by another app.";
        assertTrue(message.startsWith(text + "\n\njava.net.BindException"));
        assertEquals(text.length() + 402, message.length());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        // The negative button copies the message to the clipboard, with the category and code
        // names in brackets on the first line.
        assertEquals("[Server error / HTTP server]\n" + message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Stopped", a.status.getText().toString());
        // After a server error with auto restart on, the activity asks for screen-capture consent
        // again.
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test public void httpsServesTheSelfSignedKeyOrTheImportedCertificateAndFallsBack() throws Exception {
        a.findViewById(R.id.https).performClick();
        start();
        assertEquals("CN=Miroir", subject());
        stop();
        importCertificate(a, p12("pw"), "pw");
        waitFor(() -> a.removeCertButton.isEnabled());
        start();
        assertEquals("CN=Test Phone", subject());
        stop();
        // A one-byte file replaces the stored certificate, so loading it fails.
        try (java.io.FileOutputStream broken = new java.io.FileOutputStream(new java.io.File(a.getNoBackupFilesDir(), "https_cert.p12"))) { broken.write(1); }
        start();
        waitFor(() -> dialog() != null && title().equals("Server error: HTTP server"));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Couldn't use your certificate"));
        // When the stored certificate can't be used, the server falls back to its own self-signed
        // key and reports the failure in the dialog.
        assertEquals("CN=Miroir", subject());
        // The neutral button makes the app send a service intent. Delivering it must end
        // streaming.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        service.withIntent(shadowOf(a.getApplication()).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> !a.streaming);
    }

    /**
     * After shutdown the test waits until the activity sees the stop, so the next start can use
     * the same port.
     */
    void stop() throws Exception { service.get().shutdown(); waitFor(() -> !a.streaming); }

    /** The subject of the certificate that the server shows. */
    String subject() throws Exception {
        try (SSLSocket s = (SSLSocket) connect(true)) {
            // Any path will do. The 404 answer only shows that the TLS handshake and the request
            // both completed.
            assertTrue(ask(s, "GET /x HTTP/1.1\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.1 404 "));
            // The first certificate in the peer chain is the server's own certificate.
            return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        }
    }
}
