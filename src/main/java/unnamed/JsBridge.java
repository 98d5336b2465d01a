/*
 * Exposes an update check and version lookups to page JavaScript.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.victoria.app.MainActivity;

public final class JsBridge {
  public final MainActivity activity;
  public JsBridge(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public void checkUpdates() {
    activity.runOnUiThread(new DelayedTask(this, 1));
  }

  @JavascriptInterface
  public long versionCode() {
    return activity.getVersionCode();
  }

  @JavascriptInterface
  public String versionName() {
    // Returns an empty string instead of null or an exception, so the page always receives a
    // string.
    try {
      PackageInfo info =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      return info.versionName == null ? "" : info.versionName;
    } catch (PackageManager.NameNotFoundException exception) {
      return "";
    }
  }
}
