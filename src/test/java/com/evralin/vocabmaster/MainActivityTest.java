/*
 * Drives MainActivity under Robolectric through the bridge object and shadows that AppHarness
 * captures. It checks the loaded URL and theme colours, the loopback page server, speech,
 * notification permission, saved files, the file chooser, the back key and teardown. Each test
 * begins with start()'s launch without a route, and AppHarness.close destroys it afterwards so the
 * next launch can take the server port. Answers that background work posts back are read with
 * scriptsUntil, which runs the main looper until a script holding a marker is evaluated.
 */
package com.evralin.vocabmaster;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppHarness {

  private static final int LIGHT = Color.parseColor("#EEF1E5");
  private static final int DARK = Color.parseColor("#10140D");

  @Before
  public void start() { launch(null); }

  @Test
  public void startLoadsThePageFromTheLocalServerOnTheRoute() {
    assertEquals("http://127.0.0.1:45890/", shadowOf(web).getLastLoadedUrl());
    assertEquals(LIGHT, activity.getWindow().getStatusBarColor());
    assertEquals(LIGHT, shadowOf(web).getBackgroundColor());
    // close() must come before the second launch, so that the new activity's server can take port
    // 45890 again.
    close();
    launch("review");
    // The route extra reaches the page as a query parameter on the same root URL.
    assertEquals("http://127.0.0.1:45890/?route=review", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void pageServerServesTheAssetsUnderWeb() throws Exception {
    // The query string is not part of the asset path, so this request gets web/index.html as
    // text/html.
    HttpURLConnection page = get("/?route=review");
    assertEquals(200, page.getResponseCode());
    assertEquals("text/html", page.getContentType());
    assertTrue(new String(read(page.getInputStream()), UTF_8).contains("<h1>VocabMaster</h1>"));
    HttpURLConnection image = get("/pay/support-qr.jpg");
    assertEquals("image/jpeg", image.getContentType());
    assertArrayEquals(asset("pay/support-qr.jpg"), read(image.getInputStream()));
    // No asset under web/ makes assets.open fail, which LocalServer answers with 404.
    assertEquals(404, get("/missing.js").getResponseCode());
  }

  @Test
  public void speechAskedBeforeTheEngineIsReadyIsSpokenOnceWithEvents() throws Exception {
    // Before the engine's init callback, speak answers pending and keeps the text; once
    // readyEngine completes init, exactly one utterance must be spoken, reported as a start event
    // and then a done event with the id vocab-word.
    assertEquals("pending", bridge.speak("apple"));
    TextToSpeech tts = readyEngine();
    assertEquals(List.of("apple"), shadowOf(tts).getSpokenTextList());
    assertEquals(List.of(ttsEvent("start", "vocab-word"), ttsEvent("done", "vocab-word")),
        scriptsUntil("\"done\""));
  }

  @Test
  public void speechTakesLanguageRateAndIdFromThePage() throws Exception {
    TextToSpeech tts = readyEngine();
    assertEquals("error:empty", bridge.speak("  "));
    // Japanese is unavailable until addLanguageAvailability, so the first call reports the missing
    // tag; afterwards the engine switches to Locale.JAPANESE.
    assertEquals("error:no_lang:ja", bridge.speakLang("りんご", "ja"));
    ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
    assertEquals("ok", bridge.speakLang("りんご", "ja"));
    assertEquals(Locale.JAPANESE, shadowOf(tts).getCurrentLanguage());
    assertEquals("ok", bridge.speakLang("apple", "fr"));
    assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
    assertEquals("ok", bridge.speakUtterance("An apple a day.", "en", null, 0));
    // A null id and rate 0 are expected to give the id vocab-seg and rate 0.95; the engine stores
    // rates times 100, so 95.
    assertEquals((int) (0.95f * 100), rate(tts));
    assertTrue(scriptsUntil(ttsEvent("done", "vocab-seg")).contains(ttsEvent("start", "vocab-seg")));
    assertEquals("ok", bridge.speakUtterance("Fast.", "en", "s1", 3.0f));
    // A page rate of 3.0 would be 300, but 200 is expected, so the rate reaching the engine is
    // held to at most 2.0.
    assertEquals(200, rate(tts));
    bridge.stopSpeak();
    assertTrue(shadowOf(tts).isStopped());
  }

  @Test
  public void notificationPermissionIsAskedForAndReported() {
    assertEquals("denied", bridge.notificationPermission());
    assertEquals("ok", bridge.requestNotificationPermission());
    // The request is read only after idling the main looper, so the bridge may answer ok before
    // the request is issued.
    idle();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("ok", bridge.notificationPermission());
  }

  @Test
  public void statusBarFollowsThePageTheme() {
    View decor = activity.getWindow().getDecorView();
    bridge.setStatusBarDark(true);
    // idle() runs any theme change the bridge call posted; dark clears
    // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and light sets it again.
    idle();
    assertEquals(DARK, activity.getWindow().getStatusBarColor());
    assertEquals(DARK, shadowOf(web).getBackgroundColor());
    assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    bridge.setStatusBarDark(false);
    idle();
    assertEquals(LIGHT, activity.getWindow().getStatusBarColor());
    assertEquals(LIGHT, shadowOf(web).getBackgroundColor());
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
  }

  @Test
  public void backupIsSavedIntoDownloads() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The resolver shadow returns this stream when the Downloads row with id 1 is opened for
    // writing, the id the first insert here is expected to get.
    shadowOf(activity.getContentResolver()).registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out);
    assertEquals("ok:vocab-backup.json", bridge.saveTextFile("vocab-backup.json", "{\"词\":1}"));
    // The Chinese key surviving the round trip shows the text is written as UTF-8.
    assertEquals("{\"词\":1}", out.toString(UTF_8));
    assertEquals("error:文件名不能为空", bridge.saveTextFile("", "{}"));
    assertEquals("error:内容为空", bridge.saveTextFile("vocab-backup.json", null));
  }

  @Test
  public void bundledImageIsSavedIntoPictures() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), out);
    assertEquals("ok:support-qr.jpg", bridge.saveAssetImage("pay/support-qr.jpg", null));
    assertArrayEquals(asset("pay/support-qr.jpg"), out.toByteArray());
    assertTrue(bridge.saveAssetImage("../index.html", "x.png").startsWith("error:"));
  }

  @Test
  public void fileChooserHandsEachResultToThePageOnce() {
    // Three chooser rounds run: one Uri in the data, two in ClipData, then a cancel; each must
    // open an openable picker and answer its own callback once, a cancel with null.
    Uri a = Uri.parse("content://docs/a.json");
    Uri b = Uri.parse("content://docs/b.json");
    ClipData two = ClipData.newRawUri("", a);
    two.addItem(new ClipData.Item(b));
    List<Uri[]> got = new ArrayList<>();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    for (Intent data : Arrays.asList(new Intent().setData(a), clip(two), null)) {
      assertTrue(chrome.onShowFileChooser(web, got::add, new Params()));
      // getNextStartedActivityForResult takes the picker off the queue, so each round sees the one
      // its own onShowFileChooser started.
      ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
      assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
      shadowOf(activity).receiveResult(picker.intent,
          data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }
    assertEquals(3, got.size());
    assertArrayEquals(new Uri[] {a}, got.get(0));
    assertArrayEquals(new Uri[] {a, b}, got.get(1));
    assertEquals(null, got.get(2));
  }

  @Test
  public void backKeyAsksThePageThenHistoryThenCloses() {
    // evaluateJavascript hands back JSON, so the quoted true means the page handled back itself:
    // no history step and no finish.
    back("\"true\"");
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(true);
    back("\"false\"");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    back("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void resumeTellsThePageAndDestroyReleasesSpeechAndServer() throws Exception {
    // Launch already resumed once, which may have left the resume script as the last one;
    // evaluating an empty script first means the check below can only pass on a script from this
    // resume.
    web.evaluateJavascript("", null);
    controller.pause().resume();
    idle();
    assertEquals("window.__vmUpdateEvent&&window.__vmUpdateEvent('resume','{}')",
        shadowOf(web).getLastEvaluatedJavascript());
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Destroying the activity must shut the engine down and stop the server, so connecting to its
    // port is refused.
    close();
    assertTrue(shadowOf(tts).isShutdown());
    try {
      new Socket("127.0.0.1", 45890).close();
      fail("the page server still listens");
    } catch (ConnectException expected) {
    }
  }

  /** The engine's part: English is there, and init succeeds. */
  private static TextToSpeech readyEngine() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    // Calling the captured init listener with SUCCESS completes the engine's init from the test,
    // with English already available.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  private static int rate(TextToSpeech tts) {
    // TextToSpeech has no getter for the rate, so it is read from its private mParams bundle.
    Bundle params = ReflectionHelpers.getField(tts, "mParams");
    return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
  }

  private static String ttsEvent(String type, String id) {
    return "window.__vmTtsEvent&&window.__vmTtsEvent(\"" + type + "\",\"" + id + "\")";
  }

  private void back(String pageAnswer) {
    activity.onBackPressed();
    // The callback exists only after onBackPressed asked the page, so the reply is fed after the
    // press.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
  }

  private static Intent clip(ClipData data) {
    Intent i = new Intent();
    i.setClipData(data);
    return i;
  }

  private static HttpURLConnection get(String path) throws Exception {
    return (HttpURLConnection) new URL("http://127.0.0.1:45890" + path).openConnection();
  }

  private byte[] asset(String path) throws Exception {
    return read(activity.getAssets().open("web/" + path));
  }

  private static byte[] read(InputStream in) throws Exception {
    try (InputStream s = in) { return s.readAllBytes(); }
  }

  /** What the WebView hands over for a file input that takes any file. */
  private static class Params extends WebChromeClient.FileChooserParams {
    /**
     * createIntent adds no CATEGORY_OPENABLE, so the category the test checks must come from the
     * activity.
     */
    @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
    @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
  }
}
