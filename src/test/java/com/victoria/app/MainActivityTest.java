/*
 * Robolectric tests of what MainActivity and its clients do inside the app, each starting from the
 * activity that AppTestBase sets up. They call the registered WebView client, chrome client and
 * download listener directly, as the engine would. The results are then read from Robolectric
 * shadows: started activities, toasts, DownloadManager requests and the main looper's schedule.
 * Three helpers at the end build a proxy WebResourceRequest, fire a download and return its
 * request, and check that a URL was opened outside the app.
 */
package com.victoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppWebViewClient;
import unnamed.DownloadHandler;
import unnamed.JsBridge;
import unnamed.ProgressChromeClient;

/** The start and what happens inside the app. */
public class MainActivityTest extends AppTestBase {
  /**
   * The MIME type the tests expect for the orders report downloads.
   */
  private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

  @Test
  public void startJoinsThePartsAndLoadsTheSite() {
    assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
    assertTrue(web.getWebChromeClient() instanceof ProgressChromeClient);
    assertTrue(web.getDownloadListener() instanceof DownloadHandler);
    assertTrue(web.getJavascriptInterface("AuroraAndroid") instanceof JsBridge);
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    // Checks the API 33 branch of onCreate, so this passes only when Robolectric runs at that
    // level or higher.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("https://aurora.example/", web.getLastLoadedUrl());
  }

  @Test
  public void progressBarShowsBelow100AndHidesAt100() {
    web.getWebChromeClient().onProgressChanged(webView, 40);
    assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
    assertEquals(40, activity.progressBar.getProgress());
    web.getWebChromeClient().onProgressChanged(webView, 100);
    assertEquals(View.GONE, activity.progressBar.getVisibility());
  }

  @Test
  public void firstPageFinishedPostsTheUpdateCheckAndPollingOnce() throws Exception {
    serveVersion(7);
    serve("notifications", "{\"items\": [{\"id\": 1, \"title\": \"A\"}]}");
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    web.getWebViewClient().onPageFinished(webView, "https://aurora.example/");
    // Finishing a page also hides the progress bar.
    assertEquals(View.GONE, activity.progressBar.getVisibility());
    // The update check is posted 2.5 s after the first page finishes, so there is no dialog at
    // 2000 ms and there is one at 2500. Polling follows at 6 s: there is no notification at 5500
    // ms and one at 6000.
    idle(2000);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    idle(500);
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    idle(3000);
    assertEquals(0, shadowOf(manager).size());
    idle(500);
    assertEquals(1, shadowOf(manager).size());
    // A second onPageFinished must schedule nothing new, so the earliest pending task, the next
    // poll, keeps its time.
    Duration nextPoll = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    web.getWebViewClient().onPageFinished(webView, "https://aurora.example/orders");
    assertEquals(nextPoll, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void siteLinksStayInTheWebViewAndOthersOpenOutsideThroughBothOverloads() {
    WebViewClient client = web.getWebViewClient();
    // Both overloads, the String one and the WebResourceRequest one, must apply the same rule.
    // http to the site itself still opens outside, because only https stays.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://aurora.example/orders"));
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.aurora.example/", true)));
    assertTrue(client.shouldOverrideUrlLoading(webView, "http://aurora.example/"));
    assertOpenedOutside("http://aurora.example/");
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://evil.example/", true)));
    assertOpenedOutside("https://evil.example/");
  }

  @Test
  public void allowedHostsAreTheSiteAndItsSubdomains() {
    assertTrue(MainActivity.isAllowedHost("AURORA.example"));
    assertFalse(MainActivity.isAllowedHost("notaurora.example"));
    // A host that only starts with the site name is not a subdomain.
    assertFalse(MainActivity.isAllowedHost("aurora.example.evil.com"));
    assertFalse(MainActivity.isAllowedHost(null));
  }

  @Test
  public void mainFrameAndSslErrorsShowToastsSubresourceErrorsNone() {
    WebViewClient client = web.getWebViewClient();
    // The proxy answers isForMainFrame with false, so this is a subresource error and must show no
    // toast; the null error argument must not be read.
    client.onReceivedError(webView, request("https://aurora.example/app.js", false), null);
    assertEquals(0, ShadowToast.shownToastCount());
    client.onReceivedError(webView, request("https://aurora.example/", true), null);
    assertEquals("Не удалось открыть сайт", ShadowToast.getTextOfLatestToast());
    // Robolectric builds the handler, and the test requires the load to be cancelled as well as a
    // toast to be shown.
    SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
    client.onReceivedSslError(webView, handler, null);
    assertTrue(shadowOf(handler).wasCancelCalled());
    assertEquals("Ошибка SSL сертификата", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void reportLinkIsEnqueuedWithNameTypeHeadersAndToast() {
    // This cookie has to appear among the request headers, which shows that the download copies
    // the WebView's cookies.
    CookieManager.getInstance().setCookie("https://aurora.example/", "session=abc");
    // A blank MIME type on an orders report path gives the fixed orders file name and the xlsx
    // type.
    ShadowDownloadManager.ShadowRequest request = download("https://aurora.example/reports/orders/7", " ");
    assertEquals("aurora-orders-report.xlsx", request.getTitle());
    assertEquals(XLSX, request.getMimeType());
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    // With a usable public Download folder, the file goes there.
    assertTrue(request.getDestination().toString().endsWith("/Download/aurora-orders-report.xlsx"));
    assertEquals("Отчет загружается в папку Загрузки", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void otherReportsKeepTheServerTypeAndTheFallbackUsesTheAppFolder() throws Exception {
    // A report path other than orders gets the generic name and keeps the type the server sent.
    ShadowDownloadManager.ShadowRequest other = download("https://aurora.example/reports/stock", "text/csv");
    assertEquals("aurora-report.xlsx", other.getTitle());
    assertEquals("text/csv", other.getMimeType());
    // A plain file named Download under the fake storage root makes the public Download folder
    // unusable. That forces the fallback into the app's own folder, whose path contains the
    // package name.
    data.newFile("Download");
    ShadowEnvironment.setExternalStoragePublicDirectory(data.getRoot().toPath());
    // An upper-case .XLSX link still gets the orders name and the xlsx type, even though the
    // server said text/csv.
    ShadowDownloadManager.ShadowRequest fallback = download("https://aurora.example/r/7.XLSX", "text/csv");
    assertEquals("aurora-orders-report.xlsx", fallback.getTitle());
    assertEquals(XLSX, fallback.getMimeType());
    assertTrue(fallback.getDestination().toString().contains(activity.getPackageName()));
    // The toast here leaves out the Загрузки folder, since the file is not placed there.
    assertEquals("Отчет загружается", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void apkForeignAndEmptyLinksNeverReachDownloadManager() {
    DownloadListener listener = web.getDownloadListener();
    // The release APK and a link on another host both open outside, and a blank URL shows a
    // failure toast. The final count proves that none of the three was enqueued.
    listener.onDownloadStart(APK, "UA/1", null, null, 0);
    assertOpenedOutside(APK);
    listener.onDownloadStart("https://files.example/report.xlsx", "UA/1", null, null, 0);
    assertOpenedOutside("https://files.example/report.xlsx");
    listener.onDownloadStart(" ", "UA/1", null, null, 0);
    assertEquals("Не удалось начать загрузку", ShadowToast.getTextOfLatestToast());
    assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
  }

  @Test
  public void finishedDownloadShowsAToast() {
    // setPackage addresses the broadcast to this app. The looper is idled because Robolectric
    // delivers it by a post to the main thread.
    activity.sendBroadcast(
        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(activity.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Загрузка завершена", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void bridgeReturnsTheManifestVersion() {
    JsBridge bridge = (JsBridge) web.getJavascriptInterface("AuroraAndroid");
    // 6 and 1.3.0 are the version the app is built with. ServerJobsTest relies on the same 6,
    // treating 7 as newer.
    assertEquals(6, bridge.versionCode());
    assertEquals("1.3.0", bridge.versionName());
  }

  private ShadowDownloadManager.ShadowRequest download(String url, String mimeType) {
    web.getDownloadListener().onDownloadStart(url, "UA/1", null, mimeType, 0);
    DownloadManager manager = activity.getSystemService(DownloadManager.class);
    // Takes the last request, so each call returns the one it has just started.
    return shadowOf(shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1));
  }

  private void assertOpenedOutside(String url) {
    // getNextStartedActivity consumes the intent, so two checks in a row see two separate
    // launches.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(url, opened.getDataString());
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // A dynamic proxy implements WebResourceRequest. getUrl returns the parsed URL, and every
    // other method returns mainFrame, which suits isForMainFrame. Any other method with a
    // non-boolean result would fail, so the code under test may call only these two.
    return (WebResourceRequest) Proxy.newProxyInstance(
        WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }
}
