/*
 * Imports the user's PKCS#12 certificate: it must open with the password and hold a key. The file
 * is kept as https_cert.p12 in the no-backup folder and its password under https_cert_pass in
 * miroir_settings, where the service and the Remove button look.
 */
package cert;

import android.content.Context;

import com.miroir.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import support.CertificateInfo;

public final class CertificateLoader {
    public static CertificateInfo load(MainActivity activity, InputStream in, String password) throws Exception {
        byte[] bytes = in.readAllBytes();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(bytes), password.toCharArray());
        for (String alias : Collections.list(ks.aliases())) {
            if (!ks.isKeyEntry(alias)) continue;
            try (FileOutputStream out = new FileOutputStream(new File(activity.getNoBackupFilesDir(), "https_cert.p12"))) { out.write(bytes); }
            activity.getSharedPreferences("miroir_settings", Context.MODE_PRIVATE).edit().putString("https_cert_pass", password).apply();
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            return new CertificateInfo(cert != null ? cert.getSubjectX500Principal().getName() : alias);
        }
        throw new Exception("The file holds no private key");
    }
}
