package unnamed;

import android.security.keystore.KeyGenParameterSpec;

/** Requires an unlocked device for key use; callers invoke this on Android 9+ only. */
public abstract class KeystoreSpecs {
  /**
   * Key use then fails while the device is locked; the setter exists from Android 9.
   */
  public static void requireUnlockedDevice(KeyGenParameterSpec.Builder builder) {
    builder.setUnlockedDeviceRequired(true);
  }
}
