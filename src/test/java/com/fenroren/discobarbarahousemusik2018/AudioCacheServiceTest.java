/*
 * Tests AudioCacheService through AndroidHost against a local HttpServer on a free port. The
 * server counts requests and answers five fixed bytes as audio/mpeg. Paths ending in .html get a
 * text/html type with a charset, and paths ending in missing.mp3 get a 404 with no body. Each test
 * gets a new server and host from start. The tests cover status reporting, downloading, refusals,
 * deletion, saving and loading, and the Parcel round trip. Expected broadcasts are looked up with
 * host.last, and state is read back through the service's getters.
 */
package com.fenroren.discobarbarahousemusik2018;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;

import com.fenroren.discobarbarahousemusik2018.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric provides the application, the main looper and service control for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The exact bytes every successful download must reproduce.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5};
	private HttpServer server;
	/**
	 * Atomic because the server's handler threads increment it while the test thread reads it.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private String base;
	private AndroidHost host;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			boolean missing = exchange.getRequestURI().getPath().endsWith("missing.mp3");
			assertEquals("audio/*", exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 tells HttpServer there is no body, which matches the empty write
			// below.
			exchange.sendResponseHeaders(missing ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, missing ? -1 : AUDIO.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(missing ? new byte[0] : AUDIO);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new AndroidHost();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void boundClientHearsEachStatusChange() {
		List<String> heard = new ArrayList<>();
		// The listener is set on the service, and each call is recorded as "uri status".
		host.service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
		host.service.setFilePath(base + "a.mp3", "/music/a.mp3");
		host.service.setCached(base + "a.mp3", true);
		host.service.setStatus(base + "a.mp3", CacheStatus.READY);
		// The repeated READY is a change to nothing, so only one call is expected.
		host.service.setStatus(base + "a.mp3", CacheStatus.READY);
		// Idling delivers the STATUS_CHANGE broadcast, which goes into sent.
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of(base + "a.mp3 READY"), heard);
		// The broadcast carries the status name in STATUS and the URI in FILE.
		assertEquals("READY", host.last("STATUS_CHANGE").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.STATUS"));
		assertEquals(base + "a.mp3", host.last("STATUS_CHANGE").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE"));
		assertEquals("/music/a.mp3", host.service.getFilePath(base + "a.mp3"));
		assertTrue(host.service.isCached(base + "a.mp3"));
		assertEquals(CacheStatus.READY, host.service.getStatus(base + "a.mp3"));
	}

	@Test
	public void downloadFetchesIntoTheCache() throws Exception {
		// AUTOPLAY is given as a boolean and must come back on DOWNLOADED.
		host.send("DOWNLOAD FROM_URI=" + base + "a.mp3 AUTOPLAY=true");
		// The service chooses the local path, and the test reads it back rather than predicting
		// it.
		String path = host.service.getFilePath(base + "a.mp3");
		assertEquals(path, host.last("DOWNLOADING").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH"));
		assertTrue(host.last("DOWNLOADED").getBooleanExtra("com.fenroren.discobarbarahousemusik2018.extra.AUTOPLAY", false));
		// The file must hold exactly the five served bytes.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(host.service.isCached(base + "a.mp3"));
		assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(base + "a.mp3"));
	}

	@Test
	public void cachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
		host.send("DOWNLOAD FROM_URI=" + base + "a.mp3");
		String path = host.service.getFilePath(base + "a.mp3");
		// The second DOWNLOAD without OVERWRITE must not reach the server, so requests stays at 1.
		host.send("DOWNLOAD FROM_URI=" + base + "a.mp3");
		assertEquals(path, host.last("ALREADY_IN_CACHE").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH"));
		assertEquals(CacheStatus.READY, host.service.getStatus(base + "a.mp3"));
		assertEquals(1, requests.get());
		// With OVERWRITE the file is fetched again, so requests rises to 2.
		host.send("DOWNLOAD FROM_URI=" + base + "a.mp3 OVERWRITE=true");
		assertEquals(2, requests.get());
		// A path other than the first is expected for the new download.
		assertNotEquals(path, host.service.getFilePath(base + "a.mp3"));
		assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(base + "a.mp3"));
	}

	@Test
	public void refusedAnswersAreErrors() throws Exception {
		// The server answers text/html; charset=utf-8, and FILE is expected to contain
		// "text/html".
		host.send("DOWNLOAD FROM_URI=" + base + "page.html");
		assertTrue(host.last("ERROR").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE").contains("text/html"));
		assertEquals(CacheStatus.ERROR, host.service.getStatus(base + "page.html"));
		// No file may remain for the refused answer.
		assertFalse(new File(host.service.getFilePath(base + "page.html")).exists());
		host.send("DOWNLOAD FROM_URI=" + base + "missing.mp3");
		// The 404 is expected to appear in FILE.
		assertTrue(host.last("ERROR").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE").contains("404"));
		assertEquals(CacheStatus.ERROR, host.service.getStatus(base + "missing.mp3"));
		// An empty FROM_URI must add nothing to sent, not even a DOWNLOADING broadcast.
		int seen = host.sent.size();
		host.send("DOWNLOAD FROM_URI=");
		assertEquals(seen, host.sent.size());
		assertNull(host.last("DOWNLOADING"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		host.send("DOWNLOAD FROM_URI=" + base + "a.mp3");
		String path = host.service.getFilePath(base + "a.mp3");
		// After DELETE the file is gone, the item is no longer cached and its status is READY.
		host.send("DELETE FROM_URI=" + base + "a.mp3");
		assertEquals(path, host.last("DELETED").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(host.service.isCached(base + "a.mp3"));
		assertEquals(CacheStatus.READY, host.service.getStatus(base + "a.mp3"));
		// The service is destroyed before the result of the delete arrives
		host.send("DOWNLOAD FROM_URI=" + base + "b.mp3");
		path = host.service.getFilePath(base + "b.mp3");
		// deleteItem is called directly and destroy follows without a settle in between, so the
		// deletion result arrives after onDestroy.
		host.service.deleteItem(base + "b.mp3");
		host.destroy();
		// The file must still be deleted and DELETED still broadcast with its path.
		assertFalse(new File(path).exists());
		assertEquals(path, host.last("DELETED").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.TO_PATH"));
	}

	@Test
	public void undeletableFileIsAnError() throws Exception {
		// A directory holding a file cannot be removed by File.delete, which forces the error
		// path.
		File folder = new File(host.service.getCacheDirectory(), "folder");
		new File(folder, "inside").mkdirs();
		host.service.setFilePath(base + "a.mp3", folder.getPath());
		host.service.setCached(base + "a.mp3", true);
		host.send("DELETE FROM_URI=" + base + "a.mp3");
		// ERROR_MESSAGE is the unable_to_delete_file string formatted with the folder path, and
		// FILE is the URI.
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
				host.last("ERROR").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.ERROR_MESSAGE"));
		assertEquals(base + "a.mp3", host.last("ERROR").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE"));
		// A failed delete leaves the item cached.
		assertTrue(host.service.isCached(base + "a.mp3"));
	}

	@Test
	public void loadBringsBackTheSavedCache() throws Exception {
		host.service.setFilePath(base + "a.mp3", "/music/a.mp3");
		host.service.setCached(base + "a.mp3", true);
		host.service.setStatus(base + "a.mp3", CacheStatus.DOWNLOADED);
		// Saves under the given name first, then with no FILENAME, which is expected to use the
		// name asserted next.
		host.send("SAVE_CACHE FILENAME=mine.dat");
		assertEquals("mine.dat", host.last("SAVED").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME"));
		host.send("SAVE_CACHE");
		assertEquals("com.fenroren.discobarbarahousemusik2018_cache.dat", host.last("SAVED").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME"));
		// These changes come after the save, so loading must undo the cached flag and drop b.mp3.
		host.service.setCached(base + "a.mp3", false);
		host.service.setStatus(base + "b.mp3", CacheStatus.QUEUED);
		host.send("LOAD_CACHE FILENAME=mine.dat");
		assertEquals("mine.dat", host.last("LOADED").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILENAME"));
		assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(base + "a.mp3"));
		assertEquals("/music/a.mp3", host.service.getFilePath(base + "a.mp3"));
		assertTrue(host.service.isCached(base + "a.mp3"));
		// b.mp3 is gone, so the load replaces the whole map instead of merging into it.
		assertFalse(host.service.containsItem(base + "b.mp3"));
		List<CacheStatus> heard = new ArrayList<>();
		// The listener is set after the load, and the status change must still reach it and also
		// produce a STATUS_CHANGE broadcast.
		host.service.setListener((fromUri, status) -> heard.add(status));
		host.service.setStatus(base + "a.mp3", CacheStatus.READY);
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of(CacheStatus.READY), heard);
		assertEquals("READY", host.last("STATUS_CHANGE").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.STATUS"));
	}

	@Test
	public void missingFileLoadsNothing() throws Exception {
		host.service.setStatus(base + "a.mp3", CacheStatus.READY);
		// The file is missing, so an ERROR and no LOADED are expected, and the current map keeps
		// a.mp3 as READY.
		host.send("LOAD_CACHE FILENAME=none.dat");
		assertEquals("", host.last("ERROR").getStringExtra("com.fenroren.discobarbarahousemusik2018.extra.FILE"));
		assertNull(host.last("LOADED"));
		assertEquals(CacheStatus.READY, host.service.getStatus(base + "a.mp3"));
	}

	@Test
	public void stopSavesUnderTheLoadedName() throws Exception {
		host.send("SAVE_CACHE FILENAME=mine.dat");
		// Loading mine.dat comes before the change and the destroy, and the destroy is expected to
		// save the change under that name.
		host.send("LOAD_CACHE FILENAME=mine.dat");
		host.service.setStatus(base + "a.mp3", CacheStatus.CANCELLED);
		host.destroy();
		// A second host in the same test reads the same app files, so it finds the saved CANCELLED
		// status.
		AndroidHost next = new AndroidHost();
		next.send("LOAD_CACHE FILENAME=mine.dat");
		assertEquals(CacheStatus.CANCELLED, next.service.getStatus(base + "a.mp3"));
	}

	@Test
	public void cacheMapComesBackFromAParcel() {
		AudioCacheMap cache = new AudioCacheMap();
		// Sets progress and status in one call, which leaves a.mp3 uncached.
		cache.setProgressStatus(base + "a.mp3", 40, CacheStatus.DOWNLOADING);
		cache.setFilePath(base + "a.mp3", "/music/a.mp3");
		// b.mp3 is created only by setCached, so it keeps status NONE and an empty path.
		cache.setCached(base + "b.mp3", true);
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		// Rewinding to the start is needed before reading, since writing leaves the position at
		// the end.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(CacheStatus.DOWNLOADING, copy.getStatus(base + "a.mp3"));
		assertEquals(40, copy.getItem(base + "a.mp3").progress);
		assertEquals("/music/a.mp3", copy.getFilePath(base + "a.mp3"));
		assertTrue(copy.isCached(base + "b.mp3"));
		// a.mp3 was never set cached, so the copy must report false.
		assertFalse(copy.isCached(base + "a.mp3"));
	}
}
