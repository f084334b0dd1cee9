/*
 * Tests the bridge's network and update calls against a real HTTPS server that serve() starts once
 * for the class on a free loopback port, answering each path from FILES. serve() makes a
 * self-signed key with the JDK's keytool and installs one TLS context both as the server's and as
 * the default for HttpsURLConnection, so the app's requests accept the certificate. Asynchronous
 * answers come back as page scripts, collected by scriptsUntil and parsed by payload; archive sets
 * what the package manager reports for a downloaded file.
 */
package com.evralin.vocabmaster;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * fetchJson and the update jobs, against an HTTPS server on 127.0.0.1 that the test trusts. The
 * JDK's TLS runs them, without Conscrypt, whose EC parameters the JDK's TLS cannot initialise.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetworkTest extends AppHarness {

  /**
   * Written by tests and read on the server's threads; entries stay for the whole class, so each
   * test puts the paths it needs.
   */
  private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
  private static String base;

  @BeforeClass
  public static void serve() throws Exception {
    File keys = new File(Files.createTempDirectory("vocab-tls").toFile(), "server.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret", "-alias", "server",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=IP:127.0.0.1").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys)) { store.load(in, "secret".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(store);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // The default factory applies to HttpsURLConnection instances created after this, the app's
    // included.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      byte[] body = FILES.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "https://127.0.0.1:" + server.getAddress().getPort();
  }

  @Before
  public void start() { launch(null); }

  @Test
  public void fetchJsonAnswersThroughTheFetchEvent() throws Exception {
    FILES.put("/words.json", "{\"词\":[\"apple\"]}".getBytes(UTF_8));
    // fetchJson answers pending at once and later evaluates __vmFetchEvent with the request id;
    // the body comes back as a JSON string, so its quotes appear escaped inside it.
    assertEquals("pending", bridge.fetchJson(base + "/words.json", "r1"));
    String js = last(scriptsUntil("__vmFetchEvent(\"r1\""));
    assertEquals("{\"ok\":true,\"body\":\"{\\\"词\\\":[\\\"apple\\\"]}\"}", payload(js).toString());
    assertEquals("pending", bridge.fetchJson(base + "/gone.json", "r2"));
    JSONObject failed = payload(last(scriptsUntil("__vmFetchEvent(\"r2\"")));
    assertFalse(failed.getBoolean("ok"));
    // A 404 is reported as ok false with the status in message.
    assertEquals("HTTP 404", failed.getString("message"));
    // An http URL and an empty request id are refused in the call itself.
    assertEquals("error:订阅源必须是 https 地址", bridge.fetchJson("http://127.0.0.1/words.json", "r3"));
    assertEquals("error:missing_req_id", bridge.fetchJson(base + "/words.json", ""));
  }

  @Test
  public void checkUpdateComparesTheManifestWithTheInstalledVersion() throws Exception {
    // The installed versionCode is 1, as appVersion shows, so a manifest at 2 is new and one at 1
    // is none.
    JSONObject found = check("{\"versionCode\":2,\"versionName\":\"1.1.0\",\"url\":\"" + base + "/app.apk\"}");
    assertEquals("new", found.getString("status"));
    assertEquals(2, found.getInt("latest"));
    assertEquals("1.1.0", found.getString("name"));
    assertEquals(base + "/app.apk", found.getString("url"));
    assertEquals("none", check("{\"versionCode\":1}").getString("status"));
    // A manifest without versionCode, or with an http download url, yields status error through
    // the event; only an http manifest URL is refused in the call.
    assertEquals("error", check("{\"versionName\":\"1.1.0\"}").getString("status"));
    assertEquals("error", check("{\"versionCode\":2,\"url\":\"http://127.0.0.1/app.apk\"}").getString("status"));
    assertEquals("error:更新源必须是 https 地址", bridge.checkUpdate("http://127.0.0.1/version.json"));
  }

  @Test
  public void downloadUpdateKeepsOnlyAVerifiedApk() throws Exception {
    // 600 KiB of zeros is 614400 bytes, the size the final event must report; archive(2, 2) makes
    // vocab-2.apk read as this package at code 2 with the installed signer.
    FILES.put("/app.apk", new byte[600 * 1024]);
    archive(2, 2);
    assertEquals("pending", bridge.downloadUpdate(base + "/app.apk", 2));
    List<String> events = scriptsUntil("\"downloaded\"");
    assertEquals(100, payload(events.get(events.size() - 2)).getInt("pct"));
    assertEquals("{\"ok\":true,\"size\":614400,\"file\":\"vocab-2.apk\"}", payload(last(events)).toString());
    assertTrue(bridge.hasUpdateReady());

    // Asked for code 3, the downloaded file reads as code 2, so the download must fail.
    archive(3, 2);
    bridge.downloadUpdate(base + "/app.apk", 3);
    assertFalse(payload(last(scriptsUntil("\"downloaded\""))).getBoolean("ok"));
    FILES.put("/small.apk", new byte[1000]);
    // small.apk is saved as vocab-2.apk, whose archive info still reads as valid, yet 1000 bytes
    // must still fail.
    bridge.downloadUpdate(base + "/small.apk", 2);
    assertFalse(payload(last(scriptsUntil("\"downloaded\""))).getBoolean("ok"));
    // The failures must leave the update folder empty, the earlier verified vocab-2.apk included.
    assertEquals(0, ApkProvider.dir(activity).list().length);
    assertFalse(bridge.hasUpdateReady());
  }

  @Test
  public void installUpdateOpensTheInstallerOnTheProvidersUri() throws Exception {
    assertTrue(bridge.installUpdate().startsWith("error:"));
    byte[] apk = "an update".getBytes(UTF_8);
    ApkProvider.dir(activity).mkdirs();
    // Writing the file straight to Updater.apkFile(activity, 2) makes it the ready update without
    // a download.
    Files.write(Updater.apkFile(activity, 2).toPath(), apk);
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());

    // Without the right to request installs, the answer is permission and the unknown-sources
    // settings page opens for this package.
    pm.setCanRequestPackageInstalls(false);
    assertEquals("permission", bridge.installUpdate());
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.evralin.vocabmaster", settings.getDataString());

    pm.setCanRequestPackageInstalls(true);
    assertEquals("ok", bridge.installUpdate());
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = install.getData();
    assertEquals("content://com.evralin.vocabmaster.apk/vocab-2.apk", uri.toString());
    // Reading the URI through the resolver goes through ApkProvider.openFile, which maps the last
    // path segment into ApkProvider.dir.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(apk, in.readAllBytes());
    }
  }

  @Test
  public void appVersionComesFromTheManifest() {
    assertEquals("1:1.0.0", bridge.appVersion());
  }

  private JSONObject check(String manifest) throws Exception {
    FILES.put("/version.json", manifest.getBytes(UTF_8));
    assertEquals("pending", bridge.checkUpdate(base + "/version.json"));
    return payload(last(scriptsUntil("\"check\"")));
  }

  /**
   * The package manager's part: the APK downloaded for targetCode reads as this package at
   * versionCode, signed as the installed app is.
   */
  private void archive(int targetCode, int versionCode) {
    // One signature serves as current and past signer, and is set on the installed package too, so
    // the archive's signers match the installed app's.
    SigningInfo signers = Shadow.newInstanceOf(SigningInfo.class);
    Signature[] installedSigner = {new Signature(new byte[] {1, 2, 3})};
    shadowOf(signers).setSignatures(installedSigner);
    shadowOf(signers).setPastSigningCertificates(installedSigner);
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());
    pm.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signers;
    PackageInfo info = new PackageInfo();
    info.packageName = activity.getPackageName();
    info.setLongVersionCode(versionCode);
    info.signingInfo = signers;
    // The archive info is keyed by absolute path, so it applies only to the file saved for
    // targetCode.
    pm.setPackageArchiveInfo(Updater.apkFile(activity, targetCode).getAbsolutePath(), info);
  }

  private static String last(List<String> scripts) { return scripts.get(scripts.size() - 1); }
}
