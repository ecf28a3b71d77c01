/*
 * Defines the behaviour both gateways must show and checks it against streams that HlsServer
 * serves from memory on a loopback port, with a fresh server, gateway and temporary folder per
 * test. The test object itself is the gateway's listener, recording preparation, info pairs and
 * error pairs, and every wait goes through await, which idles the Robolectric main looper so
 * posted callbacks run. Subclasses supply the gateway, how to halt it, how audio durations are
 * read and any extra request settings; tests call prepare, then start or download.
 */
package com.drataza.downloader;

import static com.drataza.downloader.HTTPStreamingGateway.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The jobs that both parts' HTTPStreamingGateway offer, run by each part's test through its own
 * gateway against streams served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTest implements OnPreparedListener, OnInfoListener, OnErrorListener {
    /**
     * A new temporary folder per test is the download root and is deleted afterwards, so downloads
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected HlsServer server;
    protected HTTPStreamingGateway gateway;
    protected String root;
    protected boolean prepared;
    /**
     * Entries are {what, extra} in arrival order; nothing clears this list, so got() also sees
     * events from earlier prepares in the same test.
     */
    protected final List<int[]> infos = new ArrayList<>();
    protected final List<int[]> errors = new ArrayList<>();

    /** A gateway set up as an app of this part sets one up. */
    protected abstract HTTPStreamingGateway newGateway();

    /** Ends the download after the current segment: stop in 001, pause in 002. */
    protected abstract void halt();

    /** Seconds of the named audio track on disk. */
    protected abstract int audioDuration(String name);

    /** Sets the part's request settings on the gateway; returns the headers they make. */
    protected Map<String, String> requestSettings() {
        // The default sets only a cookie; an override may add headers as long as the returned map
        // lists every header the server must then require.
        gateway.setCookie("session=42");
        return Map.of("Cookie", "session=42");
    }

    @Before
    public void setUp() throws IOException {
        server = new HlsServer();
        root = folder.getRoot().getPath();
        // The server exists first so stream URLs can be built, and all three listeners are set
        // before any test runs; a gateway lacking the info and error listeners throws on
        // asyncPrepare.
        gateway = newGateway();
        gateway.setOnPreparedListener(this);
        gateway.setOnInfoListener(this);
        gateway.setOnErrorListener(this);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Override
    public void onPrepared(HTTPStreamingGateway g) {
        prepared = true;
    }

    @Override
    public boolean onInfo(HTTPStreamingGateway g, int what, int extra) {
        infos.add(new int[] {what, extra});
        return true;
    }

    @Override
    public boolean onError(HTTPStreamingGateway g, int what, int extra) {
        errors.add(new int[] {what, extra});
        return true;
    }

    /** Idles the main looper, where the gateway's events arrive, until done holds. */
    protected static void await(BooleanSupplier done) {
        // Allows 20 s in all; each round sleeps 10 ms, then idles the main looper so queued
        // gateway callbacks run and can change what done reads.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected boolean got(int what) {
        return infos.stream().anyMatch(info -> info[0] == what);
    }

    protected int error() {
        // Code of the first error, or 0 when none arrived; tests compare with 0 to mean success.
        return errors.isEmpty() ? 0 : errors.get(0)[0];
    }

    protected void prepare(String url) {
        // Both are reset before the call so a result left by an earlier prepare cannot end the
        // wait early.
        prepared = false;
        errors.clear();
        gateway.setUri(url);
        gateway.asyncPrepare();
        await(() -> prepared || !errors.isEmpty());
    }

    protected void start(int quality) {
        // Root and quality must precede start(); the quality is an index in playlist order, so 0
        // is the first variant listed.
        gateway.setDownloadRootPath(root);
        gateway.selectQualityByIndex(quality);
        gateway.start();
    }

    protected void download(int quality) {
        start(quality);
        await(() -> got(DOWNLOADER_INFO_DOWNLOAD_COMPLETED) || !errors.isEmpty());
    }

    /** Two qualities, the higher first, of four segments of 2.5 s. */
    protected String stream(String dir) {
        // Each variant runs 4 × 2.5 s = 10 s, the duration the tests expect; hi is listed first at
        // 800000 bit/s, lo second at 400000.
        server.media(dir + "/hi", 4, "");
        server.media(dir + "/lo", 4, "");
        server.put(dir + "/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhi.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180\nlo.m3u8\n");
        return server.url(dir + "/master.m3u8");
    }

    /** One quality with two audio renditions and one subtitle rendition, two segments each. */
    protected String streamWithTracks() {
        for (String name : new String[] {"v", "en", "fr", "sub"}) {
            server.media("/t/" + name, 2, "");
        }
        // The subtitle name has a comma inside quotes, so it survives only if quoted attribute
        // values are read whole.
        server.put("/t/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"French\",LANGUAGE=\"fr\",DEFAULT=NO,URI=\"fr.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Subs, forced\",LANGUAGE=\"de\",FORCED=YES,URI=\"sub.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000,AUDIO=\"a\",SUBTITLES=\"s\"\nv.m3u8\n");
        return server.url("/t/master.m3u8");
    }

    protected long filesHolding(byte[] content) throws IOException {
        try (Stream<Path> files = Files.walk(folder.getRoot().toPath())) {
            // Counts regular files whose whole content equals the bytes; the IOException is
            // wrapped because the lambda cannot throw it, and try closes the walk.
            return files.filter(Files::isRegularFile).filter(file -> {
                try {
                    return Arrays.equals(Files.readAllBytes(file), content);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).count();
        }
    }

    @Test
    public void prepareGivesQualitiesInPlaylistOrderAndDuration() {
        // No qualities exist before preparation; index 2 below is past the two variants and gives
        // 0 rather than an exception.
        assertEquals(0, gateway.getNbQualities());
        prepare(stream("/a"));
        assertTrue(prepared);
        assertEquals(2, gateway.getNbQualities());
        assertEquals(800000, gateway.getBitrateByIndex(0));
        assertEquals(400000, gateway.getBitrateByIndex(1));
        assertEquals(0, gateway.getBitrateByIndex(2));
        assertEquals(10, gateway.getDuration());
    }

    @Test
    public void prepareReportsWhyAStreamCannotBeDownloaded() {
        // This gateway has a prepared listener but no info or error listener, so asyncPrepare
        // throws IllegalStateException.
        HTTPStreamingGateway unheard = newGateway();
        unheard.setOnPreparedListener(this);
        unheard.setUri(stream("/a"));
        assertThrows(IllegalStateException.class, unheard::asyncPrepare);

        // A 404 reports BAD_URL, a playlist without #EXT-X-ENDLIST counts as live, and
        // #EXT-X-ALLOW-CACHE:NO gives its own error; none reaches onPrepared.
        prepare(server.url("/missing.m3u8"));
        assertEquals(DOWNLOADER_ERROR_BAD_URL, error());
        server.put("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:2.5,\nlive_0.ts\n");
        prepare(server.url("/live.m3u8"));
        assertEquals(DOWNLOADER_ERROR_LIVE_UNSUPPORTTED, error());
        prepare(server.url(server.media("/nocache", 2, "#EXT-X-ALLOW-CACHE:NO\n")));
        assertEquals(DOWNLOADER_ERROR_CACHEALLOWFLAG_NO, error());
        assertFalse(prepared);
    }

    @Test
    public void downloadRunsToCompletion() throws IOException {
        String url = stream("/a");
        prepare(url);
        download(1);
        assertEquals(0, error());
        // reduce keeps the last progress event, whose extra must be 100.
        int[] progress = infos.stream().filter(i -> i[0] == DOWNLOADER_INFO_DOWNLOAD_PROGRESS).reduce((a, b) -> b).get();
        assertEquals(100, progress[1]);
        assertTrue(got(DOWNLOADER_INFO_DOWNLOAD_SPEED));
        // Index 1 is the 400000 bit/s variant, so only lo segments land on disk, each exactly once
        // since every segment body differs.
        assertEquals(400000, gateway.getCurrentBitrate());
        assertEquals(gateway.getDuration(), gateway.getDownloadedDuration());
        for (int i = 0; i < 4; i++) {
            assertEquals(1, filesHolding(HlsServer.segment("/a/lo", i)));
        }
        assertArrayEquals(new String[] {url}, getDownloadedURLs(root));
    }

    @Test
    public void startAfterHaltResumesWithoutFetchingAgain() throws InterruptedException {
        prepare(stream("/a"));
        // At 300 ms per segment the four take at least 1.2 s, leaving time to halt after the first
        // progress; the 1.5 s sleep lets the segment in flight settle before the partial duration
        // is read.
        server.segmentDelayMs = 300;
        start(0);
        await(() -> got(DOWNLOADER_INFO_DOWNLOAD_PROGRESS));
        halt();
        Thread.sleep(1500);
        int partial = gateway.getDownloadedDuration();
        assertTrue("downloaded " + partial, partial > 0 && partial < gateway.getDuration());
        gateway.start();
        await(() -> got(DOWNLOADER_INFO_DOWNLOAD_COMPLETED) || !errors.isEmpty());
        assertEquals(gateway.getDuration(), gateway.getDownloadedDuration());
        for (int i = 0; i < 4; i++) {
            // Each hi segment fetched exactly once shows the restart kept what was on disk.
            assertEquals(1, server.hits("/a/hi_" + i + ".ts"));
        }
    }

    @Test
    public void deleteDataRemovesTheStream() {
        prepare(stream("/a"));
        download(0);
        gateway.deleteData();
        assertEquals(0, getDownloadedURLs(root).length);
        assertEquals(0, gateway.getDownloadedDuration());
    }

    @Test
    public void resetThenPrepareAnotherStream() {
        prepare(stream("/a"));
        // A quality is selected before reset so the test also shows reset clearing the current
        // bitrate to 0.
        gateway.selectQualityByIndex(0);
        gateway.reset();
        assertEquals(0, gateway.getNbQualities());
        assertEquals(0, gateway.getCurrentBitrate());
        prepare(server.url(server.media("/b/only", 3, "")));
        assertEquals(1, gateway.getNbQualities());
        // Three 2.5 s segments make 7.5 s, reported as 8, so the whole-second duration is not
        // truncated.
        assertEquals(8, gateway.getDuration());
    }

    @Test
    public void selectQualityTakesTheHighestAtOrBelowElseTheLowest() {
        prepare(stream("/a"));
        // 600000 lies between the two, giving 400000; an exact 800000 is kept; 100 is below both,
        // so the lowest, 400000, is taken.
        gateway.selectQuality(600000);
        assertEquals(400000, gateway.getCurrentBitrate());
        gateway.selectQuality(800000);
        assertEquals(800000, gateway.getCurrentBitrate());
        gateway.selectQuality(100);
        assertEquals(400000, gateway.getCurrentBitrate());
    }

    @Test
    public void serverGoingAwayBreaksTheDownload() {
        prepare(stream("/a"));
        // The 200 ms delay keeps the download running when the server stops, which must then bring
        // NETWORK_DOWN as info and NETWORK_BROKEN as error, never completion.
        server.segmentDelayMs = 200;
        start(0);
        await(() -> got(DOWNLOADER_INFO_DOWNLOAD_PROGRESS));
        server.stop();
        await(() -> !errors.isEmpty());
        assertEquals(DOWNLOADER_ERROR_NETWORK_BROKEN, error());
        assertTrue(got(DOWNLOADER_INFO_NETWORK_DOWN));
        assertFalse(got(DOWNLOADER_INFO_DOWNLOAD_COMPLETED));
    }

    @Test
    public void tracksAreListedChosenAndDownloaded() {
        prepare(streamWithTracks());
        AudioTrackInfo[] audio = gateway.getAudioTracks();
        assertEquals(2, audio.length);
        assertEquals("English", audio[0].name);
        assertEquals("en", audio[0].language);
        assertTrue(audio[0].isDefault);
        assertEquals("French", audio[1].name);
        assertFalse(audio[1].isDefault);
        SubtitleTrackInfo[] subtitles = gateway.getSubtitleTracks();
        assertEquals(1, subtitles.length);
        assertEquals("Subs, forced", subtitles[0].name);
        assertEquals("de", subtitles[0].language);
        assertTrue(subtitles[0].isForce);
        assertFalse(subtitles[0].isDefault);

        // Names must match NAME attributes exactly; French is fetched for the full 5 s, English
        // not at all, and the last subtitle segment once.
        gateway.setAudioTracks(new String[] {"French"});
        gateway.setSubtitleTracks(new String[] {"Subs, forced"});
        download(0);
        assertEquals(gateway.getDuration(), audioDuration("French"));
        assertEquals(0, audioDuration("English"));
        assertEquals(1, server.hits("/t/sub_1.ts"));
    }

    @Test
    public void requestsCarryTheRequestSettings() {
        String url = stream("/a");
        // The server answers 403 to any request lacking these headers, so completing shows every
        // request carried them.
        server.required.putAll(requestSettings());
        prepare(url);
        download(0);
        assertTrue(got(DOWNLOADER_INFO_DOWNLOAD_COMPLETED));
        // With a cookie the gateway does not send, the server refuses the playlist, which the
        // gateway reports as BAD_URL.
        server.required.put("Cookie", "session=other");
        prepare(url);
        assertEquals(DOWNLOADER_ERROR_BAD_URL, error());
    }

    @Test
    public void localServerUrlFollowsThePort() {
        assertNull(gateway.getLocalServerUrl());
        gateway.setLocalServerPort(8123);
        assertEquals("http://127.0.0.1:8123/", gateway.getLocalServerUrl());
    }
}
