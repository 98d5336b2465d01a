package com.victoria.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStub;
import stubs.MobileApiServer;

/** MainActivity as Robolectric starts it, with the stand-in mobile API and AndroidKeyStore. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  static final String APK = "https://aurora.example/downloads/aurora-release.apk";
  @Rule public final TemporaryFolder data = new TemporaryFolder();
  MobileApiServer server;
  MainActivity activity;
  WebView webView;
  ShadowWebView web;

  @Before
  public void start() throws Exception {
    Security.addProvider(new AndroidKeyStoreStub());
    server = new MobileApiServer(dataFolder());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.findViewById(R.id.web_view);
    web = shadowOf(webView);
  }

  @After
  public void stop() throws Exception {
    idle(0);
    server.close();
    Security.removeProvider("AndroidKeyStore");
  }

  /** The folder that the stand-in server serves. */
  Path dataFolder() {
    return data.getRoot().toPath();
  }

  /** Serves JSON at https://aurora.example/mobile/NAME; null makes it a 404. */
  void serve(String name, String json) throws Exception {
    Path file = dataFolder().resolve(name + ".json");
    if (json == null) Files.deleteIfExists(file);
    else Files.write(file, json.getBytes(StandardCharsets.UTF_8));
  }

  /** Serves a version with this code, 1.CODE.0, notes and the release APK link. */
  void serveVersion(int code) throws Exception {
    serve("version", "{\"versionCode\": " + code + ", \"versionName\": \"1." + code + ".0\","
        + " \"notes\": \" Отчеты \", \"apkUrl\": \"" + APK + "\"}");
  }

  /** Runs main-looper posts due within ms, waits for the app's threads, then runs what they posted. */
  void idle(long ms) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("aurora-")) thread.join();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
