/*
 * Reads the bytes of one of the app's private files into a pooled Parcel and rebuilds an
 * AudioCacheMap from them through AudioCacheMap.CREATOR. It then sends exactly one broadcast for
 * the intent. The byte layout is the one AudioCacheSaver writes. The Parcel is recycled in the
 * finally block on every path, so it goes back to the pool even when the read or the rebuild
 * fails.
 */
package com.fenroren.discobarbarahousemusik2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Started service that reads an AudioCacheMap back from a file that AudioCacheSaver wrote, in the
 * background. It broadcasts LOADED with the FILENAME and the AUDIO_CACHE read, or ERROR with the
 * FILENAME when the file is missing or can't be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
		Intent status = new Intent("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try {
			File file = getFileStreamPath(fileName);
			// A missing file has length 0, so the array is empty and the FileInputStream below
			// throws FileNotFoundException, which ends in ERROR.
			byte[] data = new byte[(int)file.length()];
			try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
				input.readFully(data);
			}
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data, so without this rewind
			// createFromParcel would not start at the entry count.
			parcel.setDataPosition(0);
			status.putExtra("com.fenroren.discobarbarahousemusik2018.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (IOException | RuntimeException e) {
			// A missing, unreadable or foreign file loads nothing
			status.setAction("com.fenroren.discobarbarahousemusik2018.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		// An intent's categories must all appear in the receiving filter, so receivers need
		// CATEGORY_DEFAULT in their filter, as AndroidHost's has.
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME", fileName);
		sendBroadcast(status);
	}
}
