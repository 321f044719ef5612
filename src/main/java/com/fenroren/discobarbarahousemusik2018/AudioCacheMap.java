/*
 * Keeps one CacheItem per URI string in a HashMap. The setters create an item on first use through
 * putItem; the getters never add one and hand back a fresh empty item for an unknown URI. Only
 * setStatus notifies the listener, and only when the value changes. writeToParcel and CREATOR must
 * keep the same field order. The listener is not written to the Parcel, so a rebuilt map reports
 * nothing until setListener is called on it. getCacheDirectory is the base that getTempPath and
 * createFileName build their paths on.
 */
package com.fenroren.discobarbarahousemusik2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenroren.discobarbarahousemusik2018.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Map from internet audio file URIs to their cache items. It is passed whole between the cache
 * services as a Parcelable, and it tells its listener of each status change.
 */
public class AudioCacheMap implements CacheOperations, Parcelable {

	/**
	 * A map that stands for no cache; AudioCacheService replaces it with a fresh one.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keys are compared as exact strings, so two spellings of one address become two separate
	 * items.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Stays null until setListener is called, and it is never written to a Parcel.
	 */
	private CacheListener listener;

	@Override
	public final CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The empty item is not stored, so writing to its fields leaves the map unchanged and
		// containsItem still returns false.
		return item != null
			? item
			: CacheItem.empty();
	}

	/**
	 * Gets the item of an internet file, adding it if it is not known yet
	 */
	private CacheItem putItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public final String getCacheDirectory() {
		// The path is rebuilt from the external storage root on every call, and this call does not
		// create the directory.
		return new File(Environment.getExternalStorageDirectory(), "com.fenroren.discobarbarahousemusik2018/cache").getPath();
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		// A progress change alone never reaches the listener.
		putItem(fromUri).progress = progress;
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheStatus status) {
		// Progress is stored first, so a listener told of the new status can already read the new
		// progress through getItem.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/**
	 * Sets the download status of a cached file, telling the listener if it has changed
	 */
	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		CacheItem item = putItem(fromUri);
		// Setting READY twice calls the listener once, because the second call finds the same
		// constant already stored.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public final void setFilePath(String fromUri, String toPath) {
		putItem(fromUri).filePath = toPath;
	}

	@Override
	public final void setCached(String fromUri, boolean exists) {
		putItem(fromUri).cached = exists;
	}

	@Override
	public final boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public final boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	@Override
	public final CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public final String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public final String getTempPath(String fromUri) {
		// toHexString treats the hash as unsigned, so a hashCode of 255 gives "ff.tmp" and a
		// negative hash gives eight hex digits.
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + ".tmp").getPath();
	}

	/**
	 * Names the file after the URI's last path segment, numbered so that no file holds it yet
	 */
	@Override
	public final String createFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		File file = new File(getCacheDirectory(), name);
		// The number is put before the base name on each try. If a.mp3 and 1_a.mp3 exist, the
		// result is 2_a.mp3. Existence is only checked at this moment, and no file is created
		// here.
		for (int number = 1; file.exists(); number++) {
			file = new File(getCacheDirectory(), number + "_" + name);
		}
		return file.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first so that CREATOR knows how many entries to read.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			// The status is stored by its constant name and read back with valueOf, so a renamed
			// constant makes older saved data throw IllegalArgumentException on load.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			// The boolean is written as 1 or 0; any nonzero value reads back as true.
			dest.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap cache = new AudioCacheMap();
			// A count of zero or less yields an empty map.
			for (int count = source.readInt(); count > 0; count--) {
				// putItem stores each item in the new map, and a repeated key would reuse the same
				// item, so its later values win.
				CacheItem item = cache.putItem(source.readString());
				item.filePath = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.cached = source.readInt() != 0;
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
