/*
 * Runs the shared gateway tests on the Context-built gateway, which halts by stopping, reads audio
 * durations from its track list and sends a custom header besides the cookie. Its own tests cover
 * the device identifier, tracks named but absent from the stream, and AES keys stored with an
 * expiry and then renewed.
 */
package com.drataza.downloader;

import static com.drataza.downloader.HTTPStreamingGateway.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

public class HTTPStreamingGatewayTest extends GatewayTest {

    @Override
    protected HTTPStreamingGateway newGateway() {
        return new HTTPStreamingGateway(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void halt() {
        gateway.stop();
    }

    @Override
    protected int audioDuration(String name) {
        for (AudioTrackInfo track : gateway.getAudioTracks()) {
            if (track.name.equals(name)) {
                // A name not in the track list fails the test rather than yielding a duration.
                return track.downloadedDuration;
            }
        }
        throw new AssertionError("no track " + name);
    }

    @Override
    protected Map<String, String> requestSettings() {
        gateway.setCookie("session=42");
        gateway.setHttpCustomHeader("X-Token: 7");
        // The server is told to require both values, so downloads pass only if the "X-Token: 7"
        // line reaches it as header X-Token with value 7.
        return Map.of("Cookie", "session=42", "X-Token", "7");
    }

    @Test
    public void uniqueIdentifierIsTheAndroidIdUnlessAPlaceholder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Field uid = HTTPStreamingGateway.class.getDeclaredField("mUID");
        uid.setAccessible(true);
        // Clearing the static mUID first makes both lookups below start from nothing rather than
        // from a value left by another test.
        uid.set(null, null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "00000");
        assertNull(getUniqueIdentifier(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d77e0b4a5");
        assertEquals("3f2a9c1d77e0b4a5", getUniqueIdentifier(app));
    }

    @Test
    public void tracksReportTheirDurationOnDiskAndZeroForANameTheStreamLacks() {
        prepare(streamWithTracks());
        // "Klingon" names no rendition in the stream, so every audio track must report 0 seconds,
        // while the chosen subtitle downloads for the full duration.
        gateway.setAudioTracks(new String[] {"Klingon"});
        gateway.setSubtitleTracks(new String[] {"Subs, forced"});
        download(0);
        for (AudioTrackInfo track : gateway.getAudioTracks()) {
            assertEquals(0, track.downloadedDuration);
        }
        assertEquals(gateway.getDuration(), gateway.getSubtitleTracks()[0].downloadedDuration);
    }

    @Test
    public void aesKeysAreStoredUntilTheirExpiryAndRenewed() throws Exception {
        server.files.put("/k/key.bin", "0123456789abcdef".getBytes());
        prepare(server.url(server.media("/k/v", 2, "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n")));
        // A negative expiry is refused; after 3600 is set, the stored key's remaining life must
        // lie in (0, 3600].
        assertThrows(IllegalArgumentException.class, () -> gateway.setAESOfflineKeysExpirationTime(-1));
        gateway.setAESOfflineKeysExpirationTime(3600);
        download(0);
        // The 16-byte key body must end up in exactly one file under the root; no segment body can
        // equal it.
        assertEquals(1, filesHolding("0123456789abcdef".getBytes()));
        int left = gateway.getOfflineKeysExpiration();
        assertTrue("left " + left, left > 0 && left <= 3600);

        gateway.renewOfflineKeys();
        await(() -> got(DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_COMPLETED) || !errors.isEmpty());
        assertTrue(got(DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_STARTED));
        // One key fetch during the download plus one for the renewal makes two.
        assertEquals(2, server.hits("/k/key.bin"));
    }
}
