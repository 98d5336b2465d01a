/*
 * Checks for updates in the background. It fetches the latest version info, records the check
 * time, and compares the server's version with the installed version code. The result goes to the
 * UI thread as a UiTask. When there is no server answer, the app is already current, or an error
 * occurs, a toast appears only if showFeedback is true; a newer version always opens the dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

public final class UpdateChecker implements Runnable {
  public final Activity activity;
  public final SecureStore store;
  public final boolean showFeedback;

  public UpdateChecker(Activity activity, SecureStore store, boolean showFeedback) {
    this.activity = activity;
    this.store = store;
    this.showFeedback = showFeedback;
  }

  @Override
  public void run() {
    try {
      UpdateInfo info = UpdateManager.fetchLatestVersionInfo(activity);
      // The timestamp is written before the result is examined, so an unreachable server still
      // counts as a check. A failed write is only logged.
      if (store != null) {
        try {
          store.writeLastCheckTime(String.valueOf(System.currentTimeMillis()));
        } catch (Exception failure) {
          Log.w("AuroraUpdate", "Unable to save update check timestamp", failure);
        }
      }

      if (info == null) {
        if (showFeedback) {
          activity.runOnUiThread(new UiTask(activity, "Сервер обновлений сейчас недоступен."));
        }
        return;
      }

      PackageInfo installed =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // API 28 added getLongVersionCode; older releases have only the int versionCode.
      long installedVersion =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? installed.getLongVersionCode()
              : installed.versionCode;

      // Equal codes count as current: server 12 against installed 12 gives the toast, while 13
      // against 12 shows the dialog.
      if (info.versionCode <= installedVersion) {
        if (showFeedback) {
          activity.runOnUiThread(new UiTask(activity, "Установлена актуальная версия"));
        }
        return;
      }
      activity.runOnUiThread(new UiTask(this, info));
    } catch (Exception exception) {
      Log.w("AuroraUpdate", "Update check failed", exception);
      if (showFeedback) {
        String detail = exception.getMessage();
        // A null or blank message falls back to the class name, for example "IOException".
        if (detail == null || detail.trim().length() == 0) {
          detail = exception.getClass().getSimpleName();
        }
        activity.runOnUiThread(new UiTask(activity, "Не удалось проверить обновление: " + detail));
      }
    }
  }
}
