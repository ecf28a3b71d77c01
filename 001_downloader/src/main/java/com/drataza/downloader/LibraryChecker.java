/*
 * Tries to load the native download library on each call and reports success as a boolean, logging
 * the link error's message instead of letting it propagate.
 */
package com.drataza.downloader;

import android.util.Log;

/**
 * Loads the native engine, libdrataza_HLSdownload.
 */
public final class LibraryChecker {

    /**
     * @return true when the native library is loaded, false when it could not be.
     */
    public static boolean isLibraryLoaded() {
        try {
            System.loadLibrary("drataza_HLSdownload");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("LibraryChecker", "cannot load drataza_HLSdownload: " + e.getMessage());
            return false;
        }
    }
}
