/*
 * The foreground service: captures the screen (and, when asked, the sound that plays) through the
 * projection the user allowed, and serves it over HTTP or HTTPS: /stream as multipart JPEG frames,
 * /audio as WAV, /events as server-sent events.
 */
package com.miroir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import app.capture.AuthMode;
import app.capture.CaptureTaskRunnable;
import app.capture.ImageAvailableListener;
import app.capture.Logger;
import app.capture.NamedThreadFactory;
import app.miroir.task.HttpServerStarter;
import app.miroir.task.TaskRunnable;

/**
 * Static fields are shared with the screen and the request handlers across threads, and instance
 * fields hold the capture pipeline. onStartCommand starts the server thread and then the capture
 * on its own thread. Capture, rebuild and shutdown are synchronized on this service.
 */
public class MiroirService extends Service {
    /**
     * pushFrame reads quality on each frame, so a change reaches the next JPEG. The audio values
     * are read when a listener connects.
     */
    public static final AtomicInteger audioSampleRate = new AtomicInteger(48000), audioChannels = new AtomicInteger(2), audioEncoding = new AtomicInteger(AudioFormat.ENCODING_PCM_16BIT), quality = new AtomicInteger(70);
    /** Frames sent so far. */
    public static final AtomicInteger counter = new AtomicInteger();
    public static final AtomicBoolean httpsEnabled = new AtomicBoolean(), useOwnCertificate = new AtomicBoolean();
    /** The newest JPEG frame, kept while anyone watches. */
    public static final AtomicReference<byte[]> lastFrame = new AtomicReference<>();
    /** What requests are checked against: set at start, and by the screen while streaming. */
    public static volatile AuthMode authMode = AuthMode.NONE;
    /**
     * Volatile, because the screen's thread writes them while server threads read them.
     */
    public static volatile String pin, basicUser, basicPass;
    /**
     * The AndroidKeyStore alias of the self-signed key. A different alias makes ensureHttpsKey
     * create a new key.
     */
    static final String KEY_ALIAS = "airscreen_https_key_v6";
    /**
     * frameScheduled stops more than one delayed push from being queued. capturing is true from
     * display creation until shutdown.
     */
    public boolean frameScheduled, capturing;
    public Thread audioThread;
    public AudioRecord audioRecord;
    public Image latestImage;
    /**
     * Set while the reader and display are swapped in rebuildDisplay.
     */
    public final AtomicBoolean paused = new AtomicBoolean();
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public int imageWidth, imageHeight;
    /**
     * Copy-on-write lists let writer threads remove a failed socket while iterating.
     */
    public final List<Socket> clients = new CopyOnWriteArrayList<>();
    final List<Socket> audioClients = new CopyOnWriteArrayList<>(), eventClients = new CopyOnWriteArrayList<>();
    /**
     * Closing it in shutdown makes a blocked accept on it throw.
     */
    public ServerSocket serverSocket;
    MediaProjection projection;
    HandlerThread captureThread;
    Handler handler;
    Thread serverThread;
    PowerManager.WakeLock wakeLock;
    int fps, maxWidth, maxHeight, dpi;
    /**
     * userStop decides whether the stop event and broadcast say the user asked or an error stopped
     * it.
     */
    boolean audio, stopped, userStop;
    /**
     * Uptime in milliseconds of the last frame sent, used for the fps limit.
     */
    long lastPush;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // A stop request also falls through to the next check, which returns because its action is
        // not ACTION_START.
        if (i != null && "ACTION_STOP".equals(i.getAction())) { userStop = true; shutdown(); }
        // A start while a server thread already exists is ignored, so one service runs at most one
        // server.
        if (i == null || !"ACTION_START".equals(i.getAction()) || serverThread != null) return START_NOT_STICKY;
        // fps is at least 1, so 1000 / fps in pushFrame never divides by zero.
        quality.set(i.getIntExtra("EXTRA_QUALITY", 70)); fps = Math.max(1, i.getIntExtra("EXTRA_FPS", 30));
        audio = i.getBooleanExtra("EXTRA_AUDIO", false);
        httpsEnabled.set(i.getBooleanExtra("EXTRA_HTTPS", false)); useOwnCertificate.set(i.getBooleanExtra("EXTRA_HTTPS_USER_CERT", false));
        audioSampleRate.set(i.getIntExtra("EXTRA_AUDIO_SR", 48000)); audioChannels.set(i.getIntExtra("EXTRA_AUDIO_CH", 2)); audioEncoding.set(i.getIntExtra("EXTRA_AUDIO_ENC", AudioFormat.ENCODING_PCM_16BIT));
        maxWidth = i.getIntExtra("EXTRA_MAX_WIDTH", 0); maxHeight = i.getIntExtra("EXTRA_MAX_HEIGHT", 0);
        authMode = AuthMode.valueOf(i.getStringExtra("EXTRA_AUTH_MODE")); pin = i.getStringExtra("EXTRA_PIN");
        basicUser = i.getStringExtra("EXTRA_BASIC_USER"); basicPass = i.getStringExtra("EXTRA_BASIC_PASS");
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("miroir", "Screen mirroring", NotificationManager.IMPORTANCE_LOW));
        // The foreground notification with the media-projection type is posted before the capture
        // thread asks for the projection.
        startForeground(1, new Notification.Builder(this, "miroir").setContentTitle("Mirroring the screen").setSmallIcon(android.R.drawable.presence_video_online).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // A partial wake lock is taken only on request and released in shutdown.
        if (i.getBooleanExtra("EXTRA_KEEP_AWAKE", false)) { wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "miroir:stream"); wakeLock.acquire(); }
        serverThread = new Thread(new HttpServerStarter(i.getIntExtra("EXTRA_PORT", 8080), 2, this), "HttpServer");
        serverThread.start();
        int code = i.getIntExtra("EXTRA_RESULT_CODE", 0);
        Intent data = i.getParcelableExtra("EXTRA_DATA");
        // Capture starts on its own thread so this method returns quickly. startCapture then waits
        // for any running synchronized shutdown.
        new NamedThreadFactory(0).newThread(() -> startCapture(code, data)).start();
        return START_NOT_STICKY;
    }

    synchronized void startCapture(int code, Intent data) {
        // A stop that ran before this thread got the lock cancels the capture.
        if (stopped) return;
        try {
            captureThread = new HandlerThread("Capture");
            captureThread.start();
            handler = new Handler(captureThread.getLooper());
            projection = getSystemService(MediaProjectionManager.class).getMediaProjection(code, data);
            // When the system ends the projection, shutdown runs on the main thread.
            projection.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { shutdown(); } }, new Handler(Looper.getMainLooper()));
            int[] size = captureSize();
            newReader(size);
            // The display draws into the reader's surface, and frame callbacks arrive on the
            // capture thread's handler.
            virtualDisplay = projection.createVirtualDisplay("Miroir", size[0], size[1], dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
            capturing = true;
            sendEvent("size", size[0] + "x" + size[1]);
            // Posts the capture-thread task with mode 2, the same task handleStream posts when no
            // frame is kept yet.
            handler.post(new CaptureTaskRunnable(this, 2));
        } catch (Exception e) {
            Logger.getInstance().error(2, 2, "Couldn't start the screen capture: " + e.getMessage(), e);
            // Shutdown runs on a new thread, which enters it only after this method releases the
            // lock.
            new Thread(this::shutdown).start();
        }
    }

    /** The screen's size, scaled down to fit the maximum size in either orientation. */
    int[] captureSize() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        dpi = m.densityDpi;
        int w = m.widthPixels, h = m.heightPixels;
        // Fits the screen inside the maximum box in either orientation and never enlarges. For a
        // 1080x2400 screen and 1280x720: 1280/2400 = 0.533 and 720/1080 = 0.667, so s = 0.533 and
        // the size is 576x1280. A maxWidth of 0 or less means no limit.
        double s = maxWidth <= 0 ? 1 : Math.min(1, Math.min((double) Math.max(maxWidth, maxHeight) / Math.max(w, h), (double) Math.min(maxWidth, maxHeight) / Math.min(w, h)));
        // Clearing the low bit rounds each side down to an even number, for example 577 to 576.
        return new int[]{(int) (w * s) & ~1, (int) (h * s) & ~1};
    }

    void newReader(int[] size) {
        // Holds at most two RGBA images at a time.
        imageReader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(this, size[0], size[1]), handler);
    }

    /** A turn of the screen rebuilds the reader and the display at the new size. */
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // The rebuild runs on its own thread because it takes the service lock and waits on the
        // capture thread.
        if (capturing) new NamedThreadFactory(1).newThread(this::rebuildDisplay).start();
    }

    synchronized void rebuildDisplay() {
        int[] size = captureSize();
        // Does nothing once capture has stopped, or when the turn left the capture size unchanged.
        if (!capturing || (size[0] == imageReader.getWidth() && size[1] == imageReader.getHeight())) return;
        paused.set(true);
        // The held image from the old reader is closed on the capture thread before that reader is
        // replaced.
        releaseImage();
        ImageReader old = imageReader;
        newReader(size);
        virtualDisplay.resize(size[0], size[1], dpi);
        virtualDisplay.setSurface(imageReader.getSurface());
        // The old reader closes only after the display has switched to the new surface.
        old.close();
        // Dropped so a new viewer never gets a frame of the old size.
        lastFrame.set(null);
        paused.set(false);
        sendEvent("size", size[0] + "x" + size[1]);
    }

    /** Closes the held image on the capture thread, which owns the reader. */
    void releaseImage() {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(new TaskRunnable(this, done, 3));
        // Waits at most two seconds on the latch given to the posted task, then goes on either
        // way.
        try { done.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }

    /** Sends the held image to every /stream client as one JPEG part, no faster than fps. */
    public void pushFrame() {
        Image image = latestImage;
        if (image == null || clients.isEmpty()) return;
        // At 30 fps the gap is 1000 / 30 = 33 ms. With the last push at 1000 and now at 1020, due
        // is 1033, so a push is scheduled 13 ms later.
        long now = SystemClock.uptimeMillis(), due = lastPush + 1000 / fps;
        if (now < due) {
            // Only one delayed push is queued while frameScheduled stays true.
            if (!frameScheduled) { frameScheduled = true; handler.postDelayed(new CaptureTaskRunnable(this, 0), due - now); }
            return;
        }
        lastPush = now;
        Image.Plane plane = image.getPlanes()[0];
        // Rows may carry padding, so the bitmap is made as wide as the row stride in pixels. For
        // example, a 2560-byte stride at 4 bytes per pixel gives 640 pixels for a 576-wide image.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), imageHeight, Bitmap.Config.ARGB_8888);
        // Rewinds so the copy starts at the first byte, whatever earlier reads left in the
        // position.
        bitmap.copyPixelsFromBuffer(plane.getBuffer().rewind());
        // Crops the padding so the JPEG has the capture width.
        if (bitmap.getWidth() != imageWidth) bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.get(), jpeg);
        byte[] frame = jpeg.toByteArray();
        lastFrame.set(frame);
        // A client whose write fails is already closed by writePart and is dropped here.
        for (Socket c : clients) if (!writePart(c, frame)) clients.remove(c);
        // Counts each encoded frame, whether or not any write succeeded.
        counter.incrementAndGet();
    }

    static boolean writePart(Socket c, byte[] frame) {
        try {
            OutputStream out = c.getOutputStream();
            // Each part starts with the boundary named in handleStream's Content-Type, then its
            // own length.
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(frame);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return true;
        } catch (IOException e) {
            close(c);
            return false;
        }
    }

    static void close(Socket c) { try { c.close(); } catch (IOException ignored) { } }

    static void sendHead(Socket c, String type) throws IOException {
        // There is no Content-Length, so the body runs until the connection closes.
        c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    public void handleStream(Socket c) throws IOException {
        sendHead(c, "multipart/x-mixed-replace; boundary=frame");
        byte[] frame = lastFrame.get();
        // A new viewer gets the kept frame at once. If that write fails, writePart has closed the
        // socket and it is never added.
        if (frame != null && !writePart(c, frame)) return;
        clients.add(c);
        // Read once, since handler is null until the capture has started.
        Handler h = handler;
        // With no frame kept yet, the capture task is posted to produce one.
        if (frame == null && h != null) h.post(new CaptureTaskRunnable(this, 2));
    }

    public void handleAudio(Socket c) throws IOException {
        if (!audio) { sendError(c, 403, "Audio Is Off"); return; }
        int rate = audioSampleRate.get(), channels = audioChannels.get(), encoding = audioEncoding.get();
        // 8 bits for 8-bit PCM, 32 for float, 16 otherwise.
        int bits = encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 32 : 16;
        ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Builds the 44-byte little-endian WAV header. The RIFF and data sizes are -1, read as the
        // largest unsigned size, because the stream has no end. The format tag is 3 (float) for 32
        // bits and 1 (PCM) otherwise. For 48000 Hz, 2 channels and 16 bits, the byte rate is
        // 192000 and the block align is 4.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) (bits == 32 ? 3 : 1)).putShort((short) channels).putInt(rate).putInt(rate * channels * bits / 8)
                .putShort((short) (channels * bits / 8)).putShort((short) bits).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        sendHead(c, "audio/wav");
        c.getOutputStream().write(wav.array());
        // The same lock guards the audio thread's empty-list check, so a listener can't be added
        // just as recording ends unnoticed.
        synchronized (audioClients) {
            audioClients.add(c);
            if (audioThread == null) startAudio(rate, channels, encoding);
        }
    }

    /** Records the sound that plays, through the projection, for as long as anyone listens. */
    void startAudio(int rate, int channels, int encoding) {
        // The read buffer is the platform minimum, but never below 4096 bytes.
        int mask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO, size = Math.max(AudioRecord.getMinBufferSize(rate, mask, encoding), 4096);
        AudioRecord record = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(mask).setEncoding(encoding).build()).setBufferSizeInBytes(size)
                .setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(projection).addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build())
                .build();
        record.startRecording();
        audioRecord = record;
        audioThread = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            byte[] bytes = new byte[size];
            while (!Thread.currentThread().isInterrupted()) {
                // Reading into a ByteBuffer leaves its position at 0, so the get below copies from
                // the start. A negative count is an error and ends the loop.
                int n = record.read(buffer, size);
                if (n < 0) break;
                buffer.get(bytes, 0, n).clear();
                // A listener whose write fails is removed and closed, and the others keep
                // receiving.
                for (Socket c : audioClients) try { c.getOutputStream().write(bytes, 0, n); } catch (IOException e) { audioClients.remove(c); close(c); }
                // When the last listener is gone, the capture-thread task with mode 1 is posted
                // and the thread ends.
                synchronized (audioClients) { if (audioClients.isEmpty()) { handler.post(new CaptureTaskRunnable(this, 1)); return; } }
            }
        }, "Audio");
        audioThread.start();
    }

    /**
     * Tells every event client that the audio has stopped.
     */
    public void onAudioStopped() { sendEvent("audio", "stopped"); }

    public void handleEvents(Socket c) throws IOException {
        sendHead(c, "text/event-stream");
        eventClients.add(c);
        ImageReader reader = imageReader;
        // A new event client learns the current capture size at once.
        if (capturing) sendEvent("size", reader.getWidth() + "x" + reader.getHeight());
    }

    void sendEvent(String name, String data) {
        // A server-sent event: its name, one data line, and a blank line to end it.
        byte[] event = ("event: " + name + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8);
        // The lock keeps events from different threads from interleaving on a socket.
        synchronized (eventClients) {
            for (Socket c : eventClients) try { c.getOutputStream().write(event); } catch (IOException e) { eventClients.remove(c); close(c); }
        }
    }

    /** Stops everything, leaves the foreground and tells the app, which knows whether the user asked. */
    public synchronized void shutdown() {
        // Repeated calls, including the one from the projection's onStop after projection.stop
        // below, return here.
        if (stopped) return;
        stopped = true;
        capturing = false;
        // Sent before the sockets close, so event clients learn why the stream ended.
        sendEvent("stopped", userStop ? "user" : "error");
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) { }
        if (serverThread != null) serverThread.interrupt();
        for (List<Socket> list : List.of(clients, audioClients, eventClients)) { for (Socket c : list) close(c); list.clear(); }
        // Posts the mode 1 task and then waits, up to two seconds, for the held image to be closed
        // on the capture thread.
        if (handler != null) { handler.post(new CaptureTaskRunnable(this, 1)); releaseImage(); }
        // The display is released before its reader's surface is closed.
        if (virtualDisplay != null) virtualDisplay.release();
        if (imageReader != null) imageReader.close();
        if (projection != null) projection.stop();
        if (captureThread != null) captureThread.quitSafely();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        lastFrame.set(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // The broadcast is limited to this package and carries whether the user asked for the
        // stop.
        sendBroadcast(new Intent("com.miroir.ACTION_STOPPED").setPackage(getPackageName()).putExtra("EXTRA_USER_STOP", userStop));
    }

    /**
     * Runs shutdown in case no stop came first; otherwise it returns at once.
     */
    @Override public void onDestroy() { shutdown(); super.onDestroy(); }

    /** The request head up to its blank line, or null when the client sent nothing. */
    public static String readRequest(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        // Reads byte by byte, each byte taken as one char, so nothing past the head is consumed
        // from the stream.
        while ((b = in.read()) != -1) {
            head.append((char) b);
            // Checks for CRLFCRLF only when a newline arrives, searching just the last four chars.
            // If the stream ends first, the partial head is returned.
            if (b == '\n' && head.indexOf("\r\n\r\n", head.length() - 4) >= 0) break;
        }
        return head.length() == 0 ? null : head.toString();
    }

    /** Header names, lower-cased, to their values. */
    public static HashMap<String, String> parseHeaders(String[] lines) {
        HashMap<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        return headers;
    }

    public static boolean isAuthorized(String query, HashMap headers) {
        switch (authMode) {
            case PIN:
                // Needs an exact pin=<pin> part. "a=1&pin=004821" passes, but a PIN with extra
                // text does not.
                for (String part : query.split("&")) if (part.equals("pin=" + pin)) return true;
                return false;
            case BASIC:
                Object h = headers.get("authorization");
                // The "Basic " prefix is matched without regard to case.
                if (!(h instanceof String) || !((String) h).regionMatches(true, 0, "Basic ", 0, 6)) return false;
                try {
                    // The decoded text must equal user:pass exactly. Bad Base64 throws
                    // IllegalArgumentException, which is treated as unauthorized.
                    return new String(Base64.decode(((String) h).substring(6).trim(), Base64.DEFAULT), StandardCharsets.UTF_8).equals(basicUser + ":" + basicPass);
                } catch (IllegalArgumentException e) {
                    return false;
                }
            default:
                // With NONE, every request passes.
                return true;
        }
    }

    /** A short complete response, then the connection is closed. */
    public static void sendError(Socket c, int code, String text) throws IOException {
        sendError(c, code, text, "");
    }

    static void sendError(Socket c, int code, String text, String headers) throws IOException {
        try (Socket s = c) {
            // The length is the text plus its trailing newline, which holds because the text is
            // ASCII. The try block closes the socket after writing.
            s.getOutputStream().write(("HTTP/1.1 " + code + " " + text + "\r\nContent-Type: text/plain\r\nContent-Length: " + (text.length() + 1) + "\r\n" + headers + "Connection: close\r\n\r\n" + text + "\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    public static void sendUnauthorized(Socket c) throws IOException {
        // Only BASIC mode adds the challenge header that makes a browser ask for a name and
        // password.
        sendError(c, 401, "Unauthorized", authMode == AuthMode.BASIC ? "WWW-Authenticate: Basic realm=\"Miroir\"\r\n" : "");
    }

    public static void sendNotFound(Socket c) throws IOException { sendError(c, 404, "Not Found"); }

    /** The self-signed key for HTTPS, made in AndroidKeyStore when there is none. */
    public static void ensureHttpsKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // An existing key is kept, so the certificate stays the same across runs.
        if (ks.containsAlias(KEY_ALIAS)) return;
        long now = System.currentTimeMillis();
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // An EC signing key using SHA-256. Its certificate uses the current millisecond time as
        // the serial, with validity from one day before now to 3650 days after.
        g.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256)
                .setCertificateSubject(new X500Principal("CN=Miroir")).setCertificateSerialNumber(BigInteger.valueOf(now))
                .setCertificateNotBefore(new Date(now - 86400000L)).setCertificateNotAfter(new Date(now + 3650L * 86400000L)).build());
        g.generateKeyPair();
    }

    public static ServerSocket createSelfSignedServerSocket(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // AndroidKeyStore keys need no password, hence null.
        return tlsServerSocket(ks, null, port);
    }

    /** HTTPS over the user's certificate, kept by CertificateLoader. */
    public ServerSocket createOwnCertificateServerSocket(int port) throws Exception {
        // Reads the password CertificateLoader saved with the file, or an empty one when none is
        // saved.
        char[] password = getSharedPreferences("miroir_settings", MODE_PRIVATE).getString("https_cert_pass", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(getNoBackupFilesDir(), "https_cert.p12"))) { ks.load(in, password); }
        return tlsServerSocket(ks, password, port);
    }

    static ServerSocket tlsServerSocket(KeyStore ks, char[] password, int port) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Key managers come from the given store. Trust managers and the random source are null,
        // which leaves them to the platform defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        return tls.getServerSocketFactory().createServerSocket(port);
    }
}
