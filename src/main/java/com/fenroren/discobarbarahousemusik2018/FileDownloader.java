/*
 * Downloads the body of an HTTP(S) URL to TO_PATH. It refuses an existing file unless OVERWRITE is
 * set, sends the ACCEPT_HEADER with the request, and rejects status codes of 400 and above as well
 * as any listed MIME type. It then broadcasts DOWNLOADING and streams the body into the file. One
 * status intent carries the shared extras and receives its final action only at the end, so each
 * intent ends in exactly one DOWNLOADED or ERROR broadcast. Every failure, checked or runtime,
 * goes to ERROR with ERROR_MESSAGE.
 */
package com.fenroren.discobarbarahousemusik2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Started service that downloads an internet file into a local path in the background. It
 * broadcasts DOWNLOADING once the answer is accepted, then DOWNLOADED or ERROR, each with the
 * FROM_URI, TO_PATH and AUTOPLAY it was started with.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH");
		// The action is left unset here and chosen once the outcome is known.
		Intent status = new Intent();
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.fenroren.discobarbarahousemusik2018.extra.FROM_URI", fromUri);
		status.putExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH", toPath);
		status.putExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY",
				intent.getBooleanExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY", false));
		File file = new File(toPath);
		try {
			// An existing file is only written over when asked to
			if (file.exists() && !intent.getBooleanExtra("com.fenroren.discobarbarahousemusik2018.extra.OVERWRITE", false)) {
				// Thrown before any connection is opened, so no request reaches the server.
				throw new IOException("File already exists: " + toPath);
			}
			// openConnection does not connect yet. An empty URI throws MalformedURLException, and
			// a non-HTTP URL fails the cast with ClassCastException.
			HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.ACCEPT_HEADER"));
				// getResponseCode sends the request. A 404 answer becomes a message that begins
				// "HTTP 404".
				if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
				}
				// The MIME type is compared without its parameters, such as the charset
				String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
				ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fenroren.discobarbarahousemusik2018.extra.UNACCEPTABLE_MIME_TYPES");
				// The match is exact, so only lowercase entries can match.
				if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
				}
				// Pass a broadcast downloading status, as a copy that the outcome below leaves alone
				sendBroadcast(new Intent(status).setAction("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.DOWNLOADING"));
				// FileOutputStream creates the file or truncates it, so an overwrite starts from
				// empty.
				try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					// Each pass copies between 0 and 8192 bytes, and read returns -1 at the end of
					// the body.
					for (int count = input.read(buffer); count >= 0; count = input.read(buffer)) {
						output.write(buffer, 0, count);
					}
				} catch (IOException e) {
					// A partly written file is no cache
					file.delete();
					// The rethrow carries the error to the outer catch, which turns it into ERROR.
					throw e;
				}
			} finally {
				// Runs on success and on every failure after openConnection.
				connection.disconnect();
			}
			// Only reached when nothing above threw.
			status.setAction("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.DOWNLOADED");
		} catch (IOException | RuntimeException e) {
			// A URI that is not HTTP(S) is an error too
			status.setAction("com.fenroren.discobarbarahousemusik2018.FileDownloader.broadcast.ERROR");
			// getMessage can be null for some exceptions.
			status.putExtra("com.fenroren.discobarbarahousemusik2018.extra.ERROR_MESSAGE", e.getMessage());
		}
		sendBroadcast(status);
	}
}
