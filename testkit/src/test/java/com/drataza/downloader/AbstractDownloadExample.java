/*
 * Drives one real download from the command line: reads URL, root folder and quality from system
 * properties, prepares the gateway, and once prepared prints qualities and duration, then sets
 * folder and quality and starts. Info and error events print by constant name, and completion or
 * any error ends the polling loop.
 */
package com.drataza.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The example of both parts: downloads the stream at -Durl into the folder -Droot, quality index
 * -Dquality (0 when unset), printing what the gateway reports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AbstractDownloadExample {
    /** A gateway set up as an app of this part sets one up. */
    protected abstract HTTPStreamingGateway newGateway();

    /**
     * Set by the completion and error listeners and read by the polling loop.
     */
    private boolean done;

    @Test
    public void download() throws InterruptedException {
        String url = System.getProperty("url");
        String root = System.getProperty("root");
        // Integer.getInteger falls back to 0 when -Dquality is absent or not an integer.
        int quality = Integer.getInteger("quality", 0);
        HTTPStreamingGateway gateway = newGateway();
        gateway.setOnPreparedListener(g -> {
            for (int i = 0; i < g.getNbQualities(); i++) {
                System.out.println("quality " + i + ": " + g.getBitrateByIndex(i) + " bit/s");
            }
            System.out.println("duration: " + g.getDuration() + " s");
            // Root and quality are set inside the prepared callback and before start(), because
            // qualities are only known after preparation.
            g.setDownloadRootPath(root);
            g.selectQualityByIndex(quality);
            g.start();
        });
        gateway.setOnInfoListener((g, what, extra) -> {
            System.out.println(name(what) + " " + extra);
            if (what == HTTPStreamingGateway.DOWNLOADER_INFO_DOWNLOAD_COMPLETED) {
                System.out.println("downloaded duration: " + g.getDownloadedDuration() + " s");
                System.out.println("downloaded URLs: " + Arrays.toString(HTTPStreamingGateway.getDownloadedURLs(root)));
                done = true;
            }
            return true;
        });
        gateway.setOnErrorListener((g, what, extra) -> {
            System.out.println(name(what) + " " + extra);
            done = true;
            return true;
        });
        gateway.setUri(url);
        gateway.asyncPrepare();
        // the gateway's events arrive on the main looper
        while (!done) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String name(int code) {
        // Returns the name of the first public int field whose value equals code; two constants
        // sharing a value show whichever reflection lists first, and an unmatched code prints as
        // its number.
        for (Field field : HTTPStreamingGateway.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == code) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                break;
            }
        }
        return String.valueOf(code);
    }
}
