/*
 * Registers a JCA provider named AndroidKeyStore. Its KeyStore and its AES KeyGenerator share one
 * static in-memory map from alias to secret key, so a key generated under an alias can be read
 * back through the KeyStore. install() removes any provider of that name and clears the map before
 * adding a new one.
 */
package com.pelnevex.atmsexpressscanner.testing;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test-only stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks.
 * Holds AES keys in memory: a KeyStore ("AndroidKeyStore") and a KeyGenerator ("AES") that
 * takes android.security.keystore.KeyGenParameterSpec. Enough for
 * MasterKey.Builder(ctx, alias).setKeyGenParameterSpec(spec).build() and
 * EncryptedSharedPreferences.create(...) (security-crypto 1.1.0-alpha06, tink-android 1.8.0).
 *
 * The spec is read by reflection so that this class never links against a sandbox's
 * android.* classes (java.security.Security is JVM-global, Robolectric sandboxes are not).
 */
public final class FakeAndroidKeyStore extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public FakeAndroidKeyStore() {
    super(NAME, "1.0", "In-memory AndroidKeyStore stand-in for Robolectric tests");
    put("KeyStore." + NAME, Spi.class.getName());
    put("KeyGenerator.AES", AesKeyGenerator.class.getName());
  }

  /** Registers a fresh, empty keystore (replacing any earlier one). Call before Application.onCreate. */
  public static synchronized void install() {
    Security.removeProvider(NAME);
    KEYS.clear();
    Security.addProvider(new FakeAndroidKeyStore());
  }

  public static final class Spi extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Android's keystore reports when the entry was made; this returns the current time on every
     * call.
     */
    @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are supported");
      KEYS.put(alias, (SecretKey) key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("not supported");
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("not supported");
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  public static final class AesKeyGenerator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom r) {
      throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
    }
    @Override protected void engineInit(int keysize, SecureRandom r) {
      throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
    }
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r)
        throws InvalidAlgorithmParameterException {
      if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
        throw new InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got " + spec);
      }
      try {
        Method getAlias = spec.getClass().getMethod("getKeystoreAlias");
        Method getKeySize = spec.getClass().getMethod("getKeySize");
        alias = (String) getAlias.invoke(spec);
        int size = (Integer) getKeySize.invoke(spec);
        bits = size > 0 ? size : 256;
      } catch (ReflectiveOperationException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
      if (bits != 128 && bits != 192 && bits != 256) {
        throw new InvalidAlgorithmParameterException("bad AES key size " + bits);
      }
      if (r != null) random = r;
    }
    @Override protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
      byte[] bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      // Android's keystore keys do not expose their raw bytes, but this SecretKeySpec returns them
      // from getEncoded().
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }
}
