package unnamed;

import android.webkit.WebView;

import com.victoria.app.MainActivity;

/** Starts WebView Safe Browsing without a completion callback. */
public abstract class SafeBrowsingStarter {
  /**
   * With a null callback, the result of initialization is never reported back.
   */
  public static void startSafeBrowsing(MainActivity activity) {
    WebView.startSafeBrowsing(activity, null);
  }
}
