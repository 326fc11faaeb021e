/*
 * The main screen: starts and stops the stream, and sets the port, quality, size, sound, sign-in
 * and certificate that the service streams with. Each setting is kept in miroir_settings.
 */
package com.miroir;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import app.capture.*;
import result.ResultCallback;
import result.ResultData;

/**
 * Holds every setting as a public field, loaded from miroir_settings in onCreate and written back
 * as each control changes. The shown listeners are built with mode numbers that tell one shared
 * listener class which setting it handles.
 */
public class MainActivity extends Activity {
    /** Maximum width and height to choose from; the first means no limit. */
    public static int[][] resolutions = {{0, 0}, {1920, 1080}, {1280, 720}, {854, 480}};
    /**
     * Source of the random PIN made in onAuthSettingsChanged.
     */
    public static SecureRandom secureRandom = new SecureRandom();
    /**
     * restartPending is read in onResume, and restartStreaming clears it before asking for
     * anything.
     */
    public boolean streaming, autoRestart, inForeground, restartPending, audioEnabled, httpsEnabled, keepAwake;
    public int audioSampleRate, audioChannels, audioEncoding, port, fps, maxWidth, maxHeight;
    public String basicUser, basicPass, pin, address;
    public AuthMode authMode;
    public Settings settings;
    public EditText inputField;
    public TextView qualityLabel, status, addressView, certState;
    public SeekBar qualitySeekBar;
    public Button startButton, removeCertButton;
    public Launcher captureLauncher, certLauncher;
    /**
     * Receives the audio permission answer from onRequestPermissionsResult, which has no
     * request-code check.
     */
    final ResultCallback audioPermission = new ResultDispatchCallback(this, 2);
    /**
     * Registered in onCreate for com.miroir.ACTION_STOPPED and unregistered in onDestroy.
     */
    final ActionReceiver stopReceiver = new ActionReceiver(0, this);

    /** Saves each value into the miroir_settings preferences as it is set. */
    public static final class Settings {
        /**
         * apply() writes in the background, so each put returns at once.
         */
        final SharedPreferences prefs;
        Settings(SharedPreferences prefs) { this.prefs = prefs; }
        public void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
        public void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    }

    /** Starts an activity whose result goes to the callback. */
    public final class Launcher {
        /**
         * Request code that onActivityResult compares against to route a result to this launcher's
         * callback.
         */
        final int request;
        final ResultCallback callback;
        Launcher(int request, ResultCallback callback) { this.request = request; this.callback = callback; }
        public void launch(Intent intent) { startActivityForResult(intent, request); }
    }

    /**
     * Fields are loaded from preferences before any view is wired, because the controls are
     * initialised from those fields.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        SharedPreferences p = getSharedPreferences("miroir_settings", MODE_PRIVATE);
        settings = new Settings(p);
        port = p.getInt("port", 8080); fps = p.getInt("fps", 30);
        maxWidth = p.getInt("max_width", 0); maxHeight = p.getInt("max_height", 0);
        audioSampleRate = p.getInt("audio_sample_rate", 48000); audioChannels = p.getInt("audio_channels", 2); audioEncoding = p.getInt("audio_encoding", AudioFormat.ENCODING_PCM_16BIT);
        basicUser = p.getString("basic_user", ""); basicPass = p.getString("basic_pass", ""); pin = p.getString("pin", null);
        // The mode is stored as the enum constant's name, for example "PIN".
        authMode = AuthMode.valueOf(p.getString("auth_mode", "NONE"));
        // Request codes 1 and 2 keep the capture consent and the certificate picker apart in
        // onActivityResult.
        captureLauncher = new Launcher(1, new ResultDispatchCallback(this, 0));
        certLauncher = new Launcher(2, new ResultDispatchCallback(this, 1));
        status = findViewById(R.id.status); addressView = findViewById(R.id.address); certState = findViewById(R.id.cert_state);
        startButton = findViewById(R.id.start); removeCertButton = findViewById(R.id.remove_cert);
        // When not streaming, a tap starts at once. While streaming, it first asks for
        // confirmation in a dialog.
        startButton.setOnClickListener(v -> { if (!streaming) restartStreaming(); else new AlertDialog.Builder(this).setMessage("Stop streaming?").setPositiveButton("Stop", new StopOrResetClickListener(this, 0)).setNegativeButton("Cancel", null).show(); });
        inputField = findViewById(R.id.port); inputField.setText(String.valueOf(port)); inputField.setOnEditorActionListener(new EditorDoneListener(this));
        qualityLabel = findViewById(R.id.quality_label); qualitySeekBar = findViewById(R.id.quality);
        // The listener is attached before setProgress, so restoring a stored value that differs
        // from the bar's current one also passes through it.
        qualitySeekBar.setOnSeekBarChangeListener(new QualitySeekBarListener(this));
        // The label never shows below 10%, so a stored progress of 5 reads "10%".
        qualitySeekBar.setProgress(p.getInt("quality", 70)); qualityLabel.setText(Math.max(10, qualitySeekBar.getProgress()) + "%");
        int resolution = 0;
        // Picks the row matching the stored size, for example 1280x720 gives position 2. A size
        // not in the table leaves position 0, which is no limit.
        for (int i = 0; i < resolutions.length; i++) if (resolutions[i][0] == maxWidth && resolutions[i][1] == maxHeight) resolution = i;
        spinner(R.id.resolution, R.array.resolution_labels, resolution, new SettingsSelectionListener(0, this));
        // The spinner position is the enum ordinal, so the label array must list NONE, PIN and
        // BASIC in that order.
        spinner(R.id.auth, R.array.auth_labels, authMode.ordinal(), new SettingsSelectionListener(1, this));
        audioSpinner(R.id.sample_rate, R.array.sample_rate_labels, R.array.sample_rates, audioSampleRate, 0);
        audioSpinner(R.id.channels, R.array.channel_labels, R.array.channels, audioChannels, 1);
        audioSpinner(R.id.encoding, R.array.encoding_labels, R.array.encodings, audioEncoding, 2);
        // Each toggle reads its stored boolean, defaulting to off, and returns it to seed the
        // matching field.
        audioEnabled = toggle(R.id.audio, "audio", v -> audioEnabled = v);
        httpsEnabled = toggle(R.id.https, "https", v -> httpsEnabled = v);
        keepAwake = toggle(R.id.keep_awake, "keep_awake", v -> keepAwake = v);
        autoRestart = toggle(R.id.auto_restart, "auto_restart", v -> autoRestart = v);
        EditText user = findViewById(R.id.basic_user), pass = findViewById(R.id.basic_pass);
        user.setText(basicUser); user.setOnFocusChangeListener(new BasicAuthFocusListener(this, user, 0));
        pass.setText(basicPass); pass.setOnFocusChangeListener(new BasicAuthFocusListener(this, pass, 1));
        findViewById(R.id.qr).setOnClickListener(v -> showQrCode());
        addressView.setOnClickListener(v -> {
            ArrayList<String> ips = addresses();
            PopupMenu menu = new PopupMenu(this, v);
            for (int i = 0; i < ips.size(); i++) menu.getMenu().add(0, i, i, ips.get(i));
            menu.setOnMenuItemClickListener(new PopupItemClickListener(this, ips));
            menu.show();
        });
        findViewById(R.id.import_cert).setOnClickListener(v -> certLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/x-pkcs12")));
        removeCertButton.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("Remove your certificate?").setPositiveButton("Remove", new StopOrResetClickListener(this, 1)).setNegativeButton("Cancel", null).show());
        ArrayList<String> ips = addresses();
        address = ips.isEmpty() ? "127.0.0.1" : ips.get(0);
        // Not exported, so only broadcasts sent within this app reach the receiver; the service
        // addresses its stop broadcast to this package.
        registerReceiver(stopReceiver, new IntentFilter("com.miroir.ACTION_STOPPED"), RECEIVER_NOT_EXPORTED);
        // While this holder is set, Logger errors open a dialog on this screen.
        Logger.screen = new ActivityHolder(this);
        refreshCertificateState();
        // Runs after the views exist: it may make and save a PIN and then writes the URL into
        // addressView.
        onAuthSettingsChanged();
        showStreamingStopped();
    }

    @Override protected void onDestroy() {
        unregisterReceiver(stopReceiver);
        // Clears the holder only if it still points here, because a newer instance of this screen
        // may already have put itself in.
        if (Logger.screen != null && Logger.screen.activity == this) Logger.screen = null;
        super.onDestroy();
    }

    /**
     * A restart that was requested while the screen was away runs once it is back in front.
     */
    @Override protected void onResume() { super.onResume(); inForeground = true; if (restartPending) restartStreaming(); }

    @Override protected void onPause() { inForeground = false; super.onPause(); }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        // The capture consent result goes on wrapped with its code. The certificate pick passes
        // the chosen Uri, or null when cancelled or empty.
        if (request == captureLauncher.request) captureLauncher.callback.dispatchResult(new ResultData(code, data));
        else if (request == certLauncher.request) certLauncher.callback.dispatchResult(code == RESULT_OK && data != null ? data.getData() : null);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // The only permission request made here is the audio one, so every answer goes to
        // audioPermission. Empty results, as on a cancelled prompt, count as denied.
        audioPermission.dispatchResult(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void spinner(int id, int labels, int position, android.widget.AdapterView.OnItemSelectedListener listener) {
        Spinner s = findViewById(id);
        s.setAdapter(ArrayAdapter.createFromResource(this, labels, android.R.layout.simple_spinner_dropdown_item));
        // The stored position is set before the listener is attached.
        s.setSelection(position);
        s.setOnItemSelectedListener(listener);
    }

    private void audioSpinner(int id, int labels, int valuesId, int value, int mode) {
        // Looks up the stored value in the resource's int array. If it is absent, position 0 is
        // kept; if it appears twice, the last match wins.
        int[] values = getResources().getIntArray(valuesId);
        int position = 0;
        for (int i = 0; i < values.length; i++) if (values[i] == value) position = i;
        spinner(id, labels, position, new AudioSelectionListener(this, values, mode));
    }

    private boolean toggle(int id, String key, Consumer<Boolean> field) {
        CompoundButton b = findViewById(id);
        b.setChecked(settings.prefs.getBoolean(key, false));
        // Each change updates the field, saves it, and refreshes the URL, since the HTTPS toggle
        // changes its scheme.
        b.setOnCheckedChangeListener((v, on) -> { field.accept(on); settings.prefs.edit().putBoolean(key, on).apply(); showAddress(); });
        return b.isChecked();
    }

    /** Start: the audio permission first when sound is on, then the screen-capture consent. */
    public void restartStreaming() {
        restartPending = false;
        // With sound on and no permission yet, only request code 3 is sent; the answer comes back
        // through audioPermission. Otherwise the system capture consent opens and its result
        // returns under request code 1.
        if (audioEnabled && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
        else captureLauncher.launch(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent());
    }

    /**
     * The service reacts to ACTION_STOP by marking the stop as the user's and shutting down.
     */
    public void stopStreaming() { startService(new Intent(this, MiroirService.class).setAction("ACTION_STOP")); }

    public void showStreamingStarted() { startButton.setText("Stop"); status.setText("Streaming"); }

    public void showStreamingStopped() { startButton.setText("Start"); status.setText("Stopped"); }

    public void onAuthSettingsChanged() {
        // A PIN is made once, on the first switch to PIN mode, as six zero-padded digits (4821
        // becomes "004821"), and saved so it stays the same across launches.
        if (authMode == AuthMode.PIN && pin == null) { pin = String.format("%06d", secureRandom.nextInt(1000000)); settings.putString("pin", pin); }
        // While streaming, the new values go straight into the service's static fields, which its
        // request checks read.
        if (streaming) { MiroirService.authMode = authMode; MiroirService.pin = pin; MiroirService.basicUser = basicUser; MiroirService.basicPass = basicPass; }
        showAddress();
    }

    public void refreshCertificateState() {
        // The screen's own certificate is used whenever the file CertificateLoader writes exists.
        boolean own = new File(getNoBackupFilesDir(), "https_cert.p12").isFile();
        certState.setText(own ? "HTTPS uses your certificate" : "HTTPS uses a self-signed certificate");
        removeCertButton.setEnabled(own);
    }

    /** Takes a port of 1 to 65535 from the input field; anything else shows the old port again. */
    public void applyInput() {
        try {
            int p = Integer.parseInt(inputField.getText().toString().trim());
            // Out-of-range numbers such as 0 or 70000 are ignored without a message.
            if (p >= 1 && p <= 65535) { port = p; settings.putInt("port", p); }
        } catch (NumberFormatException ignored) {
        }
        // The field is always rewritten, so rejected or unparsable text is replaced by the port in
        // use.
        inputField.setText(String.valueOf(port));
        showAddress();
    }

    public void selectAddress(String ip) { address = ip; showAddress(); }

    public String url() { return (httpsEnabled ? "https://" : "http://") + address + ":" + port + "/stream" + (authMode == AuthMode.PIN ? "?pin=" + pin : ""); }

    void showAddress() { addressView.setText(url()); }

    static ArrayList<String> addresses() {
        ArrayList<String> ips = new ArrayList<>();
        try {
            // Any failure, including a null interface list, is caught and returns what was
            // gathered, possibly an empty list.
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(n.getInetAddresses())) if (a instanceof Inet4Address && !a.isLoopbackAddress()) ips.add(a.getHostAddress());
        } catch (Exception ignored) {
        }
        return ips;
    }

    void showQrCode() {
        try {
            // The whole URL, PIN included, is encoded into a 400x400 module matrix.
            BitMatrix m = new QRCodeWriter().encode(url(), BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[400 * 400];
            // Fills the pixels row by row: index i is x = i % 400 and y = i / 400, so 401 is
            // (1,1). Set modules are opaque black and the rest opaque white.
            for (int i = 0; i < pixels.length; i++) pixels[i] = m.get(i % 400, i / 400) ? 0xFF000000 : 0xFFFFFFFF;
            Bitmap qr = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
            ImageView view = new ImageView(this);
            view.setImageBitmap(qr);
            new AlertDialog.Builder(this).setTitle(url()).setView(view).setPositiveButton("Share", new ShareOrCopyClickListener(this, qr, 0)).setNegativeButton("Close", null).show();
        } catch (Exception e) {
            // Any failure in encoding or drawing ends in this toast instead of a dialog.
            android.widget.Toast.makeText(this, "Couldn't make the QR code", android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
