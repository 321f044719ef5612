/*
 * Declares the calls that AudioCacheMap implements, each keyed by the URI string it was given.
 * Setters create an item as needed, while getters read one without adding it.
 */
package com.fenroren.discobarbarahousemusik2018;

import com.fenroren.discobarbarahousemusik2018.CacheItem.CacheStatus;

/**
 * Reads and changes the items of the audio cache, each keyed by its file URI from the internet
 */
public interface CacheOperations {

	/**
	 * AudioCacheMap returns a fresh empty item here for an unknown URI, and that item is not
	 * stored.
	 */
	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, CacheStatus status);

	void setStatus(String fromUri, CacheStatus status);

	void setFilePath(String fromUri, String toPath);

	void setCached(String fromUri, boolean exists);

	boolean containsItem(String fromUri);

	boolean isCached(String fromUri);

	CacheStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	String createFileName(String fromUri);
}
