/*
 * Plain holder whose package-private fields AudioCacheMap reads and writes directly, with no
 * checks or notification of its own.
 */
package com.fenroren.discobarbarahousemusik2018;

/**
 * State of one internet media file in the audio cache: its local path, download status and
 * progress, and whether it is cached.
 */
public class CacheItem {

	/**
	 * Download status of a cached item
	 */
	public enum CacheStatus {
		/**
		 * Saved caches store these constants by name, so their order does not matter but their
		 * names do.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String filePath = "";
	CacheStatus status = CacheStatus.NONE;
	/**
	 * Starts at 0 and is not bounded here.
	 */
	int progress;
	boolean cached;

	/**
	 * Gets an item that nothing is known of
	 *
	 * @return A new CacheItem with no path, status NONE and not cached
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
