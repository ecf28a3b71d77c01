/*
 * Runs the shared gateway tests on the Context-free gateway, which halts by pausing and reads one
 * audio track's downloaded seconds directly; its own test checks that a track name the stream
 * lacks gives a negative value.
 */
package com.drataza.downloader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HTTPStreamingGatewayTest extends GatewayTest {

    @Override
    protected HTTPStreamingGateway newGateway() {
        HTTPStreamingGateway created = new HTTPStreamingGateway();
        created.init();
        return created;
    }

    @Override
    protected void halt() {
        gateway.pause();
    }

    @Override
    protected int audioDuration(String name) {
        return gateway.getDownloadedAudioTrackDuration(name);
    }

    @Test
    public void audioTrackNameTheStreamLacksIsNegative() {
        prepare(streamWithTracks());
        assertTrue(gateway.getDownloadedAudioTrackDuration("Klingon") < 0);
    }
}
