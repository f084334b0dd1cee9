package com.evralin.vocabmaster;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: runs the app in its host, Robolectric. Launches MainActivity through its
 * launcher intent (-Droute=X adds the "route" extra), keeps it resumed with its main looper
 * running for -Dseconds=N (the page is at http://127.0.0.1:45890/ meanwhile), then prints the
 * app's log and the URL that the WebView loaded and closes the activity.
 *   mvn test -Dtest=AppLauncher -Dseconds=60 [-Droute=review]
 */
public class AppLauncher extends AppHarness {

  @Test
  public void run() throws Exception {
    launch(System.getProperty("route"));
    System.out.println("VocabMaster 已启动：http://127.0.0.1:45890/");
    long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30);
    while (System.currentTimeMillis() < end) {
      idle();
      Thread.sleep(50);
    }
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.tag.startsWith("VocabMaster")) System.out.println(item.tag + ": " + item.msg);
    }
    System.out.println("WebView URL: " + shadowOf(web).getLastLoadedUrl());
  }
}
