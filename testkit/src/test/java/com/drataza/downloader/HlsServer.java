/*
 * Serves in-memory playlists and segments on a loopback port the system picks, counting every
 * request by path. Tests fill it through put and media, change required headers and segment delay
 * while it runs, and stop it to cut the network; handlers run on pool threads, hence the
 * concurrent maps and volatile delay.
 */
package com.drataza.downloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests: serves playlists and segments held in memory and
 * counts the requests for each path.
 */
final class HlsServer {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** Request headers that every request must carry, such as "Cookie" -> "session=1". */
    final Map<String, String> required = new ConcurrentHashMap<>();
    volatile int segmentDelayMs;

    HlsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets delayed segment requests run side by side without holding up playlist
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before the lookup, so requests answered 404 or 403 count too.
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        byte[] body = files.get(path);
        // Every required header must be present with its exact value; only the first value of a
        // repeated header is compared.
        boolean allowed = required.entrySet().stream()
                .allMatch(h -> h.getValue().equals(exchange.getRequestHeaders().getFirst(h.getKey())));
        if (segmentDelayMs > 0 && path.endsWith(".ts")) {
            try {
                Thread.sleep(segmentDelayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A missing path gives 404 even when headers are wrong; length -1 sends the headers with
        // no body.
        int status = body == null ? 404 : allowed ? 200 : 403;
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        if (status == 200) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    void put(String path, String text) {
        files.put(path, text.getBytes());
    }

    /** Serves path + ".m3u8", a media playlist of n segments of 2.5 s (path_0.ts ...), with tags in its header. */
    String media(String path, int n, String tags) {
        // Entries are relative to the playlist: media("/a/hi", 4, "") writes /a/hi.m3u8 listing
        // hi_0.ts to hi_3.ts and stores /a/hi_0.ts to /a/hi_3.ts; the return is a path, so callers
        // wrap it in url().
        String name = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:3\n").append(tags);
        for (int i = 0; i < n; i++) {
            playlist.append("#EXTINF:2.5,\n").append(name).append('_').append(i).append(".ts\n");
            files.put(path + "_" + i + ".ts", segment(path, i));
        }
        // Ending with #EXT-X-ENDLIST makes the list complete; the live-stream test leaves it out.
        put(path + ".m3u8", playlist.append("#EXT-X-ENDLIST\n").toString());
        return path + ".m3u8";
    }

    static byte[] segment(String path, int i) {
        // One line naming path and index repeats 200 times, e.g. "/a/lo#0\n" gives 1600 bytes, so
        // no two segments share content.
        return (path + "#" + i + "\n").repeat(200).getBytes();
    }

    void stop() {
        server.stop(0);
    }
}
