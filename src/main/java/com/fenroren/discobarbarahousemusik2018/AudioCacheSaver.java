/*
 * Takes the FILENAME and the AUDIO_CACHE map from the intent, writes the map into a pooled Parcel
 * and stores the marshalled bytes with openFileOutput in MODE_PRIVATE. An earlier file of the same
 * name is replaced. AudioCacheLoader reads this byte layout back. The Parcel is recycled in
 * finally, and each intent leads to exactly one broadcast.
 */
package com.fenroren.discobarbarahousemusik2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Started service that writes an AudioCacheMap, as its Parcel bytes, to a file among the app's
 * private files in the background. It broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.fenroren.discobarbarahousemusik2018.extra.AUDIO_CACHE");
		Intent status = new Intent("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		// The stream is opened before any bytes are produced, so a failed open still reaches the
		// ERROR branch and the stream is closed on every path.
		try (FileOutputStream output = openFileOutput(fileName, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			// marshall returns the Parcel's raw bytes, which AudioCacheLoader turns back into a
			// Parcel with unmarshall.
			output.write(parcel.marshall());
		} catch (IOException e) {
			status.setAction("com.fenroren.discobarbarahousemusik2018.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		// CATEGORY_DEFAULT is added so that filters listing that category match this broadcast.
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME", fileName);
		sendBroadcast(status);
	}
}
