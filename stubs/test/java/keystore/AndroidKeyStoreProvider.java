/* Stand-in for Android's AndroidKeyStore: one in-memory store; EC/RSA key pairs with self-signed certificates per KeyGenParameterSpec. */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.function.Supplier;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class AndroidKeyStoreProvider extends Provider {
  static final KeyStoreSpi STORE = new PKCS12KeyStoreSpi.BCPKCS12KeyStore(); // in memory; load(null) keeps entries

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1", "");
    add("KeyStore", "AndroidKeyStore", () -> STORE);
    add("KeyPairGenerator", "EC", () -> new Gen("EC"));
    add("KeyPairGenerator", "RSA", () -> new Gen("RSA"));
  }

  void add(String type, String alg, Supplier<Object> f) {
    putService(new Service(this, type, alg, "", null, null) { public Object newInstance(Object p) { return f.get(); } });
  }

  /** Replaces an earlier sandbox's "AndroidKeyStore" provider. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  static class Gen extends KeyPairGeneratorSpi {
    final String alg;
    KeyGenParameterSpec s;

    Gen(String a) { alg = a; }
    public void initialize(int k, SecureRandom r) {}
    public void initialize(AlgorithmParameterSpec p, SecureRandom r) { s = (KeyGenParameterSpec) p; }

    public KeyPair generateKeyPair() {
      try {
        boolean ec = alg.equals("EC");
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        // The key size is fixed here, and the spec's size is ignored, unlike AndroidKeyStore.
        g.initialize(ec ? 256 : 2048);
        KeyPair k = g.generateKeyPair();
        Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(s.getCertificateSubject(),
            s.getCertificateSerialNumber(), s.getCertificateNotBefore(), s.getCertificateNotAfter(), s.getCertificateSubject(), k.getPublic())
            .build(new JcaContentSignerBuilder(ec ? "SHA256withECDSA" : "SHA256withRSA").build(k.getPrivate())));
        // The key is stored in software with no password or purpose limits, so the private key
        // stays exportable, unlike AndroidKeyStore keys.
        STORE.engineSetKeyEntry(s.getKeystoreAlias(), k.getPrivate(), null, new Certificate[] {c});
        return k;
      } catch (Exception e) {
        throw new ProviderException(e);
      }
    }
  }
}
