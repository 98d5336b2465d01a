/*
 * Wraps platform calls that exist only on newer API levels, so callers must check Build.VERSION
 * before calling them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** API-level specific receiver registration and WebView security settings. */
public abstract class WebSecurity {
  public static void registerNotExportedReceiver(
      Activity activity, DownloadCompleteReceiver receiver, IntentFilter filter) {
    // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void enableSafeBrowsing(WebSettings settings) {
    settings.setSafeBrowsingEnabled(true);
  }

  public static void setRendererPriority(WebView webView) {
    // With waivedWhenNotVisible set to true, the important priority is dropped while the WebView
    // is not visible.
    webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
  }
}
