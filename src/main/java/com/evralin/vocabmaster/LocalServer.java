/*
 * Serves the page from the app's assets folder web/ over HTTP on the loopback interface, so the
 * WebView loads it from http://127.0.0.1:<port>/. "/" gives index.html; the query string is not
 * part of the path; a missing file is a 404.
 */
package com.evralin.vocabmaster;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

public class LocalServer extends NanoHTTPD {

  private final AssetManager assets;

  public LocalServer(AssetManager assets, int port) {
    super("127.0.0.1", port);
    this.assets = assets;
  }

  @Override
  public Response serve(IHTTPSession session) {
    String path = session.getUri();
    if (path.endsWith("/")) path += "index.html";
    try {
      InputStream in = assets.open("web" + path);
      return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), in);
    } catch (IOException e) {
      return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404 未找到：" + path);
    }
  }
}
