package com.fenroren.discobarbarahousemusik2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.fenroren.discobarbarahousemusik2018.CacheItem.CacheStatus;
import com.fenroren.discobarbarahousemusik2018.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that fronts a CacheOperations delegate. It starts FileDownloader,
 * AudioCacheSaver and AudioCacheLoader as separate services, listens for their private broadcasts,
 * and re-broadcasts the results under AudioCache actions.
 */
public class AudioCacheService extends Service implements CacheOperations {

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	private String loadingFileName;
	/**
	 * Empty means no file has been loaded. saveCache ignores an empty name.
	 */
	String loadedFileName = "";
	/**
	 * A load name to start after the current save finishes. It is cleared once consumed or once a
	 * load with that name starts.
	 */
	String pendingLoadFileName = "";

	/**
	 * Cache Operations delegate
	 */
	CacheOperations cache = new AudioCacheMap();
	private CacheListener listener;
	private final Handler handler = new Handler();

	@Override
	public final CacheItem getItem(String fileName) {
		// cache is null after onDestroy, so reads fall back to empty values instead of throwing.
		return cache != null
			? cache.getItem(fileName)
			: CacheItem.empty();
	}

	/**
	 * Gets the directory set by cache service
	 *
	 * @return A string value representing accessible file directory.
	 */
	@Override
	public final String getCacheDirectory() {
		return cache != null
			? cache.getCacheDirectory()
			: "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the progress value of a cached file download
	 *
	 * @param fromUri  String: File URI from the internet
	 * @param progress int: progress value
	 */
	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	/**
	 * Sets the download progress value and status of a cached file download
	 *
	 * @param fromUri        String: File URI from the internet
	 * @param progress int: progress value
	 * @param status   CacheStatus: a Cache Status value
	 */
	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	/**
	 * Sets the download status of a cached file
	 *
	 * @param fromUri String: File URI from the internet
	 * @param status  CacheStatus: a Cache Status value
	 */
	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	/**
	 * Sets the local file path of a cached file
	 *
	 * @param fromUri String: File URI from the internet
	 * @param toPath  String: Local cache file path
	 */
	@Override
	public final void setFilePath(String fromUri, String toPath) {
		if (cache != null) {
			cache.setFilePath(fromUri, toPath);
		}
	}

	/**
	 * Set a cached file state
	 *
	 * @param fromUri String: File URI from the internet
	 * @param exists  boolean: set to true if file is cached
	 */
	@Override
	public final void setCached(String fromUri, boolean exists) {
		if (cache != null) {
			cache.setCached(fromUri, exists);
		}
	}

	/**
	 * Downloads and caches an internet media file unless it is already cached
	 * and no overwrite is requested
	 *
	 * @param fromUri   String: File URI from the internet
	 * @param overwrite boolean: If file is already cached, should it be
	 *                  overwritten by a fresh download?
	 * @param autoplay  boolean: Should the media file be played once downloaded?
	 * @return boolean: Whether this operation is valid or not
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Check if file is already cached
			if (!overwrite && cache.isCached(fromUri)) {
				// If the item is marked cached but its file is gone, this falls through to a fresh
				// download.
				String toPath = cache.getFilePath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					// Update status with Cache already in status
					cache.setStatus(fromUri, CacheStatus.READY);
					// Pass a broadcast cache-already-in status
					Intent cachedStatus = new Intent();
					cachedStatus.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.ALREADY_IN_CACHE");
					cachedStatus.addCategory(Intent.CATEGORY_DEFAULT);
					cachedStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI", fromUri);
					cachedStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH", toPath);
					cachedStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY", autoplay);
					sendBroadcast(cachedStatus);
					// Returns true without needing the network, because nothing is downloaded.
					return true;
				}
			}
			// Without a network this returns false and leaves the item's status as it was.
			if (NetworkChecker.isAvailable()) {
				// Queue request
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				// Ensure valid cache directory exists
				new File(cache.getCacheDirectory()).mkdirs();
				// The path is stored before the downloader starts, so later broadcasts for this
				// URI find an item with a path.
				String outputFile = cache.createFileName(fromUri);
				cache.setFilePath(fromUri, outputFile);
				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI", fromUri);
				download.putExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH", cache.getFilePath(fromUri));
				download.putExtra("com.fenroren.discobarbarahousemusik2018.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite. The overwrite argument only
				// decides whether the cached-file shortcut above is skipped.
				download.putExtra("com.fenroren.discobarbarahousemusik2018.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// An HTML response is rejected even though the Accept header asks for audio.
				unacceptableMimeTypes.add("text/html");
				download.putStringArrayListExtra("com.fenroren.discobarbarahousemusik2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(download);
				return true;
			}
		}
		return false;
	}

	final void broadcastError() {
		Intent errorStatusIntent = new Intent();
		errorStatusIntent.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.ERROR");
		errorStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE extra, with no URI or message.
		errorStatusIntent.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE", "");
		sendBroadcast(errorStatusIntent);
	}

	final void broadcastStatus(String fromUri, CacheStatus status) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by enum name, so receivers can turn it back with CacheStatus.valueOf.
		statusIntent.putExtra("com.fenroren.discobarbarahousemusik2018.extra.STATUS", status.name());
		statusIntent.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE", fromUri);
		sendBroadcast(statusIntent);
	}

	/**
	 * Check the download cache for the internet file existence
	 *
	 * @param fromUri String: File URI from the internet
	 * @return boolean: Whether internet file exists in cache or not
	 */
	@Override
	public final boolean containsItem(String fromUri) {
		return cache != null && cache.containsItem(fromUri);
	}

	/**
	 * Check whether an item is marked as cached
	 *
	 * @param fromUri String: File URI from the internet
	 * @return boolean: Whether internet file is cached or not
	 */
	@Override
	public final boolean isCached(String fromUri) {
		return cache != null && cache.isCached(fromUri);
	}

	/**
	 * Gets the download status for a given cached item
	 *
	 * @param fromUri String: File URI from the internet
	 * @return A CacheStatus
	 */
	@Override
	public final CacheStatus getStatus(String fromUri) {
		return cache != null
			? cache.getStatus(fromUri)
			: CacheStatus.NONE;
	}

	/**
	 * Gets the local cache file path of an item
	 *
	 * @param fromUri String: File URI from the internet
	 * @return A string value representing the file path, or an empty string if there is no cache
	 */
	@Override
	public final String getFilePath(String fromUri) {
		return cache != null
			? cache.getFilePath(fromUri)
			: "";
	}

	/**
	 * Gets the temporary file path of an item within the cache directory
	 *
	 * @param fromUri String: File URI from the internet
	 * @return A string value representing the temporary file path
	 */
	@Override
	public final String getTempPath(String fromUri) {
		return cache != null
			? cache.getTempPath(fromUri)
			: "";
	}

	/**
	 * Generates an output file name for the given internet file
	 *
	 * @param fromUri String: File URI from the internet
	 * @return String file name intended to be output file
	 */
	@Override
	public final String createFileName(String fromUri) {
		return cache != null
			? cache.createFileName(fromUri)
			: "";
	}

	/**
	 * Skips an empty name, a null cache, or a name already being saved. A save under a different
	 * name is still started. The cast requires the delegate to be an AudioCacheMap; any other
	 * CacheOperations throws ClassCastException.
	 */
	final void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 &&
				cache != null && !fileName.equals(savingFileName)) {
			Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra("com.fenroren.discobarbarahousemusik2018.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saver.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(saver);
		}
	}

	/**
	 * Same guard rules as saveCache. Starting a load also consumes a matching pending name.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 &&
				cache != null && !fileName.equals(loadingFileName)) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loader);
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	public final boolean deleteItem(final String fromUri) {
		// Returns false when the network is unavailable, even though deletion is local. It returns
		// true both when a delete is started and when there is no path to act on.
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable() &&
				cache.isCached(fromUri)) {
			final String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				final File file = new File(path);
				if (file.exists()) {
					// Delete file
					final AudioCacheService service = this;
					// Deletion runs asynchronously, so the true result only means the request was
					// made. The outcome arrives later as a DELETED or ERROR broadcast.
					new FileDeleter(new DeleteCallback() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								// The service's setters do nothing once onDestroy has dropped the
								// cache.
								service.setCached(fromUri, false);
								// After deletion the item stays in the map with status READY and
								// is only marked as not cached.
								service.setStatus(fromUri, CacheStatus.READY);
								// Pass a broadcast deleted status
								Intent deletedStatus = new Intent();
								deletedStatus.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.DELETED");
								deletedStatus.addCategory(Intent.CATEGORY_DEFAULT);
								deletedStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI", fromUri);
								deletedStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH", path);
								service.sendBroadcast(deletedStatus);
							} else {
								String errorMessage = getString(R.string.unable_to_delete_file, path);
								// Pass a broadcast error message
								Intent errorStatus = new Intent();
								errorStatus.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.ERROR");
								errorStatus.addCategory(Intent.CATEGORY_DEFAULT);
								errorStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.ERROR_MESSAGE", errorMessage);
								errorStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE", fromUri);
								service.sendBroadcast(errorStatus);
							}
						}
					}).execute(path);
				} else {
					// The file is already gone: the item is marked uncached and no broadcast is
					// sent.
					cache.setCached(fromUri, false);
					cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
		} else {
			return false;
		}
		return true;
	}

	final void broadcastCancelled(String fileName) {
		// Pass a broadcast cancelled status
		Intent statusFile = new Intent();
		statusFile.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.CANCELLED");
		statusFile.addCategory(Intent.CATEGORY_DEFAULT);
		statusFile.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME", fileName);
		sendBroadcast(statusFile);
	}

	/* Binding service */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// Prior to initialization, ensure a usable cache instance exists
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change is both broadcast and passed to the listener set through
		// setListener, if there is one.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String fileName, CacheStatus newStatus) {
				// Broadcast all status that are meant for end-user
				broadcastStatus(fileName, newStatus);
				// Call listener's status change callback
				if (listener != null) {
					listener.onStatusChanged(fileName, newStatus);
				}
			}
		});
		if (downloaderReceiver == null) {
			// Register downloader as a receiver
			IntentFilter downloaderFilter = new IntentFilter("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		// Register Audio Cache Saver
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// The busy flags are reset only when a receiver is registered fresh.
				saving = false;
				savingFileName = "";
			}
		}
		// Register Audio Cache Loader
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from TIRAMISU onward and keeps other apps from delivering
		// these actions. Older releases take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Unregister broadcast receivers
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Save the current cache under the last loaded file name
		saveCache(loadedFileName);
		// Detach the listener before dropping the cache
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on every delegating getter returns its neutral default, and every setter does
		// nothing.
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.fenroren.discobarbarahousemusik2018.AudioCache.action.START")) {
			// No operation
		} else if (action.equals("com.fenroren.discobarbarahousemusik2018.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A missing or empty name falls back to the same default file used for loading.
				filename = "com.fenroren.discobarbarahousemusik2018_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.fenroren.discobarbarahousemusik2018.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.fenroren.discobarbarahousemusik2018_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.fenroren.discobarbarahousemusik2018.AudioCache.action.SET_ITEM")) {
			// No operation
		} else if (action.equals("com.fenroren.discobarbarahousemusik2018.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.fenroren.discobarbarahousemusik2018.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.fenroren.discobarbarahousemusik2018.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// If the process is killed, the system does not restart the service.
		return START_NOT_STICKY;
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI");
				// Broadcasts for URIs that are not in the current map are ignored.
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH");
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					// Pass a broadcast downloading status
					Intent downloadingStatus = new Intent();
					downloadingStatus.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.DOWNLOADING");
					downloadingStatus.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI", fromUri);
					downloadingStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH", toPath);
					sendBroadcast(downloadingStatus);
				}
			}
			if ("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH");
					// The item is marked cached before the status changes. That way, status
					// listeners reacting to DOWNLOADED already see isCached return true.
					cache.setCached(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					// Pass a broadcast downloaded status
					boolean playDownloadedFile = intent.getBooleanExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY", false);
					Intent statusFile = new Intent();
					statusFile.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.DOWNLOADED");
					statusFile.addCategory(Intent.CATEGORY_DEFAULT);
					statusFile.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI", fromUri);
					statusFile.putExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH", toPath);
					statusFile.putExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY", playDownloadedFile);
					sendBroadcast(statusFile);
				}
			} else if ("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// Pass a broadcast error message
						Intent errorStatus = new Intent();
						errorStatus.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.ERROR");
						errorStatus.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the message travels in the FILE extra. The delete path puts it in
						// ERROR_MESSAGE and uses FILE for the URI.
						errorStatus.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE", errorMessage);
						sendBroadcast(errorStatus);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
				// Only the result for the load currently in progress is accepted. Results for
				// older or unknown file names are dropped without any broadcast.
				if (fileName != null && fileName.equals(loadingFileName)) {
					// onDestroy saves back under this name. An empty name means nothing was ever
					// loaded, and then no save happens.
					loadedFileName = fileName;
					// Gather the cache object which was loaded
					// The loaded map replaces the live one wholesale, so items added since the
					// last save are dropped. Results for URIs that are not in the new map are then
					// ignored by FileDownloaderReceiver.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.fenroren.discobarbarahousemusik2018.extra.AUDIO_CACHE");
					if (fileName.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
					// The loaded map gets the same forwarding listener as in onCreate. Without it,
					// status changes on the new map would be neither broadcast nor passed to the
					// bound listener.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String fileName, CacheStatus newStatus) {
							// Broadcast all status that are meant for end-user
							broadcastStatus(fileName, newStatus);
							// Call listener's status change callback
							if (listener != null) {
								listener.onStatusChanged(fileName, newStatus);
							}
						}
					});
					// Pass a broadcast successful Load operation status
					Intent statusFile = new Intent();
					statusFile.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.LOADED");
					statusFile.addCategory(Intent.CATEGORY_DEFAULT);
					statusFile.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME", fileName);
					sendBroadcast(statusFile);
					// Free loading status
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// Pass a broadcast cancelled status
					broadcastCancelled(fileName);
					// Free loading status
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// Pass a broadcast error message
					broadcastError();
					// Free loading status
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
				// Saves for other file names can overlap, but only the one recorded in
				// savingFileName is acknowledged. In all three outcomes the flag is freed and any
				// pending load is started.
				if (fileName != null && fileName.equals(savingFileName)) {
					// Pass a broadcast successful status
					Intent statusFile = new Intent();
					statusFile.setAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast.SAVED");
					statusFile.addCategory(Intent.CATEGORY_DEFAULT);
					statusFile.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME", fileName);
					sendBroadcast(statusFile);
					// Free saving status
					saving = false;
					savingFileName = "";
					// Refresh cache with pending name
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						// loadCache clears the pending name only when it actually starts. The next
						// line clears it anyway, so a skipped pending load is not retried.
						loadCache(pendingLoadFileName);
						// Reset
						pendingLoadFileName = "";
					}
				}
			} else if ("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Pass a broadcast cancelled status
					broadcastCancelled(fileName);
					// Free saving status
					saving = false;
					savingFileName = "";
					// Refresh cache with pending name
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						// Reset
						pendingLoadFileName = "";
					}
				}
			} else if ("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Pass a broadcast error message
					broadcastError();
					// Free saving status
					saving = false;
					savingFileName = "";
					// Refresh cache with pending name
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						// Reset
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

}
