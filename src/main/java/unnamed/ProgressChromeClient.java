/*
 * Mirrors WebView load progress, from 0 to 100, in the activity's progress bar, showing the bar
 * below 100 and hiding it at 100.
 */
package unnamed;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.victoria.app.MainActivity;

public final class ProgressChromeClient extends WebChromeClient {
  public final MainActivity activity;
  public ProgressChromeClient(MainActivity activity) { this.activity = activity; }
  @Override
  public void onProgressChanged(WebView view, int progress) {
    activity.progressBar.setProgress(progress);
    activity.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
  }
}
