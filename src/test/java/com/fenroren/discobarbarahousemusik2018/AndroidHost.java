/*
 * Drives one AudioCacheService from the test thread. AsyncTasks run on a single-thread executor,
 * the main looper is idled by hand, and services started through startService are taken from the
 * shadow application and run one at a time. sent fills only while the main looper is idled, which
 * is inside settle or during a test's own idle call. Call send and destroy in order from one
 * thread.
 */
package com.fenroren.discobarbarahousemusik2018;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays Android's part for AudioCacheService under Robolectric: creates and binds it, hands it
 * intents, starts each service that it asks for, waits for the work in the background and
 * delivers the broadcasts. Everything it sees go out is kept in order in {@link #sent}.
 */
final class AndroidHost {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * create runs onCreate once, and this one controller serves every command and the final
	 * destroy.
	 */
	final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
	final AudioCacheService service;
	/**
	 * The AudioCache broadcasts, and the intents of the services started
	 */
	final List<Intent> sent = new ArrayList<>();
	/**
	 * A single thread runs the tasks in the order they were submitted.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Counted up from 1, so each command gets a new start id.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	AndroidHost() {
		// AsyncTasks run on an executor whose end can be waited for
		ShadowPausedAsyncTask.overrideExecutor(background);
		// AudioCacheService's onBind must return a ServiceBinder of itself for this cast to work.
		service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
		IntentFilter filter = new IntentFilter();
		// Only these AudioCache broadcast actions are recorded, so FileDownloader's own broadcasts
		// never appear in sent.
		for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED"}) {
			filter.addAction("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast." + action);
		}
		// Lists CATEGORY_DEFAULT so that broadcasts carrying that category can match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on the main looper, so new entries appear only when it is idled.
				sent.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Starts AudioCacheService with an action's short name followed by its extras as NAME=value,
	 * true and false as booleans (as in "DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3 AUTOPLAY=true"),
	 * then waits until its work has ended.
	 */
	void send(String command) throws Exception {
		// "SAVE_CACHE FILENAME=mine.dat" splits into the action SAVE_CACHE and one string extra,
		// FILENAME with the value mine.dat.
		String[] words = command.trim().split("\\s+");
		Intent intent = new Intent("com.fenroren.discobarbarahousemusik2018.AudioCache.action." + words[0]);
		for (int index = 1; index < words.length; index++) {
			String[] extra = words[index].split("=", 2);
			String name = "com.fenroren.discobarbarahousemusik2018.extra." + extra[0];
			// Any other value, numbers included, stays a String. "FROM_URI=" gives an empty
			// string.
			if (extra[1].equals("true") || extra[1].equals("false")) {
				intent.putExtra(name, Boolean.parseBoolean(extra[1]));
			} else {
				intent.putExtra(name, extra[1]);
			}
		}
		// onStartCommand runs on the test thread.
		controller.withIntent(intent).startCommand(0, ++startId);
		settle();
	}

	/**
	 * Destroys AudioCacheService and waits for the work that this starts
	 */
	void destroy() throws Exception {
		controller.destroy();
		// Runs the work that onDestroy started, such as a final save.
		settle();
	}

	/**
	 * Delivers what is posted to the main thread and starts each service asked for, one by one,
	 * until no work is left
	 */
	@SuppressWarnings("unchecked")
	void settle() throws Exception {
		for (;;) {
			// The single background thread is free once every AsyncTask before this one has ended
			background.submit(() -> { }).get();
			// Runs the main-thread work that has been posted, such as onPostExecute calls and
			// broadcast deliveries, which can start further services.
			shadowOf(getMainLooper()).idle();
			// Takes the next pending startService intent off the queue, or returns null when none
			// is left.
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			sent.add(next);
			Class<? extends Service> type = (Class<? extends Service>)Class.forName(next.getComponent().getClassName());
			// Each started service is a new instance, so start id 1 is enough. IntentService
			// handles the intent on its own worker thread and stops itself when it is done.
			ServiceController<? extends Service> started = Robolectric.buildService(type, next).create().startCommand(0, 1);
			// Waits at most 1000 × 10 ms, about ten seconds, and then carries on anyway.
			for (int wait = 0; wait < 1000 && !shadowOf(started.get()).isStoppedBySelf(); wait++) {
				Thread.sleep(10);
			}
			// Afterwards the loop repeats, so the broadcasts this service sent are delivered by
			// the next idle.
			started.destroy();
		}
	}

	/**
	 * Gets the last AudioCache broadcast of an action's short name, or null
	 */
	Intent last(String action) {
		// Keeps overwriting the match, so the latest broadcast wins.
		Intent found = null;
		for (Intent intent : sent) {
			if (("com.fenroren.discobarbarahousemusik2018.AudioCache.broadcast." + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
