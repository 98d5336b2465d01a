/*
 * Connects WebView page events to MainActivity. Finishing a page hides the progress bar. On the
 * first load only, it also posts a delayed update check and the start of notification polling to
 * the activity's handler. Main-frame load errors and SSL errors show toasts, and each URL
 * navigation decision is passed to activity.shouldOverrideUrl.
 */
package unnamed;

import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.victoria.app.MainActivity;

public final class AppWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public AppWebViewClient(MainActivity activity) { this.activity = activity; }

  @Override
  public void onPageFinished(WebView view, String url) {
    activity.progressBar.setVisibility(View.GONE);
    // The flag is set before posting, so later page loads see it and do not schedule a second
    // update check. The check runs 2500 ms after the first load.
    if (!activity.updateCheckPosted) {
      activity.updateCheckPosted = true;
      activity.handler.postDelayed(
          new NotificationPoller(activity, NotificationPoller.MODE_UPDATE_CHECK),
          2500);
    }
    if (!activity.notificationPollingStarted) {
      activity.notificationPollingStarted = true;
      // Notification polling starts once, after the first page load.
      activity.handler.postDelayed(
          new NotificationPoller(activity, NotificationPoller.MODE_POLL_NOTIFICATIONS),
          6000);
    }
  }
  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // Failures of subresources such as images or scripts are ignored; only a failing top-level
    // page shows the toast.
    if (request != null && request.isForMainFrame())
      Toast.makeText(activity, "Не удалось открыть сайт", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Cancelling aborts the load instead of proceeding past the certificate error.
    handler.cancel();
    Toast.makeText(activity, "Ошибка SSL сертификата", Toast.LENGTH_LONG).show();
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return activity.shouldOverrideUrl(view, request.getUrl());
  }

  /**
   * Older WebView versions call this String overload. Parsing the string to a Uri lets both
   * overloads share the same activity check.
   */
  @Override
  @SuppressWarnings("deprecation")
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    return activity.shouldOverrideUrl(view, Uri.parse(url));
  }
}
