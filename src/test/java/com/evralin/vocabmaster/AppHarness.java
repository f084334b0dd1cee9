package com.evralin.vocabmaster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as the launcher does and holds the bridge object that the page calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected WebView web;
  protected MainActivity.FileBridge bridge;

  protected void launch(String route) {
    Context ctx = RuntimeEnvironment.getApplication();
    Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (route != null) intent.putExtra("route", route);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.FileBridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
  }

  /** Closes what a test left open, so that the next one can take the server's port. */
  @After
  public void close() {
    if (controller != null) controller.pause().stop().destroy();
    controller = null;
  }

  protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Runs the main looper, where background work posts its results, until a script holding marker
   * is evaluated in the WebView; returns every script evaluated meanwhile.
   */
  protected List<String> scriptsUntil(String marker) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    List<String> seen = new ArrayList<>();
    String last = shadowOf(web).getLastEvaluatedJavascript();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      if (looper.isIdle()) { Thread.sleep(5); continue; }
      looper.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js == last) continue;
      seen.add(last = js);
      if (js.contains(marker)) return seen;
    }
    throw new AssertionError("no script with " + marker + " among " + seen);
  }

  /** The JSON payload that a __vm…Event(name, payload) script hands the page. */
  protected static JSONObject payload(String js) throws Exception {
    String args = js.substring(js.indexOf('(', js.indexOf("&&")) + 1, js.length() - 1);
    return new JSONObject(new JSONArray("[" + args + "]").getString(1));
  }
}
