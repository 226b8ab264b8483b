/*
 * The launcher Activity: serves the app's own assets through a LoopbackServer and shows its base()
 * in a WebView built in code. Destroying the Activity closes the server.
 */
package com.galtatia.nebesnyeogni;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class AlbumActivity extends Activity {
    private LoopbackServer server; private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try { server = new LoopbackServer(this::asset); } catch (IOException e) { throw new UncheckedIOException(e); }
        web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); setContentView(web); web.loadUrl(server.base());
    }
    @Override protected void onDestroy() { web.destroy(); server.close(); super.onDestroy(); }

    /** A missing asset throws here, so the server answers 404; a fresh asset stream's available() is its whole length. */
    private LoopbackServer.Asset asset(String name) throws IOException {
        long size; try (InputStream in = getAssets().open(name)) { size = in.available(); }
        return new LoopbackServer.Asset() {
            @Override public long size() { return size; }
            @Override public InputStream stream(long offset) throws IOException {
                InputStream in = getAssets().open(name);
                for (long left = offset, n; left > 0; left -= n) if ((n = in.skip(left)) <= 0) { in.close(); throw new EOFException(); }
                return in;
            }
            @Override public void close() {}
        };
    }
}
