package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

/**
 * All UI output goes through runOnUiThread via UiTask.
 */
public final class UpdateChecker implements Runnable {
  public final Activity activity;
  public final SecureStore prefsSupplier;
  public final boolean force;

  public UpdateChecker(Activity activity, SecureStore prefsSupplier, boolean force) {
    this.activity = activity;
    this.prefsSupplier = prefsSupplier;
    this.force = force;
  }

  @Override
  public void run() {
    final boolean showFeedback = this.force;
    final Activity activity = this.activity;
    try {
      // The timestamp is saved once fetching returns, even if info is null. An exception skips it.
      UpdateInfo info = UpdateManager.fetchLatestVersionInfo(activity);
      SecureStore prefs = this.prefsSupplier;
      if (prefs != null) {
        try {
          prefs.writeLastCheckTime(String.valueOf(System.currentTimeMillis()));
        } catch (Exception ignored) {
          // A failed timestamp write is only logged, so the check still goes on.
          Log.w("AuroraUpdate", "Unable to save update check timestamp", ignored);
        }
      }

      String message = null;
      if (info == null) {
        // Only forced checks report an unavailable server.
        if (showFeedback) {
          message = "Сервер обновлений сейчас недоступен.";
          activity.runOnUiThread(new UiTask(activity, message));
        }
        return;
      }

      long currentVersion = info.versionCode;
      PackageInfo installed =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // getLongVersionCode exists from Android 9; older versions read the int versionCode.
      long installedVersion =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? installed.getLongVersionCode()
              : installed.versionCode;

      // Equal codes count as current. Only a strictly higher server code shows the dialog, and it
      // shows even when the check is not forced.
      if (currentVersion <= installedVersion) {
        if (showFeedback) {
          message = "Установлена актуальная версия";
          activity.runOnUiThread(new UiTask(activity, message));
        }
        return;
      }
      activity.runOnUiThread(new UiTask(this, info));
    } catch (Exception exception) {
      Log.w("AuroraUpdate", "Update check failed", exception);
      if (showFeedback) {
        String detail = exception.getMessage();
        // A blank message is replaced by the class name, for example "IOException".
        if (detail == null || detail.trim().length() == 0) {
          detail = exception.getClass().getSimpleName();
        }
        String message = "Не удалось проверить обновление: " + detail;
        activity.runOnUiThread(new UiTask(activity, message));
      }
    }
  }
}
