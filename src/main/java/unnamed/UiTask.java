/*
 * Runs on the UI thread to show either the new-version dialog or a long toast. The two
 * constructors put different types into extra and source, and mode records which arrangement run
 * must cast back.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/** Shows the update dialog (mode 0) or a toast message (mode 1) on the UI thread. */
public final class UiTask implements Runnable {
  public final int mode;
  public final Object extra;
  public final Object source;

  public UiTask(UpdateChecker checker, UpdateInfo info) {
    this.mode = 0;
    this.source = checker;
    this.extra = info;
  }

  public UiTask(Activity activity, String message) {
    this.mode = 1;
    this.extra = activity;
    this.source = message;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        UpdateChecker checker = (UpdateChecker) source;
        UpdateInfo info = (UpdateInfo) extra;
        Activity activity = checker.activity;
        // For version "2.1" with notes " Fixes ", the text becomes "Доступна новая версия 2.1."
        // followed by a blank line and "Fixes". Null or blank notes are left out.
        String message =
            "Доступна новая версия " + info.versionName + ".";
        if (info.notes != null && info.notes.trim().length() > 0) {
          message += "\n\n" + info.notes.trim();
        }
        new AlertDialog.Builder(activity)
            .setTitle("Обновление приложения")
            .setMessage(message)
            .setPositiveButton("Обновить", new UpdateClickListener(activity, info))
            .setNegativeButton("Позже", null)
            .show();
        break;

      default:
        Toast.makeText((Activity) extra, (String) source, Toast.LENGTH_LONG).show();
        break;
    }
  }
}
