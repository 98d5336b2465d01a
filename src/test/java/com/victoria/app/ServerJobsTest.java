/*
 * Tests of the work the app does with the site's mobile API, and of SecureStore, using
 * AppTestBase's file-backed server. Update checks start either through the bridge's checkUpdates,
 * as a page would call it, or by finishing the first page load. idle then runs the main looper,
 * joins the aurora- threads and runs what they posted. Polling results are read from the shadow
 * NotificationManager, and the next poll time from the main looper's schedule.
 */
package com.victoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.security.KeyStore;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.JsBridge;

/** The update check, notification polling and the encrypted store. */
public class ServerJobsTest extends AppTestBase {
  /** checkUpdates() as the page calls it, then the background check and what it posted. */
  private void checkUpdates() throws Exception {
    ((JsBridge) web.getJavascriptInterface("AuroraAndroid")).checkUpdates();
    // The check runs on a background thread, so without this idle its toast and dialog would not
    // exist yet.
    idle(0);
  }

  private void finishFirstLoad(long ms) throws Exception {
    web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
    idle(ms);
  }

  @Test
  public void forcedCheckShowsTheDialogAndUpdateOpensTheApk() throws Exception {
    serveVersion(7);
    checkUpdates();
    assertTrue(ShadowToast.showedToast("Проверяем обновление..."));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The message joins the version name and the notes. The notes were served as " Отчеты " with
    // spaces, so they are trimmed.
    assertEquals("Доступна новая версия 1.7.0.\n\nОтчеты", shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The click only takes effect after the looper runs.
    idle(0);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(APK, opened.getDataString());
  }

  @Test
  public void forcedCheckReportsCurrentUnavailableAndFailure() throws Exception {
    serveVersion(6);
    checkUpdates();
    assertEquals("Установлена актуальная версия", ShadowToast.getTextOfLatestToast());
    // null deletes the file, so the server answers 404 and fetchLatestVersionInfo returns null.
    serve("version", null);
    checkUpdates();
    assertEquals("Сервер обновлений сейчас недоступен.", ShadowToast.getTextOfLatestToast());
    // Truncated JSON makes the parser throw, and its message is shown after the fixed prefix. None
    // of the three replies opens a dialog.
    serve("version", "{\"versionCode\": 8");
    checkUpdates();
    assertEquals("Не удалось проверить обновление: Unterminated object at character 17 of {\"versionCode\": 8",
        ShadowToast.getTextOfLatestToast());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void automaticCheckRunsOnceIn24Hours() throws Exception {
    serveVersion(7);
    // One hour back is inside the 24-hour window, so the automatic check posted at 2.5 s does
    // nothing.
    activity.secureStore.writeLastCheckTime(String.valueOf(System.currentTimeMillis() - 3_600_000L));
    finishFirstLoad(2500);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Cleared so that the second onPageFinished posts the check again; 24 hours back equals the
    // interval, so this time it runs.
    activity.updateCheckPosted = false;
    activity.secureStore.writeLastCheckTime(String.valueOf(System.currentTimeMillis() - 86_400_000L));
    finishFirstLoad(2500);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void pollingShowsEachItemAndPollsAgainAfterPollSeconds() throws Exception {
    // A and B have no id and take nextNotificationId and the number after it, while C keeps its
    // own id 5.
    serve("notifications", "{\"pollSeconds\": 120, \"items\": [{\"title\": \"A\", \"body\": \"a\"},"
        + " {\"title\": \"B\", \"body\": \"b\"}, {\"id\": 5, \"title\": \"C\", \"body\": \"c\"}]}");
    int nextId = activity.nextNotificationId;
    finishFirstLoad(6000);
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    assertEquals(3, shadowOf(manager).size());
    assertEquals("A", title(manager, nextId));
    assertEquals("B", title(manager, nextId + 1));
    Notification item = shadowOf(manager).getNotification(5);
    assertEquals("c", item.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(MainActivity.class.getName(),
        shadowOf(item.contentIntent).getSavedIntent().getComponent().getClassName());
    // pollSeconds 120 places the next poll 120 s after this one.
    assertNextPollIn(120);
  }

  @Test
  public void pollIntervalIsClampedAndFailuresWait900Seconds() throws Exception {
    // 30 is raised to the 60 s floor, 7200 is lowered to the 3600 s ceiling, and a 404 waits 900
    // s. Each idle runs exactly up to the poll scheduled before it.
    serve("notifications", "{\"pollSeconds\": 30}");
    finishFirstLoad(6000);
    assertNextPollIn(60);
    serve("notifications", "{\"pollSeconds\": 7200}");
    idle(60_000);
    assertNextPollIn(3600);
    serve("notifications", null);
    idle(3_600_000);
    assertNextPollIn(900);
  }

  @Test
  public void secureStoreReadsBackWhatItWroteAndRejectsAlteredValues() throws Exception {
    activity.secureStore.writeLastCheckTime("1765900000000");
    assertEquals("1765900000000", activity.secureStore.readLastCheckTime());
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // The alias shows that the store created its key in the AndroidKeyStore provider.
    assertTrue(keyStore.containsAlias("victoria_secure_preferences_aes"));
    String stored = activity.secureStore.prefs.getString("last_update_check_ms", null);
    // The stored string must not contain the plain value.
    assertFalse(stored.contains("1765900000000"));
    // Changes one character near the end of the stored string; reading it back must then give "0",
    // the same as having no stored time.
    char last = stored.charAt(stored.length() - 3);
    String altered = stored.substring(0, stored.length() - 3) + (last == 'A' ? 'B' : 'A') + stored.substring(stored.length() - 2);
    activity.secureStore.prefs.edit().putString("last_update_check_ms", altered).commit();
    assertEquals("0", activity.secureStore.readLastCheckTime());
  }

  private static String title(NotificationManager manager, int id) {
    return shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  private static void assertNextPollIn(long seconds) {
    // Expected from the looper's current uptime, so it holds only right after idle has run up to
    // this point.
    assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + seconds * 1000),
        shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }
}
