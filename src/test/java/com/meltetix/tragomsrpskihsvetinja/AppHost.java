/*
 * Test helpers that play the device around MainActivity. startFeed runs the Python feed stub and
 * waits for its port, setNetwork swaps the shadowed active network, and launch builds the activity
 * with every AsyncTask routed to one paused executor. settle then drains the main looper and that
 * executor in turn, so a test sees the state after all loading has finished. rows reads the
 * caption and description a list fragment currently shows.
 */
package com.meltetix.tragomsrpskihsvetinja;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, as a device plays it: the feed stand-in, the active network, and running the
 * app's background work and main looper until both are idle.
 */
class AppHost {

	/**
	 * Static so every launch and every settle in a run share the same queue; tasks queued here run
	 * only when settle calls runAll.
	 */
	static final PausedExecutorService background = new PausedExecutorService();

	static Process startFeed() throws Exception {
		Process feed = new ProcessBuilder("python3", "stubs/feed_server.py")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Polls port 8047 up to 100 times, 50 ms apart (about 5 seconds), and returns on the first
		// connection; try-with-resources closes each probe socket at once.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8047)) {
				return feed;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("the feed stand-in did not start");
	}

	/** Puts the device on the given network type, or on none when type is -1. */
	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected NetworkInfo of the given type replaces the active one, and a negative type
		// clears it so getActiveNetworkInfo returns null.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static ActivityController<MainActivity> launch() {
		// Set before setup so AsyncTasks started during onCreate, onStart or onResume also land on
		// the paused executor rather than running on their own.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	static void settle() {
		// Loops because a background task's result is posted to the main looper, and handling it
		// may queue more background work; it stops after a pass in which runAll ran nothing.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/** The rows a list shows, as caption and description. */
	static List<String> rows(ListFragment fragment) {
		List<String> rows = new ArrayList<String>();
		ListView list = fragment.getListView();
		// Only children that are laid out are read, so a list longer than its view shows just its
		// visible rows.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.tvCaption)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tvDescription)).getText());
		}
		return rows;
	}
}
