/*
 * Launches the app's launcher Activity under Robolectric and checks, over real sockets, the HTTP
 * answers of the loopback server it starts: page and JSON types, byte ranges, HEAD, refusals, and
 * that destroying the Activity stops the server. Each test launches its own Activity and reads the
 * base URL its WebView loaded. It then talks to that base with HttpURLConnection through get(), or
 * with raw() when the request must be malformed or shaped in a way HttpURLConnection would not
 * send.
 */
package com.galtatia.nebesnyeogni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /** Launches the manifest's launcher Activity as Android would. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the launch intent from the package manager tests whatever Activity the manifest
        // declares as launcher, not a fixed class; setup() then drives it through create, start
        // and resume.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
    private static String url(Activity activity) {
        // setContentView puts the WebView straight under android.R.id.content, so child 0 is it,
        // and the shadow reports the URL given to loadUrl, which is the server's base.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }
    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Nothing is sent until the response code or a stream is read. The If-Range tag "old" never
     * matches, so the server must ignore Range and answer in full.
     */
    private static HttpURLConnection get(String url, String range, boolean ifRange) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        if (ifRange) c.setRequestProperty("If-Range", "\"old\"");
        return c;
    }
    /** Sends raw bytes to the server and returns all that it answers. */
    private static String raw(String base, String request) throws Exception {
        URL u = new URL(base);
        try (Socket s = new Socket(u.getHost(), u.getPort())) {
            // readAllBytes reads to end of stream, so this returns only once the server closes the
            // connection after its answer.
            s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }
    private static String request(String method, String target, String host) {
        // Tests pass the base's host:port as Host to be accepted; "localhost" without the port is
        // answered 403.
        return method + " " + target + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n";
    }

    @Test public void opensAlbum() throws Exception {
        Activity activity = launch().get(); String base = url(activity);
        System.out.println("Album open at " + base);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        HttpURLConnection c = get(base, null, false);
        assertEquals(200, c.getResponseCode()); assertEquals("text/html; charset=utf-8", c.getContentType());
        assertTrue(c.getHeaderField("Content-Security-Policy").contains("connect-src 'self'"));
        assertTrue(body(c).contains("fetch('nebesnyeogni.json')"));
    }

    @Test public void servesTrackList() throws Exception {
        HttpURLConnection c = get(url(launch().get()) + "nebesnyeogni.json", null, false);
        assertEquals(200, c.getResponseCode()); assertEquals("application/json; charset=utf-8", c.getContentType());
        JSONArray tracks = new JSONObject(body(c)).getJSONArray("tracks");
        assertEquals(18, tracks.length());
        for (int i = 0; i < 18; i++) assertEquals(String.format("audio/%02d.wav", i + 1), tracks.getJSONObject(i).getString("file"));
    }

    @Test public void playsTrackWithRanges() throws Exception {
        Activity activity = launch().get(); String track = url(activity) + "audio/01.wav";
        byte[] whole; try (InputStream in = activity.getAssets().open("audio/01.wav")) { whole = in.readAllBytes(); }
        int n = whole.length;
        HttpURLConnection c = get(track, null, false);
        assertEquals(200, c.getResponseCode()); assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertEquals(n, c.getContentLengthLong()); assertArrayEquals(whole, c.getInputStream().readAllBytes());
        // Each row is {header, first, last}. A suffix range counts from the end: with n = 100,
        // "bytes=-96" gives first 100 - 96 = 4 and last 99, and "bytes=8-" runs to n - 1.
        for (Object[] r : new Object[][] {{"bytes=0-3", 0, 3}, {"bytes=8-", 8, n - 1}, {"bytes=-" + (n - 4), 4, n - 1}}) {
            c = get(track, (String) r[0], false); int first = (Integer) r[1], last = (Integer) r[2];
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes " + first + "-" + last + "/" + n, c.getHeaderField("Content-Range"));
            // copyOfRange excludes its end index, so last + 1 keeps the inclusive last byte.
            assertArrayEquals(Arrays.copyOfRange(whole, first, last + 1), c.getInputStream().readAllBytes());
        }
        // A start equal to the length lies past the last byte, and more than one range is not
        // served; both get 416 with the total length in Content-Range.
        for (String range : new String[] {"bytes=" + n + "-", "bytes=0-1,5-6"}) {
            c = get(track, range, false);
            assertEquals(416, c.getResponseCode()); assertEquals("bytes */" + n, c.getHeaderField("Content-Range"));
        }
        c = get(track, "bytes=0-3", true);
        assertEquals(200, c.getResponseCode()); assertArrayEquals(whole, c.getInputStream().readAllBytes());
    }

    @Test public void headGivesLengthWithoutBody() throws Exception {
        String base = url(launch().get()), host = new URL(base).getAuthority();
        String answer = raw(base, request("HEAD", new URL(base).getPath() + "audio/02.wav", host));
        // 8044 is the byte length of the audio/02.wav asset; HEAD sends no body, so the answer
        // ends at the blank line after the headers.
        assertTrue(answer.startsWith("HTTP/1.1 200 ")); assertTrue(answer.contains("\r\nContent-Length: 8044\r\n"));
        assertTrue(answer.endsWith("\r\n\r\n"));
    }

    @Test public void refusesWhatIsNotForTheApp() throws Exception {
        String base = url(launch().get()), host = new URL(base).getAuthority(), path = new URL(base).getPath();
        // A request line without an HTTP version is answered 400.
        assertTrue(raw(base, "GET /\r\n\r\n").startsWith("HTTP/1.1 400 "));
        assertTrue(raw(base, "GET " + path + " HTTP/1.1\r\nno colon\r\n\r\n").startsWith("HTTP/1.1 400 "));
        assertTrue(raw(base, request("GET", path, "localhost")).startsWith("HTTP/1.1 403 "));
        // A path outside the base is 404 even if an asset of that name exists, as is a track past
        // the 18 listed.
        assertTrue(raw(base, request("GET", "/index.html", host)).startsWith("HTTP/1.1 404 "));
        assertTrue(raw(base, request("GET", path + "audio/19.wav", host)).startsWith("HTTP/1.1 404 "));
        String post = raw(base, request("POST", path, host));
        // Only GET and HEAD are served; 405 names them in Allow.
        assertTrue(post.startsWith("HTTP/1.1 405 ")); assertTrue(post.contains("\r\nAllow: GET, HEAD\r\n"));
        // No blank line follows the 65 header lines, so the server must answer 431 once the count
        // is too high rather than wait for the headers to end.
        assertTrue(raw(base, "GET " + path + " HTTP/1.1\r\n" + "X: y\r\n".repeat(65)).startsWith("HTTP/1.1 431 "));
    }

    @Test public void closesServerOnDestroy() throws Exception {
        ActivityController<Activity> controller = launch(); URL base = new URL(url(controller.get()));
        controller.pause().stop().destroy();
        // After destroy nothing listens on the port, so connecting is refused.
        assertThrows(ConnectException.class, () -> new Socket(base.getHost(), base.getPort()).close());
    }
}
