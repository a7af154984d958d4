/*
 * Runs MainActivity against the Python feed stub on port 8047 and checks when it fetches, what it
 * asks for and what it keeps. Each test starts with a fresh stub, seeds the database and
 * preferences through the helpers below, sets the network, then launches and clicks menu items,
 * settling after each step. Assertions compare shown rows with FEED_CHURCHES, stored captions with
 * the database, and the refresh item's action view to tell whether loading is still running.
 */
package com.meltetix.tragomsrpskihsvetinja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedUpdateTest {

	/**
	 * The stub's four churches in the order the list shows them, rendered as AppHost.rows renders
	 * them; tests cut prefixes of it to match a count setting.
	 */
	static final List<String> FEED_CHURCHES = Arrays.asList(
			"Visoki Dečani | Monastery built by Stefan Dečanski and his son Dušan",
			"Gračanica | Monastery built by King Milutin in the 14th century",
			"Žiča | Monastery where the Serbian archbishopric was seated in 1219",
			"Studenica | Monastery founded by Stefan Nemanja in the 12th century");

	Process feed;

	@Before
	public void startFeed() throws Exception {
		feed = AppHost.startFeed();
	}

	@After
	public void stopFeed() throws Exception {
		feed.destroy();
		feed.waitFor();
	}

	/**
	 * Stores one church and one wisdom with the given ids, which tests set relative to the feed's
	 * newest ids to decide which lists count as outdated.
	 */
	static void seed(int churchId, int wisdomId) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.insertChurch(new ContentListItem(churchId, "Stored church", "kept", "", null));
		db.insertWisdom(new ContentListItem(wisdomId, "Stored wisdom", "kept", "", null));
		db.close();
	}

	static void setPreference(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Only Boolean and String values are used here, so anything that is not a Boolean is cast
		// to String.
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else editor.putString(key, (String) value);
		editor.commit();
	}

	static List<String> storedChurches() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		List<String> captions = new ArrayList<String>();
		for (ContentListItem item : db.getChurches()) captions.add(item.caption);
		db.close();
		return captions;
	}

	/**
	 * Settles after the click so any fetch it starts has finished before the test reads the lists.
	 */
	static void click(MainActivity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		AppHost.settle();
	}

	@Test
	public void startOnWifiFetchesTheNewerListsWithTheSettingsCounts() {
		seed(1, 3);
		setPreference("churches_count", "2");
		AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
		MainActivity activity = AppHost.launch().get();
		assertEquals(FEED_CHURCHES.subList(0, 2), AppHost.rows(activity.fragChurches));
		assertEquals(Arrays.asList("Visoki Dečani", "Gračanica"), storedChurches());
		// Starting from stored ids 1 and 3 with churches_count 2, only the two newest feed
		// churches are shown and stored, the seeded church is gone from the database, and cid ends
		// at 4.
		assertEquals(4, activity.cid);
		// The stored wisdom already has the feed's newest id, so that list is not fetched.
		assertEquals("Stored wisdom", activity.wisdomsList.get(0).caption);
	}

	@Test
	public void refreshAsksWithTheLatestIdsAndShowsTheSpinnerWhileLoading() {
		seed(3, 3);
		MainActivity activity = AppHost.launch().get();
		AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
		// Clicked without settling, so the fetch is still queued and the refresh item must be
		// showing its action view; after settle it must be cleared.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertNotNull(MenuItemCompat.getActionView(activity.menuMain.findItem(R.id.action_refresh)));
		AppHost.settle();
		assertNull(MenuItemCompat.getActionView(activity.menuMain.findItem(R.id.action_refresh)));
		assertEquals(FEED_CHURCHES, AppHost.rows(activity.fragChurches));
		assertEquals("Stored wisdom", activity.wisdomsList.get(0).caption);
	}

	@Test
	public void reloadAsksFromTheFirstIds() {
		// With the stored church already at id 4, refresh keeps it; reload must then fetch every
		// church and replace the top wisdom with the feed's first one.
		seed(4, 3);
		MainActivity activity = AppHost.launch().get();
		AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
		click(activity, R.id.action_refresh);
		assertEquals("Stored church", activity.churchesList.get(0).caption);
		click(activity, R.id.action_reload);
		assertEquals(FEED_CHURCHES, AppHost.rows(activity.fragChurches));
		assertEquals("Ispeci pa reci", activity.wisdomsList.get(0).caption);
	}

	@Test
	public void withoutWifiOrMobileDataAllowedNothingIsAsked() {
		// Robolectric's device starts on mobile data, and use3g_checkbox is off.
		MainActivity activity = AppHost.launch().get();
		click(activity, R.id.action_refresh);
		assertEquals(0, activity.churchesList.size());
		setPreference("use3g_checkbox", true);
		// With use3g_checkbox now on, the device is taken off every network, so the second launch
		// must still ask nothing.
		AppHost.setNetwork(-1);
		activity = AppHost.launch().get();
		click(activity, R.id.action_refresh);
		assertEquals(0, activity.churchesList.size());
	}

	@Test
	public void mobileDataWithUse3gAsksAtStartOnlyWhenTheFrequencyIsAboveZero() {
		setPreference("use3g_checkbox", true);
		// A frequency of 0 suppresses the fetch at start, yet a manual refresh still loads all
		// four churches over mobile data.
		setPreference("sync_frequency", "0");
		MainActivity activity = AppHost.launch().get();
		assertEquals(0, activity.churchesList.size());
		click(activity, R.id.action_refresh);
		assertEquals(FEED_CHURCHES, AppHost.rows(activity.fragChurches));
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.clearChurches();
		db.close();
		// With the churches cleared and a frequency of 180, a fresh launch alone must load all
		// four again.
		setPreference("sync_frequency", "180");
		assertEquals(4, AppHost.launch().get().churchesList.size());
	}

	@Test
	public void unreachableFeedStopsTheSpinner() throws Exception {
		// Killing the stub makes every connection fail, and the spinner must still be removed once
		// the failed task is settled.
		stopFeed();
		AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
		MainActivity activity = AppHost.launch().get();
		click(activity, R.id.action_refresh);
		assertNull(MenuItemCompat.getActionView(activity.menuMain.findItem(R.id.action_refresh)));
	}

	@Test
	public void feedAnsweringWhatIsNotJsonLeavesTheListsAsTheyWere() throws Exception {
		stopFeed();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8047), 0);
		server.createContext("/", exchange -> {
			// Queries starting with o=ch get a JSON object with c and w both true; any other
			// request gets HTML, which the app cannot read as JSON.
			byte[] body = (exchange.getRequestURI().getQuery().startsWith("o=ch") ? "{\"c\":true,\"w\":true}" : "<html>busy</html>").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			seed(1, 1);
			AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
			MainActivity activity = AppHost.launch().get();
			assertEquals(Arrays.asList("Stored church | kept"), AppHost.rows(activity.fragChurches));
			assertEquals(Arrays.asList("Stored church"), storedChurches());
			assertEquals("Stored wisdom", activity.wisdomsList.get(0).caption);
		} finally {
			server.stop(0);
		}
	}
}
