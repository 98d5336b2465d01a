package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Registered for DownloadManager.ACTION_DOWNLOAD_COMPLETE: tells the user that a download ended. */
public final class DownloadCompleteReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Toast.makeText(context, "Загрузка завершена", Toast.LENGTH_LONG).show();
  }
}
