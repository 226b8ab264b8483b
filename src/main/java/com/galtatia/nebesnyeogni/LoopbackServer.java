/*
 * Serves a fixed set of assets over HTTP/1.1 on a free loopback port, reachable only under a
 * random path prefix made for each instance. A daemon acceptor thread hands each connection to a
 * bounded pool, and serve reads one request, checks the Host header, method and name, opens the
 * asset through the Source and writes a full body, one byte range of a WAV file, or an error.
 * Sockets being served are kept in a shared set so close can shut the listener, those sockets and
 * the pool. Every response closes its connection.
 */
package com.galtatia.nebesnyeogni;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Minimal bounded loopback HTTP/1.1 server for the album's static assets. */
final class LoopbackServer implements Closeable {
    interface Source { Asset open(String name) throws IOException; }
    /**
     * serve reads exactly the computed byte count from stream(offset); a stream that ends sooner
     * raises EOFException and the connection is dropped.
     */
    interface Asset extends Closeable { long size(); InputStream stream(long offset) throws IOException; }
    /**
     * Accepts audio/01.wav through audio/18.wav only; "audio/00.wav" or "audio/19.wav" get 404.
     */
    private static final Pattern WAV = Pattern.compile("audio/(0[1-9]|1[0-8])\\.wav");
    /**
     * Matches one range only, so a list such as "bytes=0-1,5-6" fails and gets 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final Source source; private final ServerSocket listener; private final Thread acceptor;
    /**
     * Thirty-two hex characters between slashes; requests outside this prefix get 404, so clients
     * need the URL from base().
     */
    private final String prefix = "/" + UUID.randomUUID().toString().replace("-", "") + "/";
    /**
     * Four core threads, up to six, with sixteen queued tasks; past that execute throws and accept
     * closes the socket unserved.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 6, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
    /**
     * Sockets enter the set before being queued and leave it in serve's finally or on rejection;
     * closed is volatile so the accept loop sees close().
     */
    private final Set<Socket> active = ConcurrentHashMap.newKeySet(); private volatile boolean closed;

    LoopbackServer(Source source) throws IOException {
        this.source = source;
        listener = new ServerSocket();
        // Port 0 lets the system pick a free port; backlog is 16.
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        acceptor = new Thread(this::accept, "Album HTTP accept"); acceptor.setDaemon(true); acceptor.start();
    }
    String base() { return "http://127.0.0.1:" + listener.getLocalPort() + prefix; }

    /**
     * listener.close() makes accept throw; that exception is not logged once closed is set.
     */
    private void accept() { while (!closed) try {
        Socket s = listener.accept(); active.add(s);
        try { pool.execute(() -> serve(s)); } catch (RejectedExecutionException busy) { active.remove(s); s.close(); }
    } catch (IOException e) { if (!closed) log(e); } }

    private static void log(Exception e) { System.err.println("Album server: " + e); }

    private void serve(Socket socket) {
        try (socket) {
            // A client silent for ten seconds raises a timeout IOException, caught below, which
            // ends the connection.
            socket.setSoTimeout(10000);
            InputStream raw = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 65536);
            // Null means the client closed before sending any byte.
            String request = line(raw); if (request == null) return;
            String[] parts = request.split(" "); if (parts.length != 3) { fail(out, 400, "Bad Request", ""); return; }
            Map<String,String> headers = new HashMap<>(); boolean complete = false;
            // At most 64 header lines are read; if none of them is the blank line the request gets
            // 431.
            for (int i = 0; i < 64; i++) { String h = line(raw); if (h == null) return; if (h.isEmpty()) { complete = true; break; }
                int split = h.indexOf(':'); if (split <= 0) { fail(out,400,"Bad Request",""); return; }
                // Repeated header names are joined with commas.
                headers.merge(h.substring(0, split).trim().toLowerCase(Locale.ROOT), h.substring(split + 1).trim(), (a,b)->a+","+b); }
            if (!complete) { fail(out, 431, "Request Header Fields Too Large", ""); return; }
            if (!("127.0.0.1:" + listener.getLocalPort()).equals(headers.get("host"))) { fail(out, 403, "Forbidden", ""); return; }
            boolean head = parts[0].equals("HEAD"); if (!head && !parts[0].equals("GET")) { fail(out,405,"Method Not Allowed","Allow: GET, HEAD\r\n"); return; }
            String target = parts[1].split("\\?", 2)[0];
            if (!target.startsWith(prefix)) { fail(out, 404, "Not Found", ""); return; }
            // The bare prefix maps to index.html.
            String name = target.substring(prefix.length()); if (name.isEmpty()) name = "index.html";
            boolean wav = WAV.matcher(name).matches();
            String type = wav ? "audio/wav" : name.equals("index.html") ? "text/html; charset=utf-8"
                : name.equals("nebesnyeogni.json") ? "application/json; charset=utf-8" : null;
            if (type == null) { fail(out, 404, "Not Found", ""); return; }
            Asset opened;
            try { opened = source.open(name); } catch (IOException assetFailure) { fail(out, 404, "Not Found", ""); return; }
            try (Asset asset = opened) {
                // An empty asset gives last = -1, so a full response has zero bytes.
                long length = asset.size(), first = 0, last = length - 1; boolean partial = false;
                String range = headers.get("range");
                if (wav && !head) {
                    // When If-Range is present the range is ignored and the whole file is sent.
                    if (range != null && headers.containsKey("if-range")) range = null;
                    if (range != null) {
                        Matcher matcher = RANGE.matcher(range); boolean valid = matcher.matches();
                        if (valid) {
                            try {
                                String low = matcher.group(1), high = matcher.group(2);
                                // "bytes=-N" asks for the last N bytes
                                if (low.isEmpty()) { long suffix = Long.parseLong(high); if (suffix <= 0) valid = false; else first = Math.max(0, length - suffix); }
                                else { first = Long.parseLong(low); if (!high.isEmpty()) last = Math.min(last, Long.parseLong(high)); }
                            } catch (NumberFormatException badNumber) { valid = false; }
                        }
                        // For a 1000-byte file, "bytes=-200" gives 800-999, "bytes=900-5000"
                        // clamps to 900-999, and "bytes=1000-" or "bytes=-0" gets 416.
                        if (!valid || first >= length || first > last) {
                            fail(out, 416, "Range Not Satisfiable", "Accept-Ranges: bytes\r\nContent-Range: bytes */" + length + "\r\n"); return;
                        }
                        partial = true;
                    }
                }
                long bytes = last - first + 1;
                String extra = wav ? "Accept-Ranges: bytes\r\n" : "";
                if (partial) extra += "Content-Range: bytes " + first + "-" + last + "/" + length + "\r\n";
                if (name.equals("index.html")) extra += "Content-Security-Policy: default-src 'none'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self'; connect-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'\r\n";
                // HEAD skips range handling and reports the full length with no body.
                if (head) { headers(out, 200, "OK", type, length, extra); out.flush(); return; }
                // The stream starts at first, so only the bytes of the range are read.
                try (InputStream body = asset.stream(first)) {
                    headers(out, partial ? 206 : 200, partial ? "Partial Content" : "OK", type, bytes, extra);
                    byte[] buffer = new byte[65536]; long remaining = bytes;
                    while (remaining > 0) { int read = body.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        // Each read is capped by remaining, so no more than the advertised
                        // Content-Length is written.
                        if (read < 0) throw new EOFException("Asset ended early"); out.write(buffer, 0, read); remaining -= read; }
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        }
        finally { active.remove(socket); }
    }

    /**
     * Reads bytes up to a line feed, drops carriage returns and decodes as ASCII; returns null on
     * end of input before any byte, throws EOFException on a partial line and IOException beyond
     * 8192 bytes.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); int value;
        while ((value = in.read()) >= 0) { if (value == '\n') return out.toString(StandardCharsets.US_ASCII.name()); if (value != '\r') out.write(value);
            if (out.size() > 8192) throw new IOException("Header line too long"); }
        if (out.size() != 0) throw new EOFException(); return null;
    }
    /**
     * Each entry in extra must end with CRLF; the final CRLF closes the header block.
     */
    private static void headers(OutputStream out, int code, String reason, String type, long length, String extra) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nContent-Type: " + type + "\r\nContent-Length: " + length + "\r\n" + extra + "\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
    }
    /**
     * Sends a text/plain header with Content-Length 0 and no body.
     */
    private static void fail(OutputStream out, int code, String reason, String extra) throws IOException {
        headers(out, code, reason, "text/plain", 0, extra); out.flush();
    }
    /**
     * The flag is set before closing the listener so accept neither logs nor loops; closing
     * sockets ends blocked reads in serve, and shutdownNow drops queued tasks and interrupts
     * workers.
     */
    @Override public void close() {
        closed = true; try { listener.close(); } catch (IOException ignored) {}
        for (Socket socket : active) try { socket.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }
}
