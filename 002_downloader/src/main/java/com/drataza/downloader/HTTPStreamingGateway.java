package com.drataza.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class HTTPStreamingGateway {
	
	/***********************************************************************
	 * Download Audio Track Information 
	 ***********************************************************************/
	public static final class AudioTrackInfo {
		public String name;
		public String language;
		public boolean isDefault;
	}
	/***********************************************************************
	 * Subtitle Track Information 
	 ***********************************************************************/
	public static final class SubtitleTrackInfo {
		public String name;
		public String language;
		public boolean isDefault;
		public boolean isForce;
	}
	/***********************************************************************
	 * Download Audio Track
	 ***********************************************************************/
	 public AudioTrackInfo[] getAudioTracks() {
		 Log.v("HTTPStreamingGateway", "getAudioTracks - START");

		 AudioTrackInfo[] result = NgetAudioTracks();
		 // A null result is only logged and returned as is, so callers must handle null. An
		 // IllegalStateException declared by the native method propagates unchanged.
		 if (result == null) {
			 Log.w("HTTPStreamingGateway", "getAudioTracks : returned tracks is NULL");
		 }
		 return result;
	 }
	 private native AudioTrackInfo[] NgetAudioTracks() throws IllegalStateException;
	 
	 public void setAudioTracks(String[] selectTrackName) {
		 Log.v("HTTPStreamingGateway", "setAudioTracks - START");
		 // Only a null array is rejected. An empty array and null elements are passed to native
		 // code unchecked.
		 if (selectTrackName == null)
			throw new IllegalArgumentException("invalid parameter");
		 NsetAudioTracks(selectTrackName);
		 Log.v("HTTPStreamingGateway", "setAudioTracks - END");
	 }
	 private native void NsetAudioTracks(String[] selectTrackName) throws IllegalStateException;
	 
	 /***********************************************************************
	  * Download Subtitle Track
	  ***********************************************************************/
	 public SubtitleTrackInfo[] getSubtitleTracks() {
		 Log.v("HTTPStreamingGateway", "getSubtitleTracks - START");
		 
		 SubtitleTrackInfo[] result = NgetSubtitleTracks();
		 // As with audio tracks, a null result is passed straight to the caller after the warning.
		 if (result == null) {
			 Log.w("HTTPStreamingGateway", "getSubtitleTracks : returned subtitles is NULL");
		 }
		 return result;
	 }
	 private native SubtitleTrackInfo[] NgetSubtitleTracks() throws IllegalStateException;
	 
	 public void setSubtitleTracks(String[] selectSubtitleName) {
		 Log.v("HTTPStreamingGateway", "setSubtitleTracks - START");
		 // Only a null array is rejected. Elements and length are not checked here.
		 if (selectSubtitleName == null)
			 throw new IllegalArgumentException("invalid parameter");
		 NsetSubtitleTracks(selectSubtitleName);
		 Log.v("HTTPStreamingGateway", "setSubtitleTracks - END");
	 }
	 private native void NsetSubtitleTracks(String[] selectSubtitleName) throws IllegalStateException;
	 
	static {
		// The library must be loaded before Ninit() or any other native method can be bound. This
		// block runs once, when the class is first initialised.
		System.loadLibrary("drataza_HLSdownload");
		Ninit();
	}
	private static final native void Ninit();
	
	/**
	 * The Object argument is the WeakReference that native code later hands back to
	 * postEventFromNative.
	 */
	private final native void Nsetup(Object HTTPStreamingGateway_this) throws IllegalStateException;
	/**
	 * Small initialisation for a new session
	 */
	private native void Ninit2();

	/**
	 * Close and cleanup the downloader (reverse init and setup)
	 */
	private native void Ncleanup();

	/**
	 * Prepare the downloader asynchronously
	 */
	private native void NasyncPrepare();

	/**
	 * To remove data and dataInfo of the installed content
	 */
	private native void NdeleteData();

	/**
	 * return the bitrate of one video quality
	 * @param index - index in list of the bitrate of one video quality
	 * @return int if > 0 -> bitrate value, else -> no bitrate for this index!
	 */
	private native int NgetBitrateByIndex(int index);

	/**
	 * return the bitrate of the current quality selected
	 * @return int if > 0 -> bitrate value, else -> no current bitrate selected! (not select qualities or no data)
	 */
	private native int NgetCurrentBitrate();
	
	/**
	 * return available downloaded duration
	 */
	private native int NgetDownloadedDuration();
	
	/**
	 * return the duration of one preparsed playlist
	 * @return int if > 0 -> duration value, else -> no data!
	 */
	private native int NgetDuration();
	
	/**
	 * return the number of video qualities available for downloader
	 * @return int - if > 0 qualities value, else no available, need to call asyncPrepare firstly!
	 */
	private native int NgetNbQualities();
	
	/**
	 * pause the download (only if a downloading is started).
	 */
	private native void Npause();
	/**
	 * Close and cleanup the Downloader (reverse init and setup in one)
	 */
	private native void Nreset();

	/**************************************************************************
	 * Quality selection interface
	 **************************************************************************
	 */
	/**
	 * Select quality number of the downloading
	 * @param bitrate that you want to download
	 * @return void
	 * @warning If the downloader is started when this API called, the bitrate value is recorded,
	 * 		and new bitrate will take effect at begining the next segment downloading. If the Downloader
	 * 		is stopped, the current bitrate will take effect on latter downloading process.
	 */
	private native void NselectQuality(int bitrate);
	
	/**
	 * Select quality index of the downloading
	 * @param index - bitrate quality index that you want to download
	 * @return void
	 * @warning If the downloader is started when this API called, the bitrate value is recorded,
	 * 		and new bitrate will take effect at begining the next segment downloading. If the Downloader
	 * 		is stopped, the current bitrate will take effect on latter downloading process.
	 */
	private native void NselectQualityByIndex(int index);
	
	/**
	 * Set the location of the ca certificate which will be used by secure socket
	 * This method overrides any previous call
	 * @param CACertificateDirPath - a URL
	 * @param certificateType - PEM/DER -> value for mean type certificate
	 * @return void
	 */
	private native void NsetCACertificate(String CACertificateDirPath, int certificateType);

	/**
	 * Set the location of the client certificate which will be used for SSL authentication.
	 * @param cert full path of this certificate on disk
	 * @param certType type of certificate
	 * @param key path to private key file
	 * @param keyType type of private key file
	 * @return void
	 */
	private native void NsetClientCertificate(String cert, int certType, String key, int keyType);
	
	/**
	 * setCookie is used to manage a cookie which will be transmitted in the HTTP Header.
	 * @param cookie that you want to send.
	 * @return void
	 * The first time, the function is called before the start() API, the cookie is store,
	 * 		and begin the start(), the cookie will be send in the first request(send before the playlist).
	 * Then, the function is called after start () API, the cookie is store,
	 * 		the same time, the cookie will take effect at begining the next segment downloading.
	 */
	private native void NsetCookie(String cookie);
	
	/**
	 * setDigestAuthentication is used to set the Digest Login and Password of the downloader.
	 * @param Digest Login and Password that you want to send.
	 * @return void
	 * Need to call this API before start().
	 */
	private native void NsetDigestAuthentication(String login, String pwd);
	/**
	 * setDownloadRootPath is used to set the local download directory
	 *  of the downloader.
	 * @param downloadPath which is the path of the download  directory 
	 * @return void
	 */
	private native void NsetDownloadRootPath(String downloadPath);
	/**
	 * setLocalServerUrl is used to set the localserver url of the downloader
	 * to downloader.
	 * @param localserverUrl which is the url local server that downloader used to play
	 * @return void
	 */
	private native void NSetLocalServerUrl(String localServerUrl);
	
	/**
	 * getLocalServerUrl is used to return the localserver
	 * to downloader.
	 * @param none
	 * @return localserverurl
	 */
	private native String NGetLocalServerUrl();
	
	/**
	 * setID is used to set the id
	 * to dowloader 
	 * @param id
	 * @return void 
	 */
	private native void NsetID(int id);
	
	/**
	 * Register a callback to be invoked when a non-fatal error occurred during playback
	 */
	private native void NsetOnErrorListener();
	
	/**
	 * Register a callback to be invoked when an informational event occurred during download
	 */
	private native void NsetOnInfoListener();
	
	/**
	 * Register a callback to be invoked when the media source is ready
	 */
	private native void NsetOnPreparedListener();

	/**
	 * setProxy is used to send the proxy configuration
	 * to downloader object.
	 * @param  URL - host or IP address, invalid if empty
	 * @param  port - listening port
	 * @param  type - 	1 -> SOCKS4
	 * 				 	2 -> SOCKS5 (without authentication)
	 * 				 	3 -> SOCKS5 (with authentication)
	 * @return void
	 */
	private native void NsetProxy(String url, int port, int type);
	/**
	 * setUri is used to set the principal url source 
	 * of the downloader
	 */
	private native void NsetUri(String url);
	
	/**
	 * start the download (only if not downloading in progress).
	 * @warning The current bitrate should be set firstly! If not, the playlist cannot be prepared
	 * and the bitrate value is unknown to continue to the next step(i.e. parsing the sub-playlist or segment downloading)
	 */
	private native void Nstart();

	/**
	 * stop the current downloading process if there is.
	 */
	private native void Nstop();

	
	/**
	 * Posts an event from the native code to the event handler
	 */
	private static void postEventFromNative(Object HTTPStreamingGateway_ref,
											int what, int arg1, int arg2, Object obj) {
		// The native side holds only the WeakReference handed to Nsetup, so this cast must match
		// that type. get() returns null once the gateway has been garbage collected, and the event
		// is then logged and dropped.
		HTTPStreamingGateway gateway = (HTTPStreamingGateway)((WeakReference)HTTPStreamingGateway_ref).get();
		if (gateway == null) {
			Log.e("HTTPStreamingGateway.EventHandler", "postEventFromNative, mp = null");
			return;
		}
			
		// eventHandler is null when no looper was found at construction, or after cleanup(). In
		// both cases native events are discarded silently here.
		EventHandler handler = gateway.eventHandler;
		if (handler != null) {
			// The message is queued to the looper chosen in the constructor, so listeners run on
			// that thread and not on the native thread that posted it. what, arg1, arg2 and obj
			// are passed through unchanged.
			Message m = handler.obtainMessage(what, arg1, arg2, obj);
			handler.sendMessage(m);
		}
	}
	/**
	 * EventHandler to handle events sent by the native downloader code
	 */
	private final class EventHandler extends Handler {
		/**
		 * The listeners used in handleMessage belong to the enclosing instance, while callbacks
		 * receive this field. The constructor always passes `this`, so both are the same object.
		 */
		private HTTPStreamingGateway gateway = null;
		public EventHandler(HTTPStreamingGateway gateway, Looper looper) {
			super(looper);
			this.gateway = gateway;
		}
		
		@Override
		public final void handleMessage(Message msg) {
			Log.v("HTTPStreamingGateway.EventHandler", "EventHandler.handleMessage msg = " + msg.what + "; gateway = " + gateway);
			// mNativeContext is written only by native code. While it is 0 the queued message is
			// logged and dropped without reaching any listener.
			if (gateway.mNativeContext == 0) {
				Log.w("HTTPStreamingGateway.EventHandler", "HttpStreamingGateway went away with unhandled events");
				return;
			}
			// msg.what is the event kind (0 prepared, 100 info, 200 error). For info and error,
			// arg1 carries the specific DOWNLOADER_INFO_* or DOWNLOADER_ERROR_* code and arg2 the
			// extra value. Any other kind is only logged.
			switch(msg.what) {
			// prepared
			case 0:
				Log.v("HTTPStreamingGateway.EventHandler", "DOWNLOADER_PREPARED");
				// Listener fields are read when the message is handled, not when it was posted. A
				// listener cleared by cleanup() in between therefore receives nothing.
				if (preparedListener != null)
					preparedListener.onPrepared(gateway);
				return;

			/**
			 * information code
			 * for example: network broken , network back, 
			 * download completed , download progress , 
			 * low space in local
			 */
			case DOWNLOADER_INFO_UNKNOWN:
				Log.i("HTTPStreamingGateway.EventHandler", "DOWNLOADER_INFO (" + msg.arg1 + "," + msg.arg2 + ")");
				// The boolean returned by onInfo is ignored.
				if (infoListener != null)
					infoListener.onInfo(gateway, msg.arg1, msg.arg2);
				return;

			/**
			 * error code
			 */
			case DOWNLOADER_ERROR_UNKNOWN:
				Log.e("HTTPStreamingGateway.EventHandler", "DOWNLOADER_ERROR (" + msg.arg1 + ",0x" + Integer.toHexString(msg.arg2) + ")");
				// The boolean returned by onError is ignored. arg2 is logged in hex, so an extra
				// of 255 appears as 0xff.
				if (errorListener != null)
					errorListener.onError(gateway, msg.arg1, msg.arg2);
				return;
				
			/**
			 * Other message type
			 * Only logged
			 */
			default:
				Log.e("HTTPStreamingGateway.EventHandler", "Unknown message type " + msg.what);
				return;
			}
		}
	}
	
	/**
	 * Native methods read and write this field by name and int type. Renaming it or changing its
	 * type breaks that access.
	 */
	private int mNativeContext = 0; // accessed by native methods
	private EventHandler eventHandler;
 	private OnPreparedListener preparedListener;
    private String downloadRootPath = null;

	/* information codes */
	public static final int DOWNLOADER_INFO_UNKNOWN 				= 100;
	public static final int DOWNLOADER_INFO_NETWORK_DOWN			= 101;
	public static final int DOWNLOADER_INFO_NETWORK_BACK			= 102;
	public static final int DOWNLOADER_INFO_DOWNLOAD_PROGRESS		= 103;
	public static final int DOWNLOADER_INFO_DOWNLOAD_COMPLETED		= 104;
	public static final int DOWNLOADER_INFO_LOWSPACE				= 105;
	public static final int DOWNLOADER_INFO_DOWNLOAD_SPEED			= 106;

	/* error codes */
	public static final int DOWNLOADER_ERROR_UNKNOWN 				= 200;
	public static final int DOWNLOADER_ERROR_NETWORK_BROKEN			= 201;
	public static final int DOWNLOADER_ERROR_NOMORESPACE			= 202;
	public static final int DOWNLOADER_ERROR_VERSION_UNSUPPORTTED	= 203;
	public static final int DOWNLOADER_ERROR_LIVE_UNSUPPORTTED		= 204;
	public static final int DOWNLOADER_ERROR_BAD_URL				= 205;
	public static final int DOWNLOADER_ERROR_CACHEALLOWFLAG_NO		= 206;

	
	/**
	 * Interface definition for a callback to be invoked when the media
	 * source is ready for playback.
	 */
	public interface OnPreparedListener {
		void onPrepared(HTTPStreamingGateway downloader);
	}
	
	
	/**
	 * Default constructor. Events are delivered on the current thread's looper,
	 * or on the main looper if the current thread has none.
	 * <p>When done with the Downloader, you should call {@link #cleanup()},
	 * to free the resources.</p>
	 */
	public HTTPStreamingGateway() {
		Log.v("HTTPStreamingGateway", "HTTPStreamingGateway - START");

		Looper looper;
		// The handler is chosen before Nsetup so that it is already set once native code holds the
		// reference. The calling thread's looper is preferred, and the main looper is the
		// fallback.
		if ((looper = Looper.myLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		}
		else if ((looper = Looper.getMainLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		}
		else {
			// With no handler, every native event is dropped in postEventFromNative.
			eventHandler = null;
		}

		/*
		 * Native setup takes a weak reference to this object.
		 */
		Nsetup(new WeakReference<HTTPStreamingGateway>(this));
		Log.v("HTTPStreamingGateway", "HTTPStreamingGateway - END");
	}

	/**
	 * Method to get url list that is downloaded in downloadRootPath directory
	 * @param rootpath - path to find the downloaded content
	 * @return url list downloaded in rootpath, or null.
	 * @throws IllegalArgumentException - if rootpath is NULL
	 */
	private native static String[] NgetDownloadedURLs(String rootpath);

	public static String[] getDownloadedURLs(String rootPath){
		// This is static and needs no instance or native context. The class initialiser has still
		// loaded the library before it runs.
		Log.v("HTTPStreamingGateway", "getDownloadedURLs - START - rootPath = " + rootPath);
		if (rootPath == null)
			throw new IllegalArgumentException("rootPath == null");

		String[] result = NgetDownloadedURLs(rootPath);
		// A null result is only logged and returned unchanged, so callers must handle null.
		if (result == null) {
			Log.w("HTTPStreamingGateway", "getDownloadedURLs : returned urls is NULL");
		}
		
		Log.v("HTTPStreamingGateway", "getDownloadedURLs - END");
		return result;
	}
	
	/**
	 * initialise the Downloader for a new session
	 * @return void
	 */
	public void init(){
		Log.v("HTTPStreamingGateway", "init - START");
		// Ninit2 prepares a new session on an existing native setup. It does not repeat Nsetup,
		// which only the constructor calls.
		Ninit2();
		Log.v("HTTPStreamingGateway", "init - END");
	}
	/**
	 * cleanup the Downloader (reverse init and setup in one)
	 * @return void
	 */
	public void cleanup(){
		Log.v("HTTPStreamingGateway", "cleanup - START");
		// The handler and all listeners are cleared before Ncleanup, so events arriving during or
		// after teardown are dropped. After this, asyncPrepare() and reset() throw
		// IllegalStateException until all three listeners are set again.
		eventHandler        = null;
		preparedListener    = null;
		errorListener       = null;
		infoListener        = null;
		Ncleanup();
		Log.v("HTTPStreamingGateway", "cleanup - END");
	}
		
	/**
	 * Prepares the asset asynchronously; the OnPreparedListener is called when it is ready.
	 * @return void
	 * @throws IllegalStateException - if OnPrepareListener or OnInfoListener or OnErrorLister is NULL.
	 */
	public void asyncPrepare(){
		Log.v("HTTPStreamingGateway", "asyncPrepare - START");
		// All three listeners must be set first, because prepared, info and error events can each
		// arrive once preparation starts.
		if (preparedListener == null || infoListener == null || errorListener == null)
			throw new IllegalStateException("listener had not set");
		NasyncPrepare();
		Log.v("HTTPStreamingGateway", "asyncPrepare - END");
	}
	
	/**
	 * To remove one asset downloading data from the local disk
	 * @return void
	 */
	public void deleteData(){
		Log.v("HTTPStreamingGateway", "deleteData - START");
		NdeleteData();
		Log.v("HTTPStreamingGateway", "deleteData - END");
	}
	
	/**
	 * return the bitrate of one video quality
	 * @param index - index in list of the bitrate of one video quality
	 * @return int if > 0 -> bitrate value, else -> no bitrate for this index!
	 * @throws IllegalArgumentException - if index < 0
	 */
	public int getBitrateByIndex(int index){
		Log.v("HTTPStreamingGateway", "getBitrateByIndex - START - index - " + index);
		// Only negative values are rejected here. 0 is accepted, and the upper bound
		// (getNbQualities()) is not checked, so an index past it reaches native code. The result
		// is then not positive.
		if (index < 0)
			throw new IllegalArgumentException("index < 0");
		int ret = NgetBitrateByIndex(index);
		Log.v("HTTPStreamingGateway", "getBitrateByIndex - END - bitrate - " + ret);
		return ret;
	}
	
	/**
	 * return the bitrate of the current quality selected
	 * @return int if > 0 -> bitrate value, else -> no current bitrate selected! (not select qualities or no data)
	 */
	public int getCurrentBitrate(){
		Log.v("HTTPStreamingGateway", "getCurrentBitrate - START");
		int ret = NgetCurrentBitrate();
		Log.v("HTTPStreamingGateway", "getCurrentBitrate - END - bitrate - " + ret);
		return ret;
	}
	
	/**
	 * return available downloaded duration
	 */
	public int getDownloadedDuration(){
		Log.v("HTTPStreamingGateway", "getDownloadedDuration - START");
		int ret = NgetDownloadedDuration();
		Log.v("HTTPStreamingGateway", "getDownloadedDuration - END - downloadedDuration - " + ret);
		return ret;
	}
	/**
	 * return available downloaded duration of audio track
	 */
	private native int NgetDownloadedAudioTrackDuration(String selecttrack);
	public int getDownloadedAudioTrackDuration(String selecttrack){
		Log.v("HTTPStreamingGateway", "getDownloadedAudioTrackDuration - START - "+selecttrack);
		// Both null and "" are rejected. Any other string is handed to native code, which decides
		// whether it names a track.
		if (selecttrack == null || selecttrack.equals(""))
			throw new IllegalArgumentException("invalid parameter");
		int ret = NgetDownloadedAudioTrackDuration(selecttrack);
		Log.v("HTTPStreamingGateway", "getDownloadedAudioTrackDuration - END - downloadedDuration - " + ret);
		return ret;
	}
	/**
	 * return the duration of one preparsed playlist
	 * @return int if > 0 -> duration value, else -> no data!
	 */
	public int getDuration(){
		Log.v("HTTPStreamingGateway", "getDuration - START");
		int ret = NgetDuration();
		Log.v("HTTPStreamingGateway", "getDuration - END - duration - " + ret);
		return ret;
	}
	
	/**
	 * return the number of video qualities available for downloader
	 * @return int - if > 0 qualities value, else no available, need to call asyncPrepare firstly!
	 */
	public int getNbQualities(){
		Log.v("HTTPStreamingGateway", "getNbQualities - START");
		int ret = NgetNbQualities();
		Log.v("HTTPStreamingGateway", "getNbQualities - END - nbQualities - " + ret);
		return ret;
	}
	
	/**
	 * pause the download (only if a downloading is started).
	 */
	public void pause(){
		Log.v("HTTPStreamingGateway", "pause - START");
		Npause();
		Log.v("HTTPStreamingGateway", "pause - END");
	}
	
	/**
	 * reset the Downloader (reverse init and setup)
	 * @return void
	 *@throws IllegalStateException - if has not set the listener
	 */
	public void reset(){
		Log.v("HTTPStreamingGateway", "reset - START");
		// reset() has the same rule as asyncPrepare(): all three listeners must be set, in any
		// order.
		if (errorListener == null || infoListener == null || preparedListener == null)
			throw new IllegalStateException("listener had not set");
		Nreset();
		// This runs after Nreset, so that messages queued before or during the reset are removed.
		// A stale prepared, info or error event from the old session then never reaches the
		// listeners.
		eventHandler.removeCallbacksAndMessages(null);
		Log.v("HTTPStreamingGateway", "reset - END");
	}
	
	/**
	 * Select quality number of the downloading
	 * @param bitrate that you want to download
	 * @return void
	 * @warning If the downloader is started when this API called, the bitrate value is recorded,
	 * 		and new bitrate will take effect at begining the next segment downloading. If the Downloader
	 * 		is stopped, the current bitrate will take effect on latter downloading process.
	 * @throws IllegalArgumentException - if bitrate < 0
	 */
	public void selectQuality(int bitrate){
		Log.v("HTTPStreamingGateway", "selectQuality - START - " + bitrate);
		// 0 is accepted as a bitrate. Only negative values throw.
		if (bitrate < 0)
			throw new IllegalArgumentException("bitrate < 0");
		NselectQuality(bitrate);
		Log.v("HTTPStreamingGateway", "selectQuality - END");
	}
	/**
	 * Select quality index of the downloading
	 * @param index - bitrate quality index that you want to download
	 * @return void
	 * @throws IllegalArgumentException if index < 0
	 * @warning If the downloader is started when this API called, the bitrate value is recorded,
	 * 		and new bitrate will take effect at begining the next segment downloading. If the Downloader
	 * 		is stopped, the current bitrate will take effect on latter downloading process.
	 */
	public void selectQualityByIndex(int index){
		Log.v("HTTPStreamingGateway", "selectQualityByIndex - START - index - " + index);
		// Only negative indexes throw. An index at or above getNbQualities() is passed through
		// unchecked.
		if (index < 0)
			throw new IllegalArgumentException("index < 0");
		NselectQualityByIndex(index);
		Log.v("HTTPStreamingGateway", "selectQualityByIndex - END");
	}
	
	/**
	 * Set the location of the ca certificate which will be used by secure socket
	 * This method overrides any previous call
	 * @param CACertificate - a URL
	 * @param certificateType - PEM/DER -> value for mean type certificate
	 * @return void
	 */
	public void setCACertificate(String CACertificate, int certificateType){
		Log.v("HTTPStreamingGateway", "setCACertificate - START - cert - " + CACertificate + " - type - " + certificateType);
		NsetCACertificate(CACertificate, certificateType);
		Log.v("HTTPStreamingGateway", "setCACertificate - END");
	}
	
	/**
	 * Set the location of the client certificate which will be used for SSL authentication.
	 * @param clientCertificatePath full path of this certificate on disk
	 * @param clientCertificateType type of certificate
	 * @param clientPrivateKeyPath path to private key file
	 * @param clientPrivateKeyType type of private key file
	 * @return void
	 */
	public void setClientCertificate(	String clientCertificatePath,
										int clientCertificateType,
										String clientPrivateKeyPath,
										int clientPrivateKeyType)
                                    {
		Log.v("HTTPStreamingGateway", "setClientCertificate - START" + " - cert - " + clientCertificatePath
                + " - certType - " + clientCertificateType + " - key - " + clientPrivateKeyPath
                + " - keyType - " + clientPrivateKeyType);
		NsetClientCertificate(clientCertificatePath, clientCertificateType, clientPrivateKeyPath, clientPrivateKeyType);
		Log.v("HTTPStreamingGateway", "setClientCertificate - END");
	}
	
	
	
	/**
	 * setCookie is used to manage a cookie which will be transmitted in the HTTP Header.
	 * @param cookie that you want to send.
	 * @return void
	 * The first time, the function is called before the start() API, the cookie is store,
	 * 		and begin the start(), the cookie will be send in the first request(send before the playlist).
	 * Then, the function is called after start () API, the cookie is store,
	 * 		the same time, the cookie will take effect at begining the next segment downloading.
	 */
	public void setCookie(String cookie){
		Log.v("HTTPStreamingGateway", "setCookie - START - cookie - "+cookie);
		NsetCookie(cookie);
		Log.v("HTTPStreamingGateway", "setCookie - END");
	}
	
	/**
	 * setDigestAuthentication is used to set the Digest Authentication of the downloader.
	 * @param login/password Authentication that you want to send.
	 * @return void
	 * Need to call this API before start().
	 */
	public void setDigestAuthentication(String login, String password){
		// Only the login is written to the log. The password goes straight to native code.
		Log.v("HTTPStreamingGateway", "setDigestAuthentication - START - username - " + login);
		NsetDigestAuthentication(login, password);
		Log.v("HTTPStreamingGateway", "setDigestAuthentication - END");
	}
	/**
	 * Set the location of the downloadRootPath.
	 * @param downloadPath - Where the content in assets will be stored on the device.
	 * @return void
	 * @throws IllegalArgumentException - if downloadPath param is null.
	 */
	public void setDownloadRootPath(String downloadPath){
		Log.v("HTTPStreamingGateway", "setDownloadRootPath - START - uri - "+downloadPath);
		// A null path is rejected here. An empty string passes through to native code.
		if (downloadPath == null)
			throw new IllegalArgumentException("uri == null");
		// The path is stored before the native call. Within this class it is read only for the log
		// line in setLocalServerPort.
		this.downloadRootPath = downloadPath;
		NsetDownloadRootPath(downloadRootPath);
		Log.v("HTTPStreamingGateway", "setDownloadRootPath - END");
	}

	/**
	 * Sets the local server url to http://127.0.0.1:port/
	 */
	public void setLocalServerPort(int port)
	{
		Log.v("HTTPStreamingGateway", "setLocalServerPort - START - port - " + port + " - rootPath - " + downloadRootPath);
		NSetLocalServerUrl("http://127.0.0.1:" + port + "/");
		Log.v("HTTPStreamingGateway", "setLocalServerPort - END");
	}
	
	/**
	 * Returns the local server url of the downloader
	 */
	public String getLocalServerUrl(){
		Log.v("HTTPStreamingGateway", "getLocalServerUrl - START");
		final String ret =NGetLocalServerUrl();
		Log.v("HTTPStreamingGateway", "getLocalServerUrl - END - url - "+ret);
		return ret;
	}
	/**
	 * setID is used to set the id to dowloader
	 * @param id
	 * @return void
	 */
	public void setID(int id){
		Log.v("HTTPStreamingGateway", "setID - START - id - " + id);
		NsetID(id);
		Log.v("HTTPStreamingGateway", "setID - END");
	}

	/**
	 * Interface definition of a callback to be invoked when a
	 * non-fatal error occurred during playback.
	 */
	public interface OnErrorListener
	{
	    /**
	     * Called when an error occurs. 
	     *
	     * @param what the type of error that has occurred:
	     * <ul>
	     * <li>{@link HTTPStreamingGateway#DOWNLOADER_ERROR_NETWORK_BROKEN}
	     * <li>{@link HTTPStreamingGateway#DOWNLOADER_ERROR_NOMORESPACE}
	     * <li>{@link HTTPStreamingGateway#DOWNLOADER_ERROR_VERSION_UNSUPPORTTED}
	     * <li>{@link HTTPStreamingGateway#DOWNLOADER_ERROR_LIVE_UNSUPPORTTED}
	     * <li>{@link HTTPStreamingGateway#DOWNLOADER_ERROR_BAD_URL}
	     * <li>{@link HTTPStreamingGateway#DOWNLOADER_ERROR_CACHEALLOWFLAG_NO}
	     * <li>{@link HTTPStreamingGateway#DOWNLOADER_ERROR_UNKNOWN}
		 * </ul>
	     * @param extra an extra code, specific to the error. Typically
	     * implementation dependent.
	     */	
	    boolean onError(HTTPStreamingGateway downloader, int what, int extra);
	}
	
	/**
	 * Set the callback to be invoked when a non-fatal error occurred
	 */
	public void setOnErrorListener(OnErrorListener listener){
		Log.v("HTTPStreamingGateway", "setOnErrorListener - START");
		// A null listener always throws, so a listener can be replaced but not removed. Only
		// cleanup() clears it.
		if (listener == null)
			throw new IllegalArgumentException("listener == null");
		// The Java field is set before native registration, so events posted as soon as
		// registration completes find it in place.
		errorListener = listener;
		NsetOnErrorListener();
		Log.v("HTTPStreamingGateway", "setOnErrorListener - END");
	}

	private OnErrorListener errorListener;
	
	/**
	 * Interface definition of a callback to be invoked when an
	 * informational event occurred during download.
	 */
	public interface OnInfoListener
	{
	    /**
	     * Called to notify an informational event occurred.
	     *
	     * @param what the type of event that has occurred:
	     * 		-<code>DOWNLOADER_INFO_UNKNOWN</code>
	     * 		-<code>DOWNLOADER_INFO_NETWORK_DOWN</code>
	     * 		-<code>DOWNLOADER_INFO_NETWORK_BACK</code>
	     * 		-<code>DOWNLOADER_INFO_DOWNLOAD_PROGRESS</code>
	     * 		-<code>DOWNLOADER_INFO_DOWNLOAD_COMPLETED</code>
	     * 		-<code>DOWNLOADER_INFO_LOWSPACE</code>
	     * @param extra an extra code, about downloder percentage, or downloader rate
	     */	
	    boolean onInfo(HTTPStreamingGateway downloader, int what, int extra);
	}
	
	/**
	 * Set the callback to be invoked when an informational event occurred
	 */
	public void setOnInfoListener(OnInfoListener listener)
	{
		Log.v("HTTPStreamingGateway", "setOnInfoListener - START");
		// As with the error listener, null is refused, and only cleanup() clears the field.
		if (listener == null)
			throw new IllegalArgumentException("listener == null");
		infoListener = listener;
		NsetOnInfoListener();
		Log.v("HTTPStreamingGateway", "setOnInfoListener - END");
	}

	private OnInfoListener infoListener;
	
	/**
	 * Set the callback to be invoked when the media source is ready for asset downloading
	 */
	public void setOnPreparedListener(OnPreparedListener listener){
		Log.v("HTTPStreamingGateway", "setOnPreparedListener - START");
		// As with the error listener, null is refused, and only cleanup() clears the field.
		if (listener == null)
			throw new IllegalArgumentException("listener == null");
		// The Java field is assigned before NsetOnPreparedListener, so a prepared event delivered
		// right after registration finds the listener.
		preparedListener = listener;
		NsetOnPreparedListener();
		Log.v("HTTPStreamingGateway", "setOnPreparedListener - END");
	}
	
	/**
	 * setProxy is used to send the proxy configuration to downloader.
	 * @param  URL - host or IP address, invalid if empty.
	 * @param  port - listening port
	 * @param  type - 	1 -> SOCKS4
	 * 				 	2 -> SOCKS5 (without authentication)
	 * 				 	3 -> SOCKS5 (with authentication)
	 * @return void
	 */
	public void setProxy(String url, int port, int type){
		Log.v("HTTPStreamingGateway", "setProxy - START - URL - " + url + " - port - " + port + " - type - " + type);
		NsetProxy(url, port, type);
		Log.v("HTTPStreamingGateway", "setProxy - END");
	}
	
	
	/**
	 * setUri is used to set the principal url source 
	 * of the downloader object, should be call before asyncPrepare().
	 * @param uri that you want set as source
	 * @return void
	 */
	public void setUri(String uri){
		Log.v("HTTPStreamingGateway", "setUri - START - uri - "+uri);
		// Only null is rejected. An empty or malformed uri reaches native code, and a bad one is
		// reported through the error listener, if at all.
		if (uri == null)
			throw new IllegalArgumentException("uri == null");
		NsetUri(uri);
		Log.v("HTTPStreamingGateway", "setUri - END");
	}
	/**
	 * start the download.
	 * @return void
	 * @warning The current bitrate should be set firstly! If not, the playlist cannot be prepared
	 * and the bitrate value is unknown to continue to the next step(i.e. parsing the sub-playlist or segment downloading)
	 */
	public void start(){
		Log.v("HTTPStreamingGateway", "start - START");
		Nstart();
		Log.v("HTTPStreamingGateway", "start - END");
	}
	/**
	 * stop the current downloading process if there is.
	 * @return void
	 */
	public void stop(){
		Log.v("HTTPStreamingGateway", "stop - START");
		Nstop();
		Log.v("HTTPStreamingGateway", "stop - END");
	}

}
