package com.talmetia.sr.model;

import android.util.Log;

/**
 * Class containing streaming and related informations.
 * Using singleton pattern so we can pass info between classes seamlessly.
 * Can group pieces of info under both same or separate class depending on how
 * tight they are coupled to each other.
 */
public class MusicProvider {
	
	private static final String TAG = "SRApp.MusicProvider";
	
	// Stream address. Example: http://203.0.113.4:7654
	private static String mStreamAddress;
	// Stream address domain. Extracted from mStreamAddress. Example: 203.0.113.4
	private String mSHOUTcastDomain;
	// Stream address port. Extracted from mStreamAddress. Example: 7654
	private String mSHOUTcastPort;
	// The SHOUTcast server version we are dealing with.
	private int mSHOUTcastVersion = 0; 
	// The absolute link to the radio. Also possible to be extracted from SHOUTcast server.
	private String mSHOUTcastLink;
	// The URL of Amazon page containing different music store URLs,available for one album.
	private String mAlbumCoverDetailsURL;
	// The URL of current album cover image.
	private String mAlbumCoverImageURL;
	// Holding extra infos for a certain stream status. Strongly tight to mStreamAddress and SHOUTcastLink.
	private static Extras mExtras;	
	// Holding the current played song title.
	private String mCurrentSongTitle = "";
	
	// Singleton.
	private MusicProvider() {
		
	}
	
	public static class Extras {
		
		/**
		 * Defaults to false until a caller records the stream as up.
		 */
		private boolean mStreamStatus = false;
		// The current number of listeners.
		private int mCurrentListeners;
		// The peak number of listeners.
		private int mPeakListeners;
		// The maximum number of connections.
		private int mMaxListeners;
		// Unique opened sessions.
		private int mUniqueListeners;
		// Bitrate of mp3 stream.
		private int mBitrate;
		// The average listening time per session measured in minutes.
		private String mAverageListeningTime;
		// The title of the stream.
		private String mStreamTitle; 
		// Genre of stream if applicable.
		private String mStreamGenre;
		// The audio format.
		private String mContentType;
		// ICQ contact infos.
		private String mStreamICQ;
		// AIM contact infos.
		private String mStreamAIM;
		// IRC contact infos.
		private String mStreamIRC;
		// The web page URL of stream.
		private String mStreamURL;
		
		private Extras() {
			
		}
		
		public String getStreamIRC() {
			return mStreamIRC;
		}
		public void setStreamIRC(String streamIRC) {
			this.mStreamIRC = streamIRC;
		}
		public String getStreamAIM() {
			return mStreamAIM;
		}
		public void setStreamAIM(String streamAIM) {
			this.mStreamAIM = streamAIM;
		}
		public String getStreamICQ() {
			return mStreamICQ;
		}
		public void setStreamICQ(String streamICQ) {
			this.mStreamICQ = streamICQ;
		}
		public String getStreamURL() {
			return mStreamURL;
		}
		public void setStreamURL(String streamURL) {
			this.mStreamURL = streamURL;
		}
		
		/**
		 * Lazily creates the one shared Extras held in the outer static field; not synchronized,
		 * so first access from two threads could create two instances.
		 */
		private static Extras getInstance() {
			if (mExtras == null) {
				mExtras = new Extras();
			}
			return mExtras;
		}
		
		public int getCurrentListeners() {
			return mCurrentListeners;
		}
		public void setCurrentListeners(int current) {
			this.mCurrentListeners = current;
		}		
		public boolean getStreamStatus() {
			return mStreamStatus;
		}
		public void setStreamStatus(boolean mStreamStatus) {
			this.mStreamStatus = mStreamStatus;
		}	
		public int getPeakListeners() {	
			return mPeakListeners;
		}
		public void setPeakListeners(int mPeakListeners) {	
			this.mPeakListeners = mPeakListeners;
		}
		public int getMaxListeners() {
			return mMaxListeners;
		}
		public void setMaxListeners(int mMaxListeners) {
			this.mMaxListeners = mMaxListeners;
		}
		public int getUniqueListeners() {
			return mUniqueListeners;
		}
		public void setUniqueListeners(int mUniqueListeners) {
			this.mUniqueListeners = mUniqueListeners;
		}
		public int getBitrate() {
			return mBitrate;
		}
		public void setBitrate(int mBitrate) {
			this.mBitrate = mBitrate;
		}
		public String getAverageListeningTime() {
			return mAverageListeningTime;
		}
		public void setAverageListeningTime(String mAverageListeningTime) {
			this.mAverageListeningTime = mAverageListeningTime;
		}
		public String getStreamTitle() {
			return mStreamTitle;
		}
		public void setStreamTitle(String mStreamTitle) {
			this.mStreamTitle = mStreamTitle;
		}
		public String getStreamGenre() {
			return mStreamGenre;
		}
		public void setStreamGenre(String mStreamGenre) {
			this.mStreamGenre = mStreamGenre;
		}
		public String getContentType() {
			return mContentType;
		}
		public void setContentType(String mContentType) {
			this.mContentType = mContentType;
		}
	}
	
	// Singleton.
	private static MusicProvider sMusicProvider;
	
	/**
	 * Singleton.
	 * @return MusicProvider object.
	 */
	public static MusicProvider getInstance() {
		// Lazy creation without synchronization; the first call should happen on one thread before
		// background fetches start.
		if (sMusicProvider == null) {
			sMusicProvider = new MusicProvider();
		}
		return sMusicProvider;
	}
	
	public String getStreamAddress() {
		return mStreamAddress;
	}
	
	public void setStreamAddress(String streamAddress) {
		// We need to check if we already have stream address previously set.
		if (mStreamAddress == null) {
			mStreamAddress = streamAddress + "/"; // Adding a slash at the end.
		}
	}
	public String getSHOUTcastLink() {
		return mSHOUTcastLink;
	}
	public void setSHOUTcastLink(String sHOUTcastLink) {
		this.mSHOUTcastLink = sHOUTcastLink;
	}
	public String getSHOUTcastDomain() {
		return mSHOUTcastDomain;
	}
	public void setSHOUTcastDomain(String sHOUTcastDomain) {
		this.mSHOUTcastDomain = sHOUTcastDomain;
	}
	public String getSHOUTcastPort() {
		return mSHOUTcastPort;
	}
	public void setSHOUTcastPort(String sHOUTcastPort) {
		this.mSHOUTcastPort = sHOUTcastPort;
	}
	public String getAlbumCoverDetailsURL() {
		return mAlbumCoverDetailsURL;
	}
	public void setAlbumCoverDetailsURL(String albumCoverDetailsURL) {
		this.mAlbumCoverDetailsURL = albumCoverDetailsURL;
	}
	public String getAlbumCoverImageURL() {
		return mAlbumCoverImageURL;
	}
	public void setAlbumCoverImageURL(String albumCoverImageURL) {
		this.mAlbumCoverImageURL = albumCoverImageURL;
	}

	public int getSHOUTcastVersion() {
		return mSHOUTcastVersion;
	}
	public void setSHOUTcastVersion(int sHOUTcastVersion) {
		// Only 1 and 2 are accepted; anything else is logged and leaves the old value, so 0 (the
		// initial "unknown") can never be restored once a version is set.
		if ( (sHOUTcastVersion >= 1) && (sHOUTcastVersion <= 2) ) {
			this.mSHOUTcastVersion = sHOUTcastVersion;
		}
		else {
			Log.d(TAG, "Invalid SHOUTcast server version to be set!");
		}
	}

	public String getCurrentSongTitle() {
		return mCurrentSongTitle;
	}

	public void setCurrentSongTitle(String currentSongTitle) {
		// Throws NullPointerException on a null title. An empty title is stored as the placeholder
		// text, so callers comparing against an empty server title will always see a change.
		if (!currentSongTitle.isEmpty()) { 
			this.mCurrentSongTitle = currentSongTitle;
		}
		else {
			this.mCurrentSongTitle = "Unknown Song Title";
		}
	}
	
	/**
	 * Always returns the same shared Extras, regardless of which MusicProvider instance is used.
	 */
	public Extras extras() {
		return Extras.getInstance();
	}
}
