/*
 * Keeps the last update-check time in private SharedPreferences, encrypted with an AES key held in
 * the Android Keystore. getOrCreateKey loads the key or creates it on first use.
 * writeLastCheckTime encrypts with a random 12-byte IV and stores "IV:ciphertext" as two Base64
 * parts, and readLastCheckTime splits, decodes and decrypts that pair. Reads fall back to "0" on
 * any problem, while writes throw.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.victoria.app.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Application-private encrypted storage using an Android Keystore key and AES/GCM. */
public final class SecureStore {
  private static final String PREFS_NAME = "victoria_secure_preferences";
  private static final String KEY_ALIAS = "victoria_secure_preferences_aes";
  private static final String LAST_UPDATE_CHECK_KEY = "last_update_check_ms";
  /**
   * This is the GCM authentication tag length; encryption and decryption must use the same value.
   */
  private static final int GCM_TAG_BITS = 128;

  public final SharedPreferences prefs;

  public SecureStore(MainActivity activity) {
    this.prefs = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Keystore must be loaded before any lookup; AndroidKeyStore takes no input stream, so
    // null is passed.
    keyStore.load(null);
    // Reusing the existing key keeps values written in earlier launches decryptable.
    if (keyStore.containsAlias(KEY_ALIAS)) return (SecretKey) keyStore.getKey(KEY_ALIAS, null);

    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true);
    // The unlocked-device requirement is applied only on Android 9 (API 28) and later, where the
    // builder supports it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      KeystoreSpecs.requireUnlockedDevice(builder);
    }
    generator.init(builder.build());
    return generator.generateKey();
  }

  public String readLastCheckTime() {
    String encoded = prefs.getString(LAST_UPDATE_CHECK_KEY, null);
    // A missing or empty preference reads as "0".
    if (encoded == null || encoded.length() == 0) return "0";
    try {
      // Limit 2 splits at the first colon only, so "A:B:C" yields "A" and "B:C". The Base64
      // alphabet used here contains no colon.
      String[] parts = encoded.split(":", 2);
      if (parts.length != 2) return "0";
      byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
      byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The stored IV is reused for decryption. A changed ciphertext or tag fails GCM verification
      // in doFinal and falls to the catch.
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      // Values that cannot be decoded or decrypted fall back to "0".
      return "0";
    }
  }

  public void writeLastCheckTime(String value) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      byte[] newIv = new byte[12];
      // Each write draws a new random IV, because GCM must not reuse an IV with the same key.
      new SecureRandom().nextBytes(newIv);
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, newIv));
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      String payload =
          Base64.encodeToString(newIv, Base64.NO_WRAP)
              + ":"
              + Base64.encodeToString(encrypted, Base64.NO_WRAP);
      prefs.edit().putString(LAST_UPDATE_CHECK_KEY, payload).apply();
    } catch (Exception failure) {
      // Unlike reads, write failures reach the caller; UpdateChecker catches and logs them.
      throw new IllegalStateException("Unable to encrypt preference", failure);
    }
  }
}
