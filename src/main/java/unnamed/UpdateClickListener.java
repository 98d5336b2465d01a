package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** «Обновить» in the update dialog: opens the new APK's link outside the app. */
public final class UpdateClickListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  public final UpdateInfo info;

  public UpdateClickListener(Activity activity, UpdateInfo info) {
    this.activity = activity;
    this.info = info;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)));
  }
}
