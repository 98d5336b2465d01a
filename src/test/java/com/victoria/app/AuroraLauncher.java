package com.victoria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.Toast;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric against the stand-in mobile API and prints what it showed:
 * {@code mvn -q test -Dtest=AuroraLauncher [-Daurora.data=FOLDER]}. Not a test: it asserts nothing.
 */
public class AuroraLauncher extends AppTestBase {
  @Override
  Path dataFolder() {
    return Paths.get(System.getProperty("aurora.data", "stubs/data"));
  }

  @Test
  public void run() throws Exception {
    // The WebView engine's part for the first load, then the 2.5 s and 6 s posts.
    web.getWebChromeClient().onProgressChanged(webView, 100);
    web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
    idle(6000);

    System.out.println("Data folder: " + dataFolder().toAbsolutePath());
    System.out.println("Loaded URL: " + web.getLastLoadedUrl());
    for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
      System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null) {
      ShadowAlertDialog shadow = shadowOf(dialog);
      System.out.println("Dialog: " + shadow.getTitle() + ": " + shadow.getMessage());
    }
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      System.out.println(
          "Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
              + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }
}
