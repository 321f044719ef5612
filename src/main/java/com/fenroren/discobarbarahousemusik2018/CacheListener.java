package com.fenroren.discobarbarahousemusik2018;

import com.fenroren.discobarbarahousemusik2018.CacheItem.CacheStatus;

/**
 * Hears each status change of a cached item
 */
public interface CacheListener {

	/**
	 * Called when the download status of a cached item changes
	 *
	 * @param fileName  String: File URI from the internet
	 * @param newStatus CacheStatus: the new Cache Status value
	 */
	void onStatusChanged(String fileName, CacheStatus newStatus);
}
