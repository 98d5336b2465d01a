package com.victoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AppWebViewClient;
import unnamed.DownloadHandler;
import unnamed.JsBridge;
import unnamed.ProgressChromeClient;

/** Jobs 1 to 8: the start and what happens inside the app. */
public class MainActivityTest extends AppTestBase {
  @Test
  public void startJoinsThePartsAndLoadsTheSite() {
    assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
    assertTrue(web.getWebChromeClient() instanceof ProgressChromeClient);
    assertTrue(web.getDownloadListener() instanceof DownloadHandler);
    assertTrue(web.getJavascriptInterface("AuroraAndroid") instanceof JsBridge);
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals("https://aurora.example/", web.getLastLoadedUrl());
  }
}
