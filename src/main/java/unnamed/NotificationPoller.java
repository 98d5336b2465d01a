/*
 * Carries out one of three scheduled steps chosen by mode: a silent update check, starting a
 * background thread, or the network poll that runs on that thread. The poll fetches JSON from the
 * notifications endpoint with the WebView's cookies and shows one system notification per item. It
 * then posts a DelayedTask that starts another polling thread, so polling repeats for as long as
 * the handler keeps running posted tasks. The server's pollSeconds sets the next delay.
 */
package unnamed;

import android.webkit.CookieManager;

import com.victoria.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs the update check, starts the polling thread, or polls notifications, depending on mode. */
public final class NotificationPoller implements Runnable {
  static final int MODE_UPDATE_CHECK = 0;
  static final int MODE_POLL_NOTIFICATIONS = 1;
  static final int MODE_NETWORK = 2;

  public final int mode;
  public final MainActivity activity;

  public NotificationPoller(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void run() {
    switch (mode) {
      case MODE_UPDATE_CHECK:
        UpdateManager.startCheck(activity, activity.secureStore, false, false);
        break;

      case MODE_POLL_NOTIFICATIONS:
        new Thread(new NotificationPoller(activity, MODE_NETWORK), "aurora-notification-poll")
            .start();
        break;

      default:
        // This default delay is used whenever the request fails, returns a non-200 status or lacks
        // pollSeconds.
        int delaySeconds = 900;
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL("https://aurora.example/mobile/notifications").openConnection();
          connection.setConnectTimeout(8000);
          connection.setReadTimeout(8000);
          connection.setUseCaches(false);
          connection.setRequestProperty("Accept", "application/json");
          connection.setRequestProperty(
              "User-Agent", "AuroraAndroid/" + activity.getVersionCode());
          // HttpURLConnection does not see WebView cookies automatically.
          String cookie = CookieManager.getInstance().getCookie("https://aurora.example/");
          if (cookie != null && cookie.trim().length() > 0) {
            connection.setRequestProperty("Cookie", cookie);
          }

          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader reader =
                new BufferedReader(
                    new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            StringBuilder body = new StringBuilder();
            try {
              while ((line = reader.readLine()) != null) body.append(line);
            } finally {
              reader.close();
            }

            // Lines are joined without separators, which does not change the JSON. A parse error
            // jumps to the catch and keeps the default delay.
            JSONObject json = new JSONObject(body.toString());
            // Clamps the delay to 60 to 3600 seconds: pollSeconds 30 gives 60, 7200 gives 3600,
            // and a missing value gives 900.
            delaySeconds = Math.max(60, Math.min(3600, json.optInt("pollSeconds", 900)));
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
              for (int i = 0; i < items.length(); i++) {
                // The fallback argument is evaluated before optInt runs, so nextNotificationId
                // advances once for every non-null item, whether or not the item has an id.
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                  // Items without an id take activity.nextNotificationId as their id, which is then
                  // incremented.
                  activity.showNotification(
                      item.optString("title", "Аврора"),
                      item.optString("body", ""),
                      item.optInt("id", activity.nextNotificationId++));
                }
              }
            }
          }
        } catch (Exception ignored) {
        } finally {
          if (connection != null) {
            try {
              connection.disconnect();
            } catch (Exception ignored) {
            }
          }
        }
        // Reached on success and failure alike, since all exceptions are swallowed above. The next
        // poll is posted as DelayedTask mode 0, so 300 seconds becomes 300000 ms.
        activity.handler.postDelayed(
            new DelayedTask(this, 0),
            delaySeconds * 1000L);
        break;
    }
  }
}
