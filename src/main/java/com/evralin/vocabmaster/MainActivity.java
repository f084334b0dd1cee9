/*
 * Hosts one WebView that loads its page from a local HTTP server on the loopback port and exposes
 * native services to page JavaScript as the AndroidBridge object. The page calls into native
 * text-to-speech, HTTPS fetching, reminders, status-bar styling, updates and file saving.
 * Asynchronous results come back through evaluateJavascript calls to global hooks (__vmTtsEvent,
 * __vmFetchEvent, __vmUpdateEvent); each call is guarded so a missing hook does nothing. Speech
 * requested before the engine is ready is stored in the pending fields and replayed after init.
 * Lifecycle callbacks, route extras and the back key are forwarded to the page.
 */
package com.evralin.vocabmaster;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

  private static final String TAG = "VocabMaster";
  /**
   * The server is started on this port and the initial URL points at it, so both uses must agree.
   */
  private static final int SERVER_PORT = 45890;
  /**
   * Request code that links the file-chooser launch in onShowFileChooser to its result in
   * onActivityResult.
   */
  private static final int REQUEST_FILE_CHOOSER = 1001;

  private WebView webView;
  private LocalServer localServer;
  /**
   * At most one chooser callback is held at a time, and each one must receive exactly one value
   * (possibly null) before it is dropped.
   */
  private android.webkit.ValueCallback<Uri[]> filePathCallback;
  private TextToSpeech tts;
  /**
   * Set only on the success path of the TTS init callback; until then, speech requests are stored
   * in the pending fields instead of being spoken.
   */
  private boolean ttsReady = false;
  /**
   * Only the latest request made before init is kept; a later one overwrites it, so at most one
   * utterance is replayed.
   */
  private String pendingSpeak = null;
  private String pendingLang = "en";
  private String pendingUtteranceId = "vocab-word";
  private float pendingRate = 0.9f;

  /**
   * Request code passed with the runtime notification permission request.
   */
  private static final int REQUEST_NOTIFICATION = 1002;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 状态栏用浅色，图标深色
    getWindow().setStatusBarColor(Color.parseColor("#EEF1E5"));
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    // The server is started before the page URL is loaded; if start throws, the error is only
    // logged and loading still goes ahead.
    localServer = new LocalServer(getAssets(), SERVER_PORT);
    try {
      localServer.start();
    } catch (Exception e) {
      Log.e(TAG, "本地服务器启动失败", e);
    }

    webView = new WebView(this);

    WebSettings s = webView.getSettings();
    // JavaScript must be on for both the page and the bridge; DOM storage and database allow the
    // page to keep data locally.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // Lets page audio start without a user tap.
    s.setMediaPlaybackRequiresUserGesture(false);

    webView.setBackgroundColor(Color.parseColor("#EEF1E5"));

    // Load failures are only logged with their URL; no fallback page is shown.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
        Log.e(TAG, "[LOAD-ERR] " + req.getUrl() + " -> " + error.getDescription());
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage msg) {
        Log.d(TAG, "[JS] " + msg.messageLevel() + ": " + msg.message());
        // Returning true marks the console message as handled once it has been logged.
        return true;
      }

      @Override
      public boolean onShowFileChooser(WebView webView,
          android.webkit.ValueCallback<Uri[]> filePathCallbackFn,
          FileChooserParams fileChooserParams) {
        // 取消之前的回调
        if (filePathCallback != null) {
          // The earlier callback receives null, so its request completes as cancelled instead of
          // staying open.
          filePathCallback.onReceiveValue(null);
          filePathCallback = null;
        }
        filePathCallback = filePathCallbackFn;

        // createIntent builds the picker from the page's file input settings; the openable
        // category limits the results to content that can be opened as a stream.
        Intent intent = fileChooserParams.createIntent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
          startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
          Log.e(TAG, "onShowFileChooser failed", e);
          // If no activity can take the intent, the callback is dropped and false tells the
          // WebView that no chooser was shown.
          filePathCallback = null;
          return false;
        }
        return true;
      }
    });

    // Page scripts reach the bridge as window.AndroidBridge; its annotated methods run on a
    // WebView background thread, which is why UI work inside them is posted or run via
    // runOnUiThread.
    webView.addJavascriptInterface(new FileBridge(), "AndroidBridge");

    // 原生 TextToSpeech；未就绪时的播报请求在就绪后补播
    tts = new TextToSpeech(this, status -> {
      if (status == TextToSpeech.SUCCESS) {
        // The flag and the pending fields are read and written under the activity's lock, so a
        // request stored from the bridge thread while this runs is either replayed here or spoken.
        synchronized (MainActivity.this) {
          ttsReady = true;
          tts.setSpeechRate(0.9f);
          tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { emitTtsEvent("start", id); }
            @Override public void onDone(String id) { emitTtsEvent("done", id); }
            @Override public void onError(String id) { emitTtsEvent("error", id); }
          });
          // English is the default after init; every speakUtteranceNow call sets the language again
          // anyway.
          setTtsLanguage("en");
          if (pendingSpeak != null) {
            // The text is copied and pendingSpeak is cleared before speaking, so the queued
            // request is replayed exactly once.
            String text = pendingSpeak;
            pendingSpeak = null;
            speakUtteranceNow(text, pendingLang, pendingUtteranceId, pendingRate);
          }
        }
        Log.d(TAG, "TTS ready=true");
      } else {
        Log.e(TAG, "TTS init failed: " + status);
      }
    });

    // When the stored flag says reminders are on, they are rescheduled on every launch of this
    // activity.
    if (ReminderScheduler.enabled(this)) ReminderScheduler.scheduleAll(this);

    String route = getIntent() != null ? getIntent().getStringExtra("route") : null;
    String url = "http://127.0.0.1:" + SERVER_PORT + "/"
        + (route != null ? "?route=" + route : "");
    webView.loadUrl(url);
    setContentView(webView);
  }

  private String speakLangNow(String text, String lang) {
    // Uses the fixed utterance id "vocab-word" and rate 0.9 for callers that do not supply them.
    return speakUtteranceNow(text, lang, "vocab-word", 0.9f);
  }

  /**
   * Returns a status string for JS: "ok", "pending", or an "error:" code. Any lang other than
   * "ja", including null, speaks as English. QUEUE_FLUSH cuts off whatever is currently being
   * spoken.
   */
  private synchronized String speakUtteranceNow(String text, String lang, String utteranceId,
      float rate) {
    if (text == null || text.trim().isEmpty()) return "error:empty";
    if (tts == null) return "error:no_tts";
    String actualLang = "ja".equals(lang) ? "ja" : "en";
    if (!ttsReady) {
      pendingSpeak = text;
      pendingLang = actualLang;
      pendingUtteranceId = utteranceId;
      pendingRate = rate;
      // A pending request is spoken only if init later succeeds; if init fails, it is never
      // played.
      return "pending";
    }
    // The language is set on every call because the engine keeps whatever language was set last.
    if (!setTtsLanguage(actualLang)) return "error:no_lang:" + actualLang;
    tts.setSpeechRate(rate);
    return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS
        ? "ok" : "error:speak_failed";
  }

  /**
   * Progress callbacks arrive on a TTS thread, so the script is posted to the WebView. Quoting
   * makes the args JS string literals; for example, ("done","vocab-seg") gives
   * window.__vmTtsEvent&&window.__vmTtsEvent("done","vocab-seg").
   */
  private void emitTtsEvent(String type, String utteranceId) {
    if (webView == null || utteranceId == null) return;
    String js = "window.__vmTtsEvent&&window.__vmTtsEvent("
        + JSONObject.quote(type) + "," + JSONObject.quote(utteranceId) + ")";
    webView.post(() -> {
      try { webView.evaluateJavascript(js, null); } catch (Exception e) {}
    });
  }

  private void emitFetchEvent(String reqId, JSONObject payload) {
    if (webView == null) return;
    // The payload is serialised and then quoted, so the page receives a JSON string that it must
    // parse itself.
    String js = "window.__vmFetchEvent&&window.__vmFetchEvent("
        + JSONObject.quote(reqId) + "," + JSONObject.quote(payload.toString()) + ")";
    webView.post(() -> {
      try { webView.evaluateJavascript(js, null); } catch (Exception e) {}
    });
  }

  private boolean setTtsLanguage(String lang) {
    if (tts == null) return false;
    Locale locale = "ja".equals(lang) ? Locale.JAPANESE : Locale.US;
    int r = tts.setLanguage(locale);
    // Any result other than missing data or not supported, such as available or country-available,
    // counts as usable.
    boolean ok = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
    Log.d(TAG, "TTS setLanguage " + lang + " result=" + r + " ok=" + ok);
    return ok;
  }

  private String speakNow(String text) {
    // Unlike speakUtteranceNow, this neither queues when not ready nor sets the language or rate.
    if (tts == null) return "error:no_tts";
    if (!ttsReady) return "error:no_tts_ready";
    return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "vocab-word") == TextToSpeech.SUCCESS
        ? "ok" : "error:speak_failed";
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this newest intent. The route is delivered as a
    // DOM CustomEvent instead of a reload, so page state is kept.
    setIntent(intent);
    final String route = intent != null ? intent.getStringExtra("route") : null;
    if (route != null && webView != null) {
      String js = "window.dispatchEvent(new CustomEvent('vocab:navigate',"
          + "{detail:{route:'" + route.replace("'", "") + "'}}))";
      webView.post(() -> {
        try { webView.evaluateJavascript(js, null); }
        catch (Exception e) { Log.e(TAG, "navigate js failed", e); }
      });
    }
  }

  // ─── 返回键：先问前端是否已处理；否则 WebView 历史；
  //           都没了才退出 App ─────────────────────────────────────
  @Override
  public void onBackPressed() {
    if (webView != null) {
      // The call is asynchronous, so the decision is made in the callback. String() makes the
      // hook's result arrive JSON-encoded as "\"true\""; a bare "true" is accepted as well.
      webView.evaluateJavascript(
          "window.__vmOnBackPress?String(window.__vmOnBackPress()):'false'", result -> {
        boolean handled = "\"true\"".equals(result) || "true".equals(result);
        if (!handled) {
          // webView is checked again because the activity may have been destroyed before the
          // callback runs.
          if (webView != null && webView.canGoBack()) webView.goBack();
          else super.onBackPressed();
        }
      });
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // URIs from ClipData (multiple selection) are collected first; if the intent also carries a
    // data string, that single URI takes their place. A cancelled result delivers null, which the
    // WebView treats as cancel.
    if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
      Uri[] results = null;
      if (resultCode == RESULT_OK && data != null) {
        String dataString = data.getDataString();
        android.content.ClipData clipData = data.getClipData();
        if (clipData != null) {
          results = new Uri[clipData.getItemCount()];
          for (int i = 0; i < clipData.getItemCount(); i++) {
            results[i] = clipData.getItemAt(i).getUri();
          }
        }
        if (dataString != null) {
          results = new Uri[]{Uri.parse(dataString)};
        }
      }
      filePathCallback.onReceiveValue(results);
      // Cleared so the next chooser starts fresh and this callback is never invoked twice.
      filePathCallback = null;
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override protected void onPause()   { super.onPause();   if (webView != null) webView.onPause(); }
  @Override protected void onResume()  { super.onResume();  if (webView != null) webView.onResume();
    // On every resume the page receives a 'resume' event through the update hook, with an empty
    // JSON object as payload.
    if (webView != null) webView.post(() -> { try { webView.evaluateJavascript(
        "window.__vmUpdateEvent&&window.__vmUpdateEvent('resume','{}')", null); } catch (Exception e) {} });
  }
  /** 版本更新事件 → 前端 window.__vmUpdateEvent */
  private final Updater.Listener updaterListener = (event, payloadJson) -> {
    if (webView == null) return;
    String js = "window.__vmUpdateEvent&&window.__vmUpdateEvent("
        + JSONObject.quote(event) + "," + JSONObject.quote(payloadJson.toString()) + ")";
    webView.post(() -> {
      try { webView.evaluateJavascript(js, null); } catch (Exception e) {
        Log.e(TAG, "update event js failed", e);
      }
    });
  };

  /**
   * Cached pool: each fetchJson request runs on a reused or newly created thread, with no fixed
   * upper bound on threads.
   */
  private final java.util.concurrent.ExecutorService fetchPool =
      java.util.concurrent.Executors.newCachedThreadPool();

  @Override
  protected void onDestroy() {
    // TTS is stopped and shut down to release the engine; nulling tts and webView makes the speak
    // paths and the emit helpers return early afterwards.
    if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
    if (localServer != null) localServer.stop();
    if (webView != null) { webView.destroy(); webView = null; }
    super.onDestroy();
  }

  /**
   * 暴露给 JS 的原生接口
   */
  public class FileBridge {

    /** 原生 TextToSpeech 播报一次英文单词 */
    @JavascriptInterface
    public String speak(String text) {
      return speakLangNow(text, "en");
    }

    /** 指定语言原生播报：lang="en" 或 "ja" */
    @JavascriptInterface
    public String speakLang(String text, String lang) {
      return speakUtteranceNow(text, lang, "vocab-word", 0.9f);
    }

    /** 原生播报一个句段：lang/utteranceId/rate 均由前端控制 */
    @JavascriptInterface
    public String speakUtterance(String text, String lang, String utteranceId, float rate) {
      // A non-positive rate falls back to 0.95 and is then clamped to 0.5–2.0; for example, 0
      // becomes 0.95, 3.0 becomes 2.0 and 0.3 becomes 0.5. A null or empty id becomes "vocab-seg",
      // so TTS events still carry an id.
      float actualRate = rate > 0 ? rate : 0.95f;
      actualRate = Math.max(0.5f, Math.min(2.0f, actualRate));
      String actualId = utteranceId == null || utteranceId.isEmpty() ? "vocab-seg" : utteranceId;
      return speakUtteranceNow(text, lang, actualId, actualRate);
    }

    /** 原生 HTTPS 拉取。
     *  返回 "pending" 表示异步已发起；最终通过 __vmFetchEvent(reqId, json) 回传 {ok,body|message}。 */
    @JavascriptInterface
    public String fetchJson(String url, String reqId) {
      // Only https URLs pass. Validation errors are returned synchronously; all network results go
      // through __vmFetchEvent, keyed by the reqId the page uses to match replies.
      if (url == null || !url.startsWith("https://")) {
        return "error:订阅源必须是 https 地址";
      }
      if (reqId == null || reqId.isEmpty()) return "error:missing_req_id";
      fetchPool.execute(() -> {
        JSONObject out = new JSONObject();
        java.net.HttpURLConnection conn = null;
        try {
          conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
          conn.setConnectTimeout(12000);
          conn.setReadTimeout(15000);
          // Redirects are followed within HttpURLConnection's own rules, which do not switch
          // protocol between https and http.
          conn.setInstanceFollowRedirects(true);
          conn.setRequestProperty("Accept", "application/json");
          conn.setRequestProperty("Cache-Control", "no-cache");
          conn.setRequestProperty("User-Agent", "VocabMaster-Android/" + Updater.currentName(MainActivity.this));
          int code = conn.getResponseCode();
          // Any status other than 200, including 204 or 304, is reported as a failure with the
          // message "HTTP <code>".
          if (code != 200) throw new Exception("HTTP " + code);
          java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
          int total = 0;
          try (java.io.InputStream is = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
              total += n;
              // The count is checked before writing, so the body is capped at 2,097,152 bytes; the
              // chunk that pushes the total past the cap aborts the read without being stored.
              if (total > 2 * 1024 * 1024) throw new Exception("响应超过 2MB 限制");
              bos.write(buf, 0, n);
            }
          }
          out.put("ok", true);
          // The body is always decoded as UTF-8, whatever charset the response declares.
          out.put("body", bos.toString("UTF-8"));
        } catch (Exception e) {
          try { out.put("ok", false); out.put("message", e.getMessage() == null ? "拉取失败" : e.getMessage()); } catch (Exception ignore) {}
        } finally {
          if (conn != null) conn.disconnect();
        }
        // Runs after finally has disconnected, and every accepted request produces exactly one
        // event, either success or failure.
        emitFetchEvent(reqId, out);
      });
      return "pending";
    }

    /** 停止播报 */
    @JavascriptInterface
    public void stopSpeak() {
      // Stops the current utterance only; a request still pending before init stays stored.
      if (tts != null) tts.stop();
    }

    /** 设置单词提醒。参数 {on:bool, times:["HH:mm",...]}。返回 "ok:on" / "ok:off" / "error:..." */
    @JavascriptInterface
    public String setReminders(String json) {
      try {
        // Null input is treated as {}, which turns reminders off with no times. Times are kept
        // only if they match the pattern; for example, "7:30" and "07:30" pass, while "7:3" and
        // "07:30:00" are dropped. The pattern checks shape only, so "25:99" also passes.
        JSONObject o = new JSONObject(json == null ? "{}" : json);
        boolean on = o.optBoolean("on", false);
        List<String> times = new ArrayList<>();
        JSONArray a = o.optJSONArray("times");
        if (a != null) for (int i = 0; i < a.length(); i++) {
          String t = a.optString(i, "");
          if (t.matches("\\d{1,2}:\\d{2}")) times.add(t);
        }
        ReminderScheduler.setEnabled(MainActivity.this, on, times);
        return "ok:" + (on ? "on" : "off");
      } catch (Exception e) {
        Log.e(TAG, "setReminders failed", e);
        return "error:" + e.getMessage();
      }
    }

    /** 清空/关闭提醒 */
    @JavascriptInterface
    public String clearReminders() {
      // Passes a null time list along with the off flag.
      ReminderScheduler.setEnabled(MainActivity.this, false, null);
      return "ok";
    }

    /** 请求通知权限（Android 13+），立即返回 "ok" */
    @JavascriptInterface
    public String requestNotificationPermission() {
      // Below API 33 notifications need no runtime permission. requestPermissions is run on the UI
      // thread, and "ok" comes back before the user answers, so notificationPermission gives the
      // real state.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "ok";
      if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        return "ok";
      }
      runOnUiThread(() -> requestPermissions(
          new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION));
      return "ok";
    }

    /** 是否已授权通知权限："ok" / "denied" */
    @JavascriptInterface
    public String notificationPermission() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "ok";
      return checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED ? "ok" : "denied";
    }

    /** 同步状态栏颜色与图标：true=深色背景用浅色图标 */
    @JavascriptInterface
    public void setStatusBarDark(boolean dark) {
      // Clearing the light-status flag gives light icons on the dark bar; setting it gives dark
      // icons on the light bar. The WebView background is set to the same color.
      runOnUiThread(() -> {
        // true=深色模式白图标；false=浅色背景黑色图标
        int statusColor = Color.parseColor(dark ? "#10140D" : "#EEF1E5");
        getWindow().setStatusBarColor(statusColor);
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
          flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
          flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
        if (webView != null) webView.setBackgroundColor(statusColor);
      });
    }

    /** 保存当前未掌握数，供提醒通知使用 */
    @JavascriptInterface
    public String setDueCount(int n) {
      // Negative counts are stored as 0 under the key "due" in the reminder preferences.
      ReminderScheduler.prefs(MainActivity.this).edit().putInt("due", Math.max(0, n)).apply();
      return "ok";
    }

    /** 版本更新 ——————————————————————————————— */

    /** 检查更新（异步）。manifestUrl 必须 https。结果由 __vmUpdateEvent 回传 */
    @JavascriptInterface
    public String checkUpdate(String manifestUrl) {
      // Validation is synchronous; the check's outcome reaches the page through updaterListener.
      if (manifestUrl == null || !manifestUrl.startsWith("https://")) {
        return "error:更新源必须是 https 地址";
      }
      Updater.check(MainActivity.this, manifestUrl, updaterListener);
      return "pending";
    }

    /** 下载更新包（异步）。进度/结果由 __vmUpdateEvent 回传 */
    @JavascriptInterface
    public String downloadUpdate(String url, int versionCode) {
      // Progress and completion are reported through updaterListener; versionCode is passed on
      // unchanged.
      if (url == null || !url.startsWith("https://")) return "error:安装包地址必须是 https";
      Updater.download(MainActivity.this, url, versionCode, updaterListener);
      return "pending";
    }

    /** 是否已授权"允许安装未知应用" */
    @JavascriptInterface
    public boolean canInstallUpdate() {
      return Updater.canInstall(MainActivity.this);
    }

    /** 跳到"允许安装未知应用"设置 */
    @JavascriptInterface
    public String openInstallPermission() {
      Updater.openPermissionSettings(MainActivity.this);
      return "ok";
    }

    /** 安装已下载的更新包 */
    @JavascriptInterface
    public String installUpdate() {
      // Returns Updater's status string to the page unchanged.
      return Updater.install(MainActivity.this);
    }

    /** 是否已有下载好的更新包待安装 */
    @JavascriptInterface
    public boolean hasUpdateReady() {
      return Updater.hasDownloaded(MainActivity.this);
    }

    /** 当前版本 "code:name" */
    @JavascriptInterface
    public String appVersion() {
      // For example, code 12 and name "1.2.0" give "12:1.2.0".
      return Updater.currentCode(MainActivity.this) + ":" + Updater.currentName(MainActivity.this);
    }

    /**
     * 保存文本文件到 Downloads 目录
     * @param fileName 文件名，如 "vocab-backup.json"
     * @param content  文件内容（文本）
     * @return "ok:文件名或路径" 或 "error:原因"
     */
    @JavascriptInterface
    public String saveTextFile(String fileName, String content) {
      try {
        if (fileName == null || fileName.isEmpty()) {
          return "error:文件名不能为空";
        }
        if (content == null) {
          return "error:内容为空";
        }

        // On Android 10+ the file goes to shared Downloads through MediaStore and only the name is
        // returned. Below that, it goes to the app-specific external Downloads directory and the
        // absolute path is returned. The MIME type is always application/json.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // Android 10+: 使用 MediaStore API 保存到 Downloads
          android.content.ContentValues values = new android.content.ContentValues();
          values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
          values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
          values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

          Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
          if (uri == null) {
            return "error:无法创建文件";
          }

          try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) return "error:无法写入文件";
            out.write(content.getBytes(StandardCharsets.UTF_8));
          }

          return "ok:" + fileName;
        } else {
          // Android 9 及以下：使用传统文件 API
          File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
          if (downloadsDir == null) {
            return "error:存储不可用";
          }

          File file = new File(downloadsDir, fileName);
          try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
          }

          return "ok:" + file.getAbsolutePath();
        }
      } catch (Exception e) {
        Log.e(TAG, "saveTextFile failed", e);
        // Any exception, I/O failure included, becomes "error:" plus its message and is never
        // thrown back to JS.
        return "error:" + e.getMessage();
      }
    }

    /**
     * 将 assets 内打包图片写入图库。
     * @param assetPath 相对 assets/web/ 的路径，如 "pay/support-qr.jpg"
     * @param fileName  保存文件名
     */
    @JavascriptInterface
    public String saveAssetImage(String assetPath, String fileName) {
      try {
        // Paths containing ".." are rejected and a leading slash is stripped, so "/pay/x.jpg" is
        // read from assets "web/pay/x.jpg". The MIME type comes from fileName, not the asset: only
        // ".png" gives image/png, and everything else is image/jpeg.
        if (assetPath == null || assetPath.isEmpty() || assetPath.contains("..")) {
          return "error:非法路径";
        }
        if (assetPath.startsWith("/")) assetPath = assetPath.substring(1);
        if (fileName == null || fileName.isEmpty()) fileName = "support-qr.jpg";
        String lower = fileName.toLowerCase(Locale.ROOT);
        String mime = lower.endsWith(".png") ? "image/png" : "image/jpeg";

        try (java.io.InputStream in = getAssets().open("web/" + assetPath)) {
          byte[] buf = new byte[8192];
          // Android 10+ writes into a subfolder of shared Pictures and returns the name; the
          // fallthrough below writes to app-specific Pictures and returns the absolute path.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/VocabMaster");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return "error:无法创建图片";
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
              if (out == null) return "error:无法写入图片";
              int n;
              while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            return "ok:" + fileName;
          }
          // Reached only below Android 10.
          File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
          if (dir == null) return "error:存储不可用";
          File f = new File(dir, fileName);
          try (OutputStream out = new FileOutputStream(f)) {
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
          }
          return "ok:" + f.getAbsolutePath();
        }
      } catch (Exception e) {
        Log.e(TAG, "saveAssetImage failed", e);
        return "error:" + e.getMessage();
      }
    }
  }
}
