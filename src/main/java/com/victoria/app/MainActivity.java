/*
 * Sets up a WebView that loads the site's home page with JavaScript on. Page events, progress,
 * downloads and a script bridge named AuroraAndroid go to separate client objects, each given this
 * activity, and a receiver is registered for finished downloads. Those objects call back into the
 * public members here: shouldOverrideUrl to route links, openExternalLink, getVersionCode and
 * showNotification. They also share the fields progressBar, handler and secureStore, and the flags
 * that record whether the update check and polling have begun. The receiver registered in onCreate
 * is unregistered in onDestroy, so the two must stay paired.
 */
package com.victoria.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.Locale;

import unnamed.AppWebViewClient;
import unnamed.DownloadCompleteReceiver;
import unnamed.DownloadHandler;
import unnamed.JsBridge;
import unnamed.ProgressChromeClient;
import unnamed.SafeBrowsingStarter;
import unnamed.SecureStore;
import unnamed.WebSecurity;

/** The WebView shell around the Аврора site; joins the clients, the bridge and the receivers. */
public class MainActivity extends Activity {
  /**
   * HOST has to match the host of HOME_URL, or isAllowedHost would send links to the home page
   * outside the app.
   */
  private static final String HOME_URL = "https://aurora.example/";
  private static final String HOST = "aurora.example";
  private static final String CHANNEL_ID = "aurora_notifications";

  public ProgressBar progressBar;
  /** Set once the first page has finished and the update check is posted. */
  public boolean updateCheckPosted;
  /** Set once notification polling has started. */
  public boolean notificationPollingStarted;
  /**
   * Bound to the main looper, so runnables posted to it from any thread run on the UI thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public SecureStore secureStore;
  /** The next id for a notification item that has none. */
  public int nextNotificationId = 1000;

  /**
   * One instance is kept so that onDestroy unregisters the same receiver that onCreate registered.
   */
  private final DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    progressBar = findViewById(R.id.progress_bar);
    secureStore = new SecureStore(this);

    WebView webView = findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    // Safe browsing and renderer priority are applied only on API 26 and up; starting the
    // safe-browsing service below needs API 27.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WebSecurity.enableSafeBrowsing(webView.getSettings());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WebSecurity.setRendererPriority(webView);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      SafeBrowsingStarter.startSafeBrowsing(this);
    }
    webView.setWebViewClient(new AppWebViewClient(this));
    webView.setWebChromeClient(new ProgressChromeClient(this));
    webView.setDownloadListener(new DownloadHandler(this));
    // Pages reach the JsBridge object as window.AuroraAndroid, and the tests look it up by this
    // same name.
    webView.addJavascriptInterface(new JsBridge(this), "AuroraAndroid");

    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // On API 33 and up the receiver is registered as not exported and the runtime
    // POST_NOTIFICATIONS permission is requested with request code 1; older versions register
    // normally and have no such runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      WebSecurity.registerNotExportedReceiver(this, downloadReceiver, filter);
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    } else {
      registerReceiver(downloadReceiver, filter);
    }
    // Loaded last, after every client is attached, so the events of the first load reach them.
    webView.loadUrl(HOME_URL);
  }

  @Override
  protected void onDestroy() {
    // Pairs with the registration in onCreate; a receiver left registered would keep this
    // destroyed activity referenced.
    unregisterReceiver(downloadReceiver);
    super.onDestroy();
  }

  /** Keeps https links on the site in the WebView and opens every other link outside the app. */
  public boolean shouldOverrideUrl(WebView view, Uri uri) {
    if ("https".equalsIgnoreCase(uri.getScheme()) && isAllowedHost(uri.getHost())) return false;
    openExternalLink(uri.toString());
    return true;
  }

  public void openExternalLink(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** aurora.example and its subdomains. */
  public static boolean isAllowedHost(String host) {
    if (host == null) return false;
    // Locale.ROOT keeps the lowercasing independent of the device locale. The leading dot stops
    // notaurora.example from matching, and endsWith rejects aurora.example.evil.com, which only
    // starts with the site name.
    String lowerHost = host.toLowerCase(Locale.ROOT);
    return lowerHost.equals(HOST) || lowerHost.endsWith("." + HOST);
  }

  public long getVersionCode() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      // getLongVersionCode exists only from API 28; earlier versions have just the int field.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode()
          : info.versionCode;
    } catch (PackageManager.NameNotFoundException exception) {
      // An unknown version is reported as 0.
      return 0;
    }
  }

  /** Posts a notification on the app's channel that opens this activity when tapped. */
  public void showNotification(String title, String body, int id) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist from API 26, and creating a channel with an id that already exists does not
      // fail, so each call can repeat it.
      manager.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "Аврора", NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    // The notification id doubles as the request code, so each notification gets its own
    // PendingIntent instead of sharing one. FLAG_IMMUTABLE is required from API 31.
    PendingIntent open =
        PendingIntent.getActivity(
            this, id, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    // Posting again with an id already shown replaces that notification.
    manager.notify(
        id,
        builder
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build());
  }
}
