/*
 * Handles WebView download requests. Links to the release APK, and any non-HTTPS URL or URL on a
 * host that is not allowed, go to openExternalLink. Other HTTPS downloads are queued with
 * DownloadManager as an XLSX report that carries the page's User-Agent and WebView cookies. The
 * file goes to the public Downloads folder first and, if that throws, to the app's own external
 * Downloads directory.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.victoria.app.MainActivity;

import java.util.Locale;

public final class DownloadHandler implements DownloadListener {
  private static final String XLSX_MIME_TYPE =
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

  public final MainActivity activity;
  public DownloadHandler(MainActivity activity) { this.activity = activity; }
  @Override
  public void onDownloadStart(
      String url,
      String userAgent,
      String contentDisposition,
      String mimeType,
      long contentLength) {
    // This is checked before the empty test; the null check keeps toLowerCase from throwing.
    if (url != null && url.toLowerCase(Locale.ROOT).contains("aurora-release.apk")) {
      activity.openExternalLink(url);
      return;
    }
    if (url == null || url.trim().isEmpty()) {
      Toast.makeText(activity, "Не удалось начать загрузку", Toast.LENGTH_LONG).show();
      return;
    }
    Uri uri = Uri.parse(url);
    // A plain HTTP link, or an HTTPS link on a host that isMainActivity.isAllowedHost rejects,
    // leaves the app instead of downloading.
    if (!"https".equalsIgnoreCase(uri.getScheme()) || !MainActivity.isAllowedHost(uri.getHost())) {
      activity.openExternalLink(url);
      return;
    }

    DownloadManager manager =
        (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager == null) {
      Toast.makeText(activity, "Служба загрузок недоступна", Toast.LENGTH_LONG).show();
      return;
    }
    // Order reports and .xlsx links get the orders report file name.
    String lowerUrl = url.toLowerCase(Locale.ROOT);
    String fileName;
    // A URL ending in "/data.xlsx" or containing "/reports/orders/" gets
    // aurora-orders-report.xlsx. Any other URL, for example "/reports/sales?id=3", gets
    // aurora-report.xlsx.
    if (!lowerUrl.endsWith(".xlsx") && !lowerUrl.contains("/reports/orders/")) {
      fileName = "aurora-report.xlsx";
    } else {
      fileName = "aurora-orders-report.xlsx";
    }
    DownloadManager.Request request = new DownloadManager.Request(uri);
    request.setTitle(fileName);
    request.setDescription("Загрузка отчета Аврора");
    request.setAllowedOverMetered(true);
    request.setAllowedOverRoaming(false);
    request.setNotificationVisibility(
        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // A null or blank type from the server falls back to the XLSX type.
    request.setMimeType(
        mimeType == null || mimeType.trim().isEmpty()
            ? XLSX_MIME_TYPE
            : mimeType);
    if (userAgent != null && !userAgent.trim().isEmpty()) {
      request.addRequestHeader("User-Agent", userAgent);
    }
    // Pass the WebView session cookie so the download manager is authorized too.
    String cookie = CookieManager.getInstance().getCookie(url);
    if (cookie != null && !cookie.trim().isEmpty()) {
      request.addRequestHeader("Cookie", cookie);
    }

    // If setting the public Downloads destination or enqueueing throws, the catch retries with
    // app-specific storage.
    try {
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
      manager.enqueue(request);
      Toast.makeText(
              activity, "Отчет загружается в папку Загрузки", Toast.LENGTH_LONG)
          .show();
    } catch (Exception publicStorageFailure) {
      try {
        // A new request is built rather than reusing the first, whose destination was already set.
        // This copy always uses the XLSX MIME type, ignoring the server's type.
        DownloadManager.Request fallback = new DownloadManager.Request(uri);
        fallback.setTitle(fileName);
        fallback.setDescription("Загрузка отчета Аврора");
        fallback.setAllowedOverMetered(true);
        fallback.setAllowedOverRoaming(false);
        fallback.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        fallback.setMimeType(XLSX_MIME_TYPE);
        if (userAgent != null && !userAgent.trim().isEmpty()) fallback.addRequestHeader("User-Agent", userAgent);
        if (cookie != null && !cookie.trim().isEmpty()) fallback.addRequestHeader("Cookie", cookie);
        // The app's own external files directory needs no shared-storage permission.
        fallback.setDestinationInExternalFilesDir(
            activity, Environment.DIRECTORY_DOWNLOADS, fileName);
        manager.enqueue(fallback);
        Toast.makeText(activity, "Отчет загружается", Toast.LENGTH_LONG).show();
      } catch (Exception finalFailure) {
        // Shown when the fallback request also throws.
        Toast.makeText(activity, "Не удалось скачать отчет", Toast.LENGTH_LONG).show();
      }
    }
  }
}
