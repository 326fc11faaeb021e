/*
 * Drives MainActivity under Robolectric as a user would, through clicks, spinner selections,
 * editor actions, dialogs and activity results, and checks the fields, saved preferences, toasts
 * and outgoing intents. The static helpers waitFor, dialog, press, start, p12 and
 * importCertificate are also imported by the service tests, so changes to them affect both files.
 * Work that finishes on another thread is awaited with waitFor. Dialog steps are idled on the main
 * looper.
 */
package com.miroir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.capture.AuthMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Waits with the phone's clock going at the real pace, as the service's delayed frames need. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop makes at most 500 rounds of 20 ms on both the shadow clock and the wall clock,
        // so the total wait is about ten seconds. The assert below fails the test if the condition
        // is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20); }
        assertTrue(done.getAsBoolean());
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /**
     * The click's handlers run only when the main looper is idled, so the effects can be asserted
     * right after this call.
     */
    static void press(AlertDialog d, int button) { d.getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Start as the user does: the consent answered, and the service intent that the app sent. */
    static Intent start(MainActivity a, int result) {
        // The click makes the activity ask for screen-capture consent. That request is answered
        // with the given code. A RESULT_OK answer carries an empty data Intent, and any other
        // answer carries null.
        a.startButton.performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, result, result == Activity.RESULT_OK ? new Intent() : null);
        // The returned Intent is the one the app sent to start the service after the consent was
        // handled. AppRun and the service tests build MiroirService from it.
        return shadowOf(a.getApplication()).getNextStartedService();
    }

    @Test public void settingsAreAppliedSavedAndRestored() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences p = a.getSharedPreferences("miroir_settings", Context.MODE_PRIVATE);
        // Setting progress 4 must both show "10%" and set the service's shared quality at once,
        // with no start needed.
        a.qualitySeekBar.setProgress(4);
        assertEquals("10%", a.qualityLabel.getText().toString());
        assertEquals(10, MiroirService.quality.get());
        int[] ids = {R.id.sample_rate, R.id.channels, R.id.encoding, R.id.resolution, R.id.auth};
        // Every spinner is set to its last item. The next asserts show that the last items are
        // 16000 Hz, one channel, encoding 4, a width of 854 and BASIC auth.
        for (int id : ids) { Spinner s = a.findViewById(id); s.getOnItemSelectedListener().onItemSelected(s, null, s.getCount() - 1, 0); }
        assertEquals(16000, a.audioSampleRate); assertEquals(1, a.audioChannels); assertEquals(4, a.audioEncoding);
        assertEquals(854, a.maxWidth); assertEquals(AuthMode.BASIC, a.authMode);
        assertEquals(16000, MiroirService.audioSampleRate.get());
        Spinner auth = a.findViewById(R.id.auth);
        // Auth position 1 is PIN mode. Choosing it puts the pin into the address's query string
        // and saves it.
        auth.getOnItemSelectedListener().onItemSelected(auth, null, 1, 0);
        assertTrue(a.addressView.getText().toString().endsWith("/stream?pin=" + a.pin));
        assertEquals(a.pin, p.getString("pin", null));
        EditText user = a.findViewById(R.id.basic_user);
        // The user name is saved only when the field loses focus, so the focus change is fired by
        // hand.
        user.setText("bob"); user.getOnFocusChangeListener().onFocusChange(user, false);
        assertEquals("bob", p.getString("basic_user", null));
        a.inputField.setText("9090"); a.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 70000 is above the largest TCP port, 65535, so it is rejected and the field goes back to
        // the last accepted value, 9090.
        a.inputField.setText("70000"); a.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("9090", a.inputField.getText().toString());
        a.findViewById(R.id.https).performClick();
        // With HTTPS on, the address must use the https scheme and the port 9090 accepted above.
        assertTrue(a.addressView.getText().toString().startsWith("https://") && a.addressView.getText().toString().contains(":9090/"));
        a.addressView.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The address is first set to "x", so the check below can only pass if the menu action
        // replaced it with the first menu item's title.
        a.selectAddress("x");
        menu.getMenu().performIdentifierAction(0, 0);
        assertTrue(a.addressView.getText().toString().contains("//" + menu.getMenu().getItem(0).getTitle() + ":"));

        // A second activity in the same application reads the same preferences, so every value set
        // above must come back. The auth mode is PIN, the last one chosen, not BASIC.
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        assertEquals(10, b.qualitySeekBar.getProgress());
        assertEquals(9090, b.port); assertEquals(16000, b.audioSampleRate); assertEquals(1, b.audioChannels); assertEquals(4, b.audioEncoding);
        assertEquals(480, b.maxHeight); assertEquals(AuthMode.PIN, b.authMode); assertEquals(a.pin, b.pin);
        assertEquals("bob", b.basicUser); assertTrue(b.httpsEnabled);
        // Position 3 is the resolution choice that was restored with a maximum height of 480.
        assertEquals(3, ((Spinner) b.findViewById(R.id.resolution)).getSelectedItemPosition());
    }

    @Test public void startAsksForSoundAndConsentThenStartsTheServiceWithEverySetting() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.audio).performClick();
        a.startButton.performClick();
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 3 is answered as denied. The start must still go on without audio, which
        // the toast says, and the consent request must follow.
        a.onRequestPermissionsResult(3, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Audio permission denied, streaming without audio", ShadowToast.getTextOfLatestToast());
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Cancelling the consent must leave the activity not streaming.
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Screen capture permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(a.streaming);
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // After RECORD_AUDIO is granted, a second start goes straight to consent. The extras
        // checked below are the defaults, apart from the audio switch turned on above.
        Intent service = start(a, Activity.RESULT_OK);
        assertEquals("ACTION_START", service.getAction());
        assertEquals(8080, service.getIntExtra("EXTRA_PORT", 0));
        assertTrue(service.getBooleanExtra("EXTRA_AUDIO", false));
        assertEquals(48000, service.getIntExtra("EXTRA_AUDIO_SR", 0));
        assertEquals("NONE", service.getStringExtra("EXTRA_AUTH_MODE"));
        assertTrue(a.streaming);
        assertEquals("Stop", a.startButton.getText().toString());
    }

    /**
     * Builds a PKCS12 file in memory that holds one EC key and a self-signed certificate, with the
     * same password for the store and the key entry.
     */
    static byte[] p12(String password) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=Test Phone");
        // Subject and issuer are the same name, CN=Test Phone. The serial is 1. The certificate is
        // valid from now for 86400000 ms, which is 24 hours.
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null);
        ks.setKeyEntry("k", kp.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** Imports the file through the screen's picker and password dialog. */
    static void importCertificate(MainActivity a, byte[] p12, String password) throws Exception {
        File f = new File(a.getCacheDir(), "picked.p12");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(p12); }
        a.findViewById(R.id.import_cert).performClick();
        // The picker is answered with a file URI to the written copy. The activity then shows a
        // password dialog.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        AlertDialog d = dialog();
        ((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void certificateIsImportedWithItsPasswordAndRemoved() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        byte[] p12 = p12("secret");
        // A wrong password must end with an error dialog and no certificate stored.
        importCertificate(a, p12, "wrong");
        AlertDialog passwordDialog = dialog();
        // The import fails off the main thread, so the test waits until a new dialog has replaced
        // the password dialog.
        waitFor(() -> dialog() != passwordDialog);
        assertEquals("Couldn't import certificate", shadowOf(dialog()).getTitle().toString());
        assertFalse(a.removeCertButton.isEnabled());
        importCertificate(a, p12, "secret");
        // The correct password is checked off the main thread too, so the test waits for the
        // toast, which names the certificate's subject.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Certificate imported: CN=Test Phone", ShadowToast.getTextOfLatestToast());
        assertTrue(a.removeCertButton.isEnabled());
        // The password is kept in the settings preferences so the service can open the stored file
        // later.
        assertEquals("secret", a.getSharedPreferences("miroir_settings", Context.MODE_PRIVATE).getString("https_cert_pass", null));
        a.removeCertButton.performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the removal must delete the stored https_cert.p12 from the no-backup
        // directory and disable the button again.
        assertFalse(new File(a.getNoBackupFilesDir(), "https_cert.p12").exists());
        assertFalse(a.removeCertButton.isEnabled());
    }

    @Test public void qrCodeIsSharedThroughTheFileProvider() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.qr).performClick();
        // The positive button of the QR dialog shares the image. The activity starts a chooser
        // that wraps the share intent.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The stream URI is read from the wrapped intent, not from the chooser itself.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.miroir.fileprovider", uri.getAuthority());
        // The PNG written to the cache directory must be non-empty, because the shared URI points
        // at it through the file provider.
        assertTrue(new File(a.getCacheDir(), "miroir_qr.png").length() > 0);
    }
}
