/*
 * Checks a remote JSON manifest, downloads a newer APK and hands it to the system installer. check
 * fetches the manifest over https, compares its versionCode with the installed one and reports
 * through a Listener. The caller then passes the reported url and latest code to download, which
 * streams to a temporary file, renames it and verifies package name, version and signers against
 * the installed app. install later picks the newest .apk in the ApkProvider directory, the state
 * all these methods share. Both background tasks run on one worker thread, so a check and a
 * download never overlap.
 */
package com.evralin.vocabmaster;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * OTA 更新：
 * - 读取 version.json 比对 versionCode
 * - 后台下载安装包到 ApkProvider 的目录
 * - 校验：包名一致 + versionCode 一致 + 签名与已安装版本一致
 * - 通过 ApkProvider 给系统安装器授临时读权限，走系统原生安装流程
 */
public class Updater {

    private static final String TAG = "VocabMasterUpdate";
    /**
     * With a single thread, tasks run one at a time in submission order, and every Listener
     * callback arrives on this worker thread, not the main thread.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    static File dir(Context ctx) { return ApkProvider.dir(ctx); }

    /**
     * The name is keyed by versionCode, so code 42 gives vocab-42.apk in the shared directory.
     */
    static File apkFile(Context ctx, int code) { return new File(dir(ctx), "vocab-" + code + ".apk"); }

    /**
     * Returns 0 when the lookup fails, so any positive remote versionCode then counts as new.
     */
    static int currentCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /**
     * Returns an empty string on failure; the value also goes into the download User-Agent.
     */
    static String currentName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Events used here are "check", "progress" and "downloaded", each with a JSONObject payload.
     */
    public interface Listener { void onEvent(String event, JSONObject data); }

    /** 检查远程版本信息，回调结果（status: new/none/error） */
    static void check(Context ctx, String verUrl, Listener cb) {
        POOL.execute(() -> {
            JSONObject out = new JSONObject();
            try {
                // The 12000 ms value is used for both the connect and the read timeout.
                String json = httpGet(verUrl, 12000);
                JSONObject o = new JSONObject(json);
                int ver = o.optInt("versionCode", 0);
                String name = o.optString("versionName", "");
                String url = o.optString("url", "");
                String notes = o.optString("notes", "");
                boolean force = o.optBoolean("force", false);
                int cur = currentCode(ctx);
                // 解析不到版本号时报错，不能当成"已最新"
                if (ver <= 0) throw new Exception("version.json 里没有 versionCode");
                // A newer version must never be downloaded from a cleartext URL.
                if (ver > cur && !url.startsWith("https://")) throw new Exception("version.json 的 url 必须是 https 地址");
                out.put("status", ver > cur ? "new" : "none");
                out.put("latest", ver);
                // With no versionName in the manifest, a name is built from the code, so
                // versionCode 7 shows as "1.7".
                out.put("name", name.isEmpty() ? ("1." + ver) : name);
                out.put("url", url);
                out.put("notes", notes);
                out.put("force", force);
                out.put("size", o.optLong("size", 0));
                out.put("current", cur);
                out.put("currentName", currentName(ctx));
            } catch (Exception e) {
                Log.w(TAG, "check failed: " + e.getMessage());
                // The nested try is needed because JSONObject.put declares a checked
                // JSONException.
                try { out.put("status", "error"); out.put("message", e.getMessage() == null ? "检查失败" : e.getMessage()); } catch (Exception ignore) {}
            }
            // Runs exactly once per check, for both the success and the error payload.
            cb.onEvent("check", out);
        });
    }

    /** 后台下载安装包并校验，完成后回调 downloaded（ok/file/message） */
    static void download(Context ctx, String apkUrl, int targetCode, Listener cb) {
        POOL.execute(() -> {
            JSONObject out = new JSONObject();
            HttpURLConnection conn = null;
            try {
                // The URL is checked again here because the caller supplies it directly, not
                // through check.
                if (!apkUrl.startsWith("https://")) throw new Exception("安装包地址必须是 https");
                File d = dir(ctx);
                if (!d.exists() && !d.mkdirs()) throw new Exception("无法创建下载目录");
                File[] old = d.listFiles();
                // Clearing first means an older finished APK is gone, and hasDownloaded reports
                // false until this download succeeds. A failed delete is ignored.
                if (old != null) for (File f : old) { f.delete(); }  // 只保留最新那一份
                File target = apkFile(ctx, targetCode);
                // Writing to a ".part" file keeps the partial data out of install and
                // hasDownloaded, which only match names ending in ".apk".
                File part = new File(target.getPath() + ".part");

                conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "VocabMaster-Android/" + currentName(ctx));
                int code = conn.getResponseCode();
                if (code != 200) throw new Exception("下载失败，HTTP " + code);
                long total = conn.getContentLengthLong();
                // 512 * 1024 is 524288 bytes. An unknown length comes back as -1, which skips this
                // early check.
                if (total > 0 && total < 512 * 1024) throw new Exception("安装包太小，可能不是有效文件");
                emitProgress(cb, 0);

                long done = 0;
                int lastPct = -1;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // Example: total 10,000,000 and done 2,000,000 gives 20. An event is
                            // only sent after a rise of at least 2 points, and the value is capped
                            // at 99 so that 100 is only sent after verification.
                            int pct = (int) (done * 100 / total);
                            if (pct >= lastPct + 2 || pct == 100) { lastPct = pct; emitProgress(cb, Math.min(pct, 99)); }
                        }
                    }
                    fos.flush();
                }
                // 大小校验：小于 512KB 视为下载不完整
                if (done < 512 * 1024) throw new Exception("下载不完整");
                // The rename runs after try-with-resources has closed the stream, so the file is
                // complete on disk when it gets its ".apk" name.
                if (!part.renameTo(target)) throw new Exception("保存安装包失败");
                // A mismatch throws, and the catch below then deletes the renamed APK too.
                verifyPackage(ctx, target, targetCode);
                emitProgress(cb, 100);
                out.put("ok", true);
                out.put("size", target.length());
                out.put("file", target.getName());
                cb.onEvent("downloaded", out);
            } catch (Exception e) {
                // 任何失败都不留残片
                Log.w(TAG, "download failed: " + e.getMessage());
                try {
                    File[] fs = dir(ctx).listFiles();
                    // Wipes the whole directory, so a failed download leaves nothing for install
                    // to pick up.
                    if (fs != null) for (File f : fs) f.delete();
                    out.put("ok", false);
                    out.put("message", e.getMessage() == null ? "下载失败" : e.getMessage());
                } catch (Exception ignore) {}
                cb.onEvent("downloaded", out);
            } finally {
                // Runs on both paths, after the callback has already been sent.
                if (conn != null) conn.disconnect();
            }
        });
    }

    private static void emitProgress(Listener cb, int pct) {
        try {
            JSONObject p = new JSONObject();
            // Clamped to 0..100 whatever the caller passes.
            p.put("pct", Math.max(0, Math.min(100, pct)));
            cb.onEvent("progress", p);
        } catch (Exception ignore) {}
    }

    /** 校验下载好的 APK：包名、版本号、签名必须和已安装版本一致 */
    private static void verifyPackage(Context ctx, File apk, int targetCode) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        // The same flags are used for the archive and for the installed package, so both sides are
        // read the same way.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // Returns null for a file the package manager cannot parse, such as a truncated or non-APK
        // download.
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (pi == null) throw new Exception("安装包解析失败，可能下载不完整");
        if (!ctx.getPackageName().equals(pi.packageName)) throw new Exception("包名不匹配：" + pi.packageName);
        long vc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        if (vc != targetCode) throw new Exception("版本号不匹配：期望 " + targetCode + "，实际 " + vc);
        PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), flags);
        Signature[] os = signaturesOf(installed, flags);
        Signature[] ns = signaturesOf(pi, flags);
        // Signers must match in count and order, then byte for byte below.
        if (os == null || ns == null || os.length != ns.length) throw new Exception("签名校验失败");
        for (int i = 0; i < os.length; i++) {
            if (!Arrays.equals(os[i].toByteArray(), ns[i].toByteArray())) {
                throw new Exception("签名不一致，这个安装包不是同一个来源，拒绝安装");
            }
        }
    }

    private static Signature[] signaturesOf(PackageInfo pi, int flags) {
        if (pi == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (pi.signingInfo == null) return null;
            // With several signers the current content signers are compared. With one signer the
            // whole certificate history is compared, so both APKs must share the same rotation
            // history.
            return pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
        }
        return pi.signatures;
    }

    /** 查询失败时当作允许安装 */
    static boolean canInstall(Context ctx) {
        // install uses this result to decide whether to open the permission screen.
        try { return ctx.getPackageManager().canRequestPackageInstalls(); }
        catch (Exception e) { return true; }
    }

    static void openPermissionSettings(Context ctx) {
        try {
            // Opens the per-app unknown-sources screen for this package, falling back to the
            // general security settings if that fails.
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK is required because ctx need not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception ignore) {}
        }
    }

    /** 启动系统安装器。返回 "ok" / "permission" / "error:原因" */
    static String install(Context ctx) {
        try {
            File[] fs = dir(ctx).listFiles((d, n) -> n.endsWith(".apk"));
            if (fs == null || fs.length == 0) return "error:没有可安装的更新包，请先下载";
            File apk = fs[0];
            // Picks the most recently modified APK. download normally leaves only one, since it
            // clears the directory first.
            for (File f : fs) if (f.lastModified() > apk.lastModified()) apk = f;
            // The caller gets "permission" and has to call install again once the user has granted
            // the right.
            if (!canInstall(ctx)) { openPermissionSettings(ctx); return "permission"; }
            Uri uri = ApkProvider.uriFor(ctx, apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer reads the content URI from ApkProvider, so it needs this temporary
            // read grant.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return "ok";
        } catch (Exception e) {
            Log.e(TAG, "install failed", e);
            return "error:" + (e.getMessage() == null ? "打开安装器失败" : e.getMessage());
        }
    }

    static boolean hasDownloaded(Context ctx) {
        File[] fs = dir(ctx).listFiles((d, n) -> n.endsWith(".apk"));
        return fs != null && fs.length > 0;
    }

    private static String httpGet(String url, int timeoutMs) throws Exception {
        // A null URL is rejected here too, before any connection is opened.
        if (url == null || !url.startsWith("https://")) throw new Exception("更新源必须是 https 地址");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Accept", "application/json");
            // 避免拿到缓存的旧版 version.json
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "VocabMaster-Android");
            int code = c.getResponseCode();
            if (code != 200) throw new Exception("更新源返回 HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int n, chunks = 0;
                while ((n = in.read(buf)) > 0) {
                    // 按读取次数限制内容大小
                    if (chunks++ > 512) throw new Exception("更新源内容过大");
                    bos.write(buf, 0, n);
                }
                // 全部读完后再解码，跨两次读取的多字节字符不会被拆坏
                return bos.toString("UTF-8");
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
