/*
 * Decides whether an update check is due and, if so, runs UpdateChecker on a background thread
 * named aurora-update-check, passing it the activity, the store and the feedback flag. The test
 * helper waits for that thread by its aurora- prefix. fetchLatestVersionInfo is a blocking network
 * call. It sends a GET to the site's mobile version endpoint with the app version and the site's
 * cookies, and parses the reply into UpdateInfo.
 */
package unnamed;

import android.app.Activity;
import android.webkit.CookieManager;

import com.victoria.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Starts update checks and asks the site's mobile API for the latest version. */
public final class UpdateManager {
  private static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;

  private UpdateManager() {}

  /** An automatic check runs at most once in 24 hours; a forced one always runs. */
  public static void startCheck(
      Activity activity, SecureStore store, boolean force, boolean showFeedback) {
    // Example: a stored time one hour back gives 3,600,000 ms, under 86,400,000, so the check is
    // skipped. A time 24 hours back equals the interval and runs. The stored value must parse as a
    // long.
    if (!force
        && System.currentTimeMillis() - Long.parseLong(store.readLastCheckTime())
            < CHECK_INTERVAL_MS) {
      return;
    }
    new Thread(new UpdateChecker(activity, store, showFeedback), "aurora-update-check").start();
  }

  /** Returns null for a status other than 200; a network or JSON failure throws. */
  public static UpdateInfo fetchLatestVersionInfo(Activity activity) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL("https://aurora.example/mobile/version").openConnection();
    try {
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty(
          "User-Agent", "AuroraAndroid/" + ((MainActivity) activity).getVersionCode());
      // Sends the cookies the WebView holds for the site, so this request carries the same session
      // as the page.
      String cookie = CookieManager.getInstance().getCookie("https://aurora.example/");
      if (cookie != null && cookie.trim().length() > 0) {
        connection.setRequestProperty("Cookie", cookie);
      }
      // Any status but 200, such as a 404 when no version is served, gives null; the tests show
      // this as the server-unavailable toast.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

      StringBuilder body = new StringBuilder();
      try (BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) body.append(line);
      }
      JSONObject json = new JSONObject(body.toString());
      return new UpdateInfo(
          json.getLong("versionCode"),
          json.getString("versionName"),
          json.optString("notes", ""),
          json.getString("apkUrl"));
    } finally {
      connection.disconnect();
    }
  }
}
