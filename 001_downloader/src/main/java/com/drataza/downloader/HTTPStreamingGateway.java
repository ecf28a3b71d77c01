/*
 * Wraps a native HTTP streaming download engine for Android: each instance owns a native context,
 * and its public methods mostly trace the call and forward it to a matching native method. Native
 * code reports events through the static postEventFromNative, passing the weak reference that the
 * constructor gave to Nsetup. Those events are queued on an EventHandler bound to a looper and
 * then dispatched to the instance's error, info or prepared listener. The licence path, unique
 * identifier and Context are static, so every instance shares them. The constructor, setUri and
 * reset each push the licence path, identifier and application path to native code again. All
 * three listeners must be set before asyncPrepare or reset, which otherwise throw
 * IllegalStateException.
 */
package com.drataza.downloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class HTTPStreamingGateway {
    /**
     * Holds LibraryChecker's answer from class loading. Nothing else in this class reads it; it
     * only gates the Ninit call below.
     */
    private static boolean libraryLoaded = false;

    static {
        libraryLoaded = LibraryChecker.isLibraryLoaded();
        if (libraryLoaded) {
            // Ninit runs once per class load, and only when the library check passed, so the
            // native init never runs without the library.
            Ninit();
        }
    }

    private static final String[] placeholderIds = new String[] {"00000", "10000"};

    private static final String[] zeroIds = new String[] {"0000000000"};

    private static final String[] fakeImeis = { "", "0", "unknown", "739463", "52443443484950", "88508850885050", "000000000000000", "001068000000006", "004400152020000",
        "004999010640000", "012345678901237", "012345678912345", "0123456789abcde", "012379000772883", "088508850885050", "111111111111111", "111111111111119", "113456798945455",
        "135790246811220", "345630000000115", "352005048247251", "355195000000017", "355692547693084", "356299046587760", "356591000000222", "358000043654134", "358673013795895",
        "358701042909755", "862280010599525", "8552502717594321" };

    /**
     * EventHandler treats 0 as "no native context" and drops every queued event for the instance.
     */
    private int mNativeContext = 0; // accessed by native code

    /**
     * These three statics are shared by all instances. A later constructor call with a non-null
     * Context replaces the stored Context for everyone, and reset still uses it.
     */
    private static String mUID = null;
    private static String licencePath = null;
    private static Context context = null;

    private EventHandler eventHandler;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnPreparedListener onPreparedListener;

    private String logTag = "HTTPStreamingGateway";
    /**
     * Incremented once per constructor call to give each instance its own log tag: the first
     * instance logs as "HTTPStreamingGateway#0", the second as "#1".
     */
    private static int instanceCount = 0;

    /**
     * Info codes for listeners. Native events arrive with message kind DOWNLOADER_INFO_UNKNOWN,
     * and the specific code (for example 103 for progress) travels in arg1.
     */
    public static final int DOWNLOADER_INFO_UNKNOWN = 100;
    public static final int DOWNLOADER_INFO_NETWORK_DOWN = 101;
    public static final int DOWNLOADER_INFO_NETWORK_BACK = 102;
    public static final int DOWNLOADER_INFO_DOWNLOAD_PROGRESS = 103;
    public static final int DOWNLOADER_INFO_DOWNLOAD_COMPLETED = 104;
    public static final int DOWNLOADER_INFO_LOWSPACE = 105;
    public static final int DOWNLOADER_INFO_DOWNLOAD_SPEED = 106;
    public static final int DOWNLOADER_INFO_OFFLINE_NOT_ALLOWED = 107;
    public static final int DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_STARTED = 108;
    public static final int DOWNLOADER_INFO_OFFLINE_KEYS_RENEWAL_COMPLETED = 109;

    /**
     * Error codes for listeners. They follow the same scheme: the message kind is
     * DOWNLOADER_ERROR_UNKNOWN and the specific code such as 205 is carried in arg1.
     */
    public static final int DOWNLOADER_ERROR_UNKNOWN = 200;
    public static final int DOWNLOADER_ERROR_NETWORK_BROKEN = 201;
    public static final int DOWNLOADER_ERROR_NOMORESPACE = 202;
    public static final int DOWNLOADER_ERROR_VERSION_UNSUPPORTTED = 203;
    public static final int DOWNLOADER_ERROR_LIVE_UNSUPPORTTED = 204;
    public static final int DOWNLOADER_ERROR_BAD_URL = 205;
    public static final int DOWNLOADER_ERROR_CACHEALLOWFLAG_NO = 206;
    public static final int DOWNLOADER_ERROR_OFFLINE_NOT_ALLOWED = 212;

    private String downloadRootPath = null;
    private String applicationPath = null;

    /**
     * Static, so it needs no gateway instance. It lists URLs that native code reports as stored
     * under rootPath.
     */
    public static String[] getDownloadedURLs(final String rootPath) {
        DebugTrace.traceCall("getDownloadedURLs", rootPath);
        if (rootPath == null) {
            throw new IllegalArgumentException("rootPath == null");
        }
        String result[] = NgetDownloadedURLs(rootPath);
        // A null native result is only logged, and callers still receive null, so they must handle
        // it.
        if (result == null) {
            Log.w("HTTPStreamingGateway", "getDownloadedURLs : returned urls is NULL");
        }
        return result;
    }

    private final static native String[] NgetDownloadedURLs(final String rootPath);

    /**
     * The name, language and default flag are filled by native code. downloadedDuration is
     * overwritten in Java by getAudioTracks, with negative values clamped to 0.
     */
    public final static class AudioTrackInfo {
        public String name;
        public String language;
        public boolean isDefault;
        public int downloadedDuration;
    }

    private final static class DownloadedInfo {
    }

    public final static class SubtitleTrackInfo {
        public String name;
        public String language;
        public boolean isDefault;
        public boolean isForce;
        public int downloadedDuration;
    }

    private final native static DownloadedInfo[] NgetDownloadedInfoForURL(final String rootPath, final String url);

    private final native static void Ninit();

    /**
     * The first argument is the weak reference that native code later hands back as weakThiz in
     * postEventFromNative.
     */
    private final native void Nsetup(Object httpStreamingGateway_this, String applicationPath) throws IllegalStateException;

    private final native static String NgetSdkVersion();

    private final native int NgetBitrateByIndex(int index);

    private final native int NgetCurrentBitrate();

    private final native int NgetDownloadedDuration();

    private final native int NgetDownloadedAudioTrackDuration(final String name);

    private final native int NgetDuration();

    private final native int NgetNbQualities();

    private final native void Ninit2();

    private final native void Ncleanup();

    private final native void NasyncPrepare();

    private final native void NdeleteData();

    private final native void NselectQuality(int bitrate);

    private final native void NselectQualityByIndex(int index);

    private final native void Nreset();

    private final native void NsetCACertificate(String caCertificatePath, int caID);

    private final native void NsetClientCertificate(String certificatePath, int certificateID, String keychainID, int isFile);

    private final native void NsetCookie(String cookie);

    private final native void NsetDigestAuthentication(String username, String password);

    private final native void NsetHttpCustomHeader(String customHeader);

    private final native void NsetDownloadRootPath(String uri);

    private final native void NSetLocalServerUrl(String path);

    private final native String NGetLocalServerUrl();

    private final native void NsetID(int id);

    private final native void NsetApplicationPath(String path) throws IllegalStateException;

    private final native void NsetOnErrorListener();

    private final native void NsetOnInfoListener();

    private final native void NsetOnPreparedListener();

    private final native void NsetProxy(String ipAddress, int port, int type);

    private final native void NsetUri(String uri);

    private final native void Nstart() throws IllegalStateException, UnsupportedOperationException;

    private final native void Nstop();

    private final native void NsetVerimatrixCompanyName(String companyName) throws IllegalStateException;

    private final native void NsetVerimatrixBootAddress(String bootAddress) throws IllegalStateException;

    private final native void NsetUniqueIdentifier(String uniqueIdentifier) throws IllegalStateException;

    private final native void NrenewOfflineKeys();

    private final native int NgetOfflineKeysExpiration();

    private final native void NsetAESOfflineKeysExpirationTime(int expirationTime) throws IllegalArgumentException, IllegalStateException;

    private final native static void NgetUniqueIdentifier(Context context, String licencePath) throws IllegalStateException, SecurityException;

    private final native AudioTrackInfo[] NgetAudioTracks() throws IllegalStateException;

    private final native void NsetAudioTracks(String[] tracks) throws IllegalStateException;

    private final native SubtitleTrackInfo[] NgetSubtitleTracks() throws IllegalStateException;

    private native void NsetSubtitleTracks(String[] tracks) throws IllegalStateException;

    private final native void NsetLicencePath(String licencePath) throws IllegalStateException;

    /**
     * Surrounding whitespace is trimmed, and a null version is returned as null.
     */
    public static String getSdkVersion() {
        String version = NgetSdkVersion();
        if (version != null) {
            version = version.trim();
        }

        return version;
    }

    /**
     * The order here matters: the looper is chosen first, then the application path, then native
     * setup, and only then the licence, init and identifier steps, which need a Context.
     */
    public HTTPStreamingGateway(Context context) {
        // The post-increment gives this instance the current count and then advances it for the
        // next instance.
        logTag = "HTTPStreamingGateway#" + instanceCount++;
        DebugTrace.traceCall("initWithContext", context);
        DebugTrace.logStackTrace("initWithContext");
        Looper looper;
        // The constructing thread's looper is preferred, so listener callbacks run on that thread.
        // A thread without a looper falls back to the main looper.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        // The application path must be known before Nsetup, which receives it. With a null
        // Context, Nsetup gets whatever applicationPath holds, which is null for a fresh instance.
        if (context != null) {
            initApplicationPath(context);
        }
        Nsetup(new WeakReference<HTTPStreamingGateway>(this), applicationPath);

        // The licence copy, native init and identifier lookup all run only when a Context was
        // given. With null, the instance is set up natively but never gets Ninit2.
        if (context != null) {
            HTTPStreamingGateway.context = context;
            // The copy runs before NsetLicencePath so the path points at the copied file. If the
            // copy fails on the first run, licencePath stays null and null is passed on.
            copyLicenceFromAssets(context);
            NsetLicencePath(licencePath);

            // Ninit2 runs only after the licence path has been handed to native code.
            internalInit();

            // The identifier is looked up once, stored statically, and then passed to native code.
            // Later instances reuse the cached value.
            mUID = getUniqueIdentifier(context);
            setUniqueIdentifier(mUID);
        }
    }

    /*-----------------------------------------------------------------------------*/
    /* This method will copy the licence file from assets to the application path. */
    /*-----------------------------------------------------------------------------*/
    private static void copyLicenceFromAssets(Context context) {
        // The default is to copy; it is cleared only when a remembered licence path exists and its
        // file is still on disk.
        boolean copyLicence = true;
        if (context != null) {
            File licenceFile;
            if (licencePath != null) {
                licenceFile = new File(licencePath);
                if (licenceFile.exists()) {
                    copyLicence = false;
                }
            }

            // The copy runs when no path is remembered yet or the remembered file has gone. For
            // example, the first call copies, later calls skip, and a deleted file is copied
            // again.
            if (copyLicence == true || licencePath == null) // Must copy only if the file does not exist in app folder, or it has not been copied before
            {
                // The asset is streamed in chunks of up to 1024 bytes, so it never has to fit in
                // memory at once.
                byte[] buffer = new byte[1024];
                int length;
                InputStream is = null;
                OutputStream os = null;
                try {
                    AssetManager assetManager = context.getAssets();
                    is = assetManager.open("quickplayer.lic");

                    File filesDir = context.getFilesDir();
                    String path = filesDir.getAbsolutePath() + "/quickplayer.lic";

                    licenceFile = new File(path);
                    os = new FileOutputStream(licenceFile);

                    // read returns -1 at end of stream, which ends the loop.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }

                    os.close();
                    is.close();

                    // licencePath is assigned only after the whole copy succeeded, so a failed
                    // copy keeps the previous value, or null.
                    licencePath = path;
                } catch (IOException e) {
                    // The IOException is logged and swallowed, so the constructor and
                    // getUniqueIdentifier carry on with whatever licencePath holds.
                    Log.e("HTTPStreamingGateway", "copyLicenceInAppFolder error when copying licence");
                }
            }
        }
    }

    /**
     * Does nothing but warn; the real native initialisation happens in the constructor through
     * internalInit.
     */
    public void init() {
        DebugTrace.traceCall("init");
        Log.w(logTag, "WARNING: this method is deprecated, you should not use it anymore");
    }

    private void internalInit() {
        DebugTrace.traceCall("internalInit");
        Ninit2();
    }

    @Override
    protected void finalize() throws Throwable {
        DebugTrace.traceCall("internalCleanup");

        // release the handler and listener references.
        eventHandler = null;
        // Listener and handler references are cleared before Ncleanup, so no Java callback is
        // reachable while native state is torn down.
        onPreparedListener = null;
        onErrorListener = null;
        onInfoListener = null;

        Ncleanup();

        super.finalize();
    }

    public void cleanup() {
        DebugTrace.traceCall("cleanup");
        Log.w(logTag, "WARNING: this method is deprecated, you should not use it anymore");
    }

    /**
     * Preparation is asynchronous. Completion arrives later as event kind 0 and reaches onPrepared
     * on the handler's looper.
     */
    public void asyncPrepare() {
        DebugTrace.traceCall("asyncPrepare");
        DebugTrace.logStackTrace("asyncPrepare");
        // All three listeners are required, so every kind of outcome from preparation has
        // somewhere to go.
        if (onPreparedListener == null || onInfoListener == null || onErrorListener == null) {
            throw new IllegalStateException("listener had not set");
        }
        NasyncPrepare();
    }

    public void deleteData() {
        DebugTrace.traceCall("deleteData");
        NdeleteData();
    }

    /**
     * @throws IllegalArgumentException if index < 0.
     */
    public int getBitrateByIndex(int index) {
        DebugTrace.traceCall("getBitrateByIndex", index);
        if (index < 0) {
            throw new IllegalArgumentException("index < 0");
        }
        // The lower bound is checked here; any upper bound, such as getNbQualities() minus one, is
        // left to native code.
        return NgetBitrateByIndex(index);
    }

    public int getCurrentBitrate() {
        DebugTrace.traceCall("getCurrentBitrate");
        return NgetCurrentBitrate();
    }

    public int getDownloadedDuration() {
        DebugTrace.traceCall("getDownloadedDuration");
        return NgetDownloadedDuration();
    }

    public int getDuration() {
        DebugTrace.traceCall("getDuration");
        return NgetDuration();
    }

    public int getNbQualities() {
        DebugTrace.traceCall("getNbQualities");
        return NgetNbQualities();
    }

    /**
     * Re-sends the application path, identifier and licence path to native code before Nreset,
     * each only when known. The same three steps run in setUri.
     */
    public void reset() {
        DebugTrace.traceCall("reset");
        DebugTrace.logStackTrace("reset");
        if ((onErrorListener == null) || (onInfoListener == null) || (onPreparedListener == null)) {
            throw new IllegalStateException("listener had not set");
        }
        if (context != null) {
            // The application path is recomputed from the shared static Context, which may belong
            // to a different instance's constructor call.
            initApplicationPath(context);
        }
        if (mUID != null) {
            setUniqueIdentifier(mUID);
        }
        if (applicationPath != null) {
            NsetApplicationPath(applicationPath);
        }
        if (licencePath != null) {
            NsetLicencePath(licencePath);
        }
        Nreset();
        // Clearing the queue after Nreset stops listeners from receiving events that were posted
        // before the reset.
        eventHandler.removeCallbacksAndMessages(null);
    }

    public void selectQuality(int bitrate) {
        DebugTrace.traceCall("selectQuality", bitrate);
        // Only negative values are rejected, so 0 is passed through to native code.
        if (bitrate < 0) {
            throw new IllegalArgumentException("bitrate < 0");
        }
        NselectQuality(bitrate);
    }

    /**
     * @throws IllegalArgumentException if index < 0.
     */
    public void selectQualityByIndex(int index) {
        DebugTrace.traceCall("selectQualityByIndex", index);
        if (index < 0) {
            throw new IllegalArgumentException("index < 0");
        }
        NselectQualityByIndex(index);
    }

    public void setCACertificate(String caCertificatePath, int caID) {
        DebugTrace.traceCall("setCACertificate", caCertificatePath, caID);
        NsetCACertificate(caCertificatePath, caID);
    }

    public void setClientCertificate(String certificatePath, int certificateID, String keychainID, int isFile) {
        DebugTrace.traceCall("setClientCertificate", certificatePath, certificateID, keychainID, isFile);
        NsetClientCertificate(certificatePath, certificateID, keychainID, isFile);
    }

    public void setCookie(String cookie) {
        DebugTrace.traceCall("setCookie", cookie);
        NsetCookie(cookie);
    }

    public void setDigestAuthentication(String username, String password) {
        DebugTrace.traceCall("setDigestAuthentication", username, password);
        NsetDigestAuthentication(username, password);
    }

    public void setHttpCustomHeader(String customHeader) {
        DebugTrace.traceCall("setHttpCustomHeader", customHeader);
        NsetHttpCustomHeader(customHeader);
    }

    /**
     * The path is stored in Java as well as passed to native code.
     */
    public void setDownloadRootPath(String filePath) {
        DebugTrace.traceCall("setDownloadRootPath", filePath);
        // A null path is rejected before anything is stored.
        if (filePath == null) {
            throw new IllegalArgumentException("uri == null");
        }
        downloadRootPath = filePath;
        NsetDownloadRootPath(downloadRootPath);
    }

    public void setLocalServerPort(final int portNumber) {
        DebugTrace.traceCall("setLocalServerPort", portNumber);
        NSetLocalServerUrl("http://127.0.0.1:" + portNumber + "/");
    }

    public String getLocalServerUrl() {
        DebugTrace.traceCall("getLocalServerUrl");
        return NGetLocalServerUrl();
    }

    public void setID(int id) {
        DebugTrace.traceCall("setID", id);
        NsetID(id);
    }

    /**
     * @throws IllegalArgumentException if listener is NULL.
     */
    public void setOnErrorListener(OnErrorListener listener) {
        DebugTrace.traceCall("setOnErrorListener", listener);
        // The listener is kept in Java for dispatch by EventHandler, and the native call tells the
        // engine that a listener exists. The same pattern is used for the info and prepared
        // listeners.
        if (listener == null)
            throw new IllegalArgumentException("listener == null");
        onErrorListener = listener;
        NsetOnErrorListener();
    }

    /**
     * @throws IllegalArgumentException if listener is NULL.
     */
    public void setOnInfoListener(OnInfoListener listener) {
        DebugTrace.traceCall("setOnInfoListener", listener);
        if (listener == null)
            throw new IllegalArgumentException("listener == null");
        onInfoListener = listener;
        NsetOnInfoListener();
    }

    /**
     * @throws IllegalArgumentException if listener is NULL.
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        DebugTrace.traceCall("setOnPreparedListener", listener);
        if (listener == null)
            throw new IllegalArgumentException("listener == null");
        onPreparedListener = listener;
        NsetOnPreparedListener();
    }

    public void setProxy(String ipAddress, int port, int type) {
        DebugTrace.traceCall("setProxy", ipAddress, port, type);
        NsetProxy(ipAddress, port, type);
    }

    /**
     * The licence path, identifier and application path are pushed before the URI, so native code
     * has them when it takes the URI.
     */
    public void setUri(String uri) {
        DebugTrace.traceCall("setUri", uri);
        if (uri == null) {
            throw new IllegalArgumentException("uri == null");
        }
        if (licencePath != null) {
            NsetLicencePath(licencePath);
        }
        if (mUID != null) {
            setUniqueIdentifier(mUID);
        }
        if (applicationPath != null) {
            NsetApplicationPath(applicationPath);
        }
        NsetUri(uri);
    }

    public void start() throws IllegalStateException, UnsupportedOperationException {
        DebugTrace.traceCall("start");
        Nstart();
    }

    public void stop() {
        DebugTrace.traceCall("stop");
        Nstop();
    }

    public AudioTrackInfo[] getAudioTracks() {
        // Native code supplies the track list. Each track's downloaded duration is then queried by
        // name in a second native call.
        AudioTrackInfo[] tracks = NgetAudioTracks();
        // A null list is logged and returned unchanged, while an empty array skips the loop.
        if (tracks == null) {
            Log.w(logTag, "getAudioTracks : returned tracks is NULL");
        } else {
            for (int cpt = 0; cpt < tracks.length; ++cpt) {
                String name = tracks[cpt].name;
                DebugTrace.traceCall("getDownloadedAudioTrackDuration", name);
                // A null or empty name throws partway through the loop. Earlier entries have
                // already been updated by then, but the array is never returned.
                if ((name == null) || (name.equals(""))) {
                    throw new IllegalArgumentException("invalid parameter");
                }
                int duration = NgetDownloadedAudioTrackDuration(name);
                // negative durations are reported as 0
                if (duration < 0) {
                    duration = 0;
                }
                tracks[cpt].downloadedDuration = duration;
            }
        }
        return tracks;
    }

    public void setAudioTracks(String[] tracks) {
        DebugTrace.traceCall("setAudioTracks");
        if (tracks == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        NsetAudioTracks(tracks);
    }

    public SubtitleTrackInfo[] getSubtitleTracks() {
        DebugTrace.traceCall("getSubtitleTracks");
        SubtitleTrackInfo[] tracks = NgetSubtitleTracks();
        if (tracks == null) {
            Log.w(logTag, "getSubtitleTracks : returned subtitles is NULL");
        }
        return tracks;
    }

    public void setSubtitleTracks(String[] tracks) {
        DebugTrace.traceCall("setSubtitleTracks");
        // A null array is rejected; an empty array is passed to native code as is.
        if (tracks == null) {
            throw new IllegalArgumentException("invalid parameter");
        }
        NsetSubtitleTracks(tracks);
    }

    public int getOfflineKeysExpiration() {
        DebugTrace.traceCall("getOfflineKeysExpiration");
        return NgetOfflineKeysExpiration();
    }

    public void setAESOfflineKeysExpirationTime(int timeout) {
        DebugTrace.traceCall("setAESOfflineKeysExpirationTime");
        NsetAESOfflineKeysExpirationTime(timeout);
    }

    public void renewOfflineKeys() {
        DebugTrace.traceCall("renewOfflineKeys");
        NrenewOfflineKeys();
    }

    public void setVerimatrixCompanyName(String companyName) {
        DebugTrace.traceCall("setVerimatrixCompanyName", companyName);
        NsetVerimatrixCompanyName(companyName);
    }

    public void setVerimatrixBootAddress(String bootAddress) {
        DebugTrace.traceCall("setVerimatrixBootAddress", bootAddress);
        NsetVerimatrixBootAddress(bootAddress);
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        DebugTrace.traceCall("setUniqueIdentifier", uniqueIdentifier);
        NsetUniqueIdentifier(uniqueIdentifier);
    }

    /**
     * When getFilesDir returns null, applicationPath keeps its previous value, which is null for a
     * fresh instance.
     */
    private void initApplicationPath(final Context context) {
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            applicationPath = filesDir.getAbsolutePath();
        }
    }

    /**
     * Only the first call with mUID unset does any work: it ensures the licence file exists and
     * then calls the native lookup with its path. No Java line here assigns mUID, so the value
     * returned is whatever mUID holds after the native call.
     */
    public static String getUniqueIdentifier(Context context) throws IllegalStateException, SecurityException {
        if (mUID == null) {
            copyLicenceFromAssets(context);
            NgetUniqueIdentifier(context, licencePath);
        }

        return mUID;
    }

    // Entry point for events from native code; looked up by name from JNI.
    private static void postEventFromNative(Object weakThiz,
                                      int what, int arg1, int arg2, Object obj) {
        // Native code only holds a weak reference, so a gateway that has been garbage collected
        // simply drops the event.
        HTTPStreamingGateway gateway = (HTTPStreamingGateway)((WeakReference)weakThiz).get();
        if (gateway == null) {
            Log.w("HTTPStreamingGateway", "postEventFromNative, the gateway instance is null, returning");
            return;
        }
        // With no handler, which happens when no looper was found or after finalize, the event is
        // dropped. Otherwise what, arg1, arg2 and obj are queued unchanged for the handler's
        // looper.
        if (gateway.eventHandler != null) {
            final Message message = gateway.eventHandler.obtainMessage(what, arg1, arg2, obj);
            gateway.eventHandler.sendMessage(message);
        }
    }

    /**
     * Interface definition of a callback to be invoked when there has been an
     * error during an asynchronous operation.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param gateway the HttpStreamingGateway instance to which the error belongs
         * @param what the type of error that has occurred
         * @param extra an extra code, specific to the error.
         */
        boolean onError(final HTTPStreamingGateway gateway, final int what, final int extra);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the state of download.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info.
         *
         * @param gateway the HttpStreamingGateway instance to which the info/warning
         * belongs.
         * @param what the type of info/warning that has occurred:
         * <ul>
         * <li> DOWNLOADER_INFO_UNKNOWN
         * <li> DOWNLOADER_INFO_NETWORK_DOWN
         * <li> DOWNLOADER_INFO_NETWORK_BACK
         * <li> DOWNLOADER_INFO_DOWNLOAD_PROGRESS
         * <li> DOWNLOADER_INFO_DOWNLOAD_COMPLETED
         * <li> DOWNLOADER_INFO_LOWSPACE
         * <li> DOWNLOADER_INFO_DOWNLOAD_SPEED
         * </ul>
         * @param extra an extra code, specific to the info/warning.
         */
        boolean onInfo(final HTTPStreamingGateway gateway, final int what, final int extra);
    }

    /**
     * Interface definition of a callback to be invoked when the
     * gateway has been prepared.
     */
    public interface OnPreparedListener {
        /**
         * Called when the Http Streaming data is ready.
         *
         * @param gateway the HttpStreamingGateway instance that is prepared
         */
        void onPrepared(final HTTPStreamingGateway gateway);
    }

    /**
     * This is an inner class, so the listener fields it reads belong to the enclosing gateway. The
     * gateway field is the instance it reports as the callback source.
     */
    private final class EventHandler extends Handler {
        private HTTPStreamingGateway gateway = null;

        public EventHandler(HTTPStreamingGateway gateway, Looper looper) {
            super(looper);
            this.gateway = gateway;
        }

        @Override
        public final void handleMessage(final Message msg) {
            DebugTrace.traceCall("EventHandler.handleMessage msg = " + msg.what + "; gateway = " + gateway);
            // Events still queued for a gateway whose native context is 0 are dropped.
            if (0 == gateway.mNativeContext) {
                Log.w(logTag, "EventHandler.handleMessage - HttpStreamingGateway went away with unhandled events");
                return;
            }

            switch (msg.what) {
            // The listener receives arg1 as the info code and arg2 as its extra. Message kind 100
            // only marks the event as an info event.
            case DOWNLOADER_INFO_UNKNOWN:
                Log.i(logTag, "EventHandler.handleMessage - DOWNLOADER_INFO (" + msg.arg1 + "," + msg.arg2 + ")");
                if (onInfoListener != null) {
                    onInfoListener.onInfo(gateway, msg.arg1, msg.arg2);
                } else {
                    Log.i(logTag, "EventHandler.handleMessage, no onInfoListener");
                }
                break;

            case DOWNLOADER_ERROR_UNKNOWN:
                // The extra is logged in hex. For example, arg2 = 255 is shown as 0xff.
                Log.e(logTag, "EventHandler.handleMessage - DOWNLOADER_ERROR (" + msg.arg1 + ",0x" + Integer.toHexString(msg.arg2) + ")");
                if (onErrorListener != null) {
                    onErrorListener.onError(gateway, msg.arg1, msg.arg2);
                } else {
                    Log.i(logTag, "EventHandler.handleMessage, no onErrorListener");
                }
                break;

            // Kind 0 marks the end of preparation started by asyncPrepare.
            case 0:
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(gateway);
                } else {
                    Log.i(logTag, "EventHandler.handleMessage, no onPreparedListener");
                }
                break;

            // Any other kind is logged as an error and not delivered to any listener.
            default:
                Log.e(logTag, "EventHandler.handleMessage - Unknown message type " + msg.what);
                return;
            }
        }
    }
}
