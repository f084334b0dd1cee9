/*
 * Holds the downloaded update APKs in an app-private folder and serves them read-only to the
 * system installer as content://<package>.apk/<file name>; the installer gets a temporary read
 * grant with the install intent.
 */
package com.evralin.vocabmaster;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkProvider extends ContentProvider {

  /** 更新包所在的私有目录 */
  static File dir(Context ctx) { return new File(ctx.getFilesDir(), "updates"); }

  /** dir 里某个文件的 content URI */
  static Uri uriFor(Context ctx, File apk) {
    return new Uri.Builder().scheme("content").authority(ctx.getPackageName() + ".apk")
        .appendPath(apk.getName()).build();
  }

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only a plain file name inside dir is served, and only for reading.
    File f = new File(dir(getContext()), new File(uri.getLastPathSegment()).getName());
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
