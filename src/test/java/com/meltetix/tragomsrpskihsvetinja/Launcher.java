/*
 * Prints each tab and its rows to standard output so the app's screen can be read off after one
 * Wi-Fi launch against the feed stub, and asserts nothing.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, on Wi-Fi with the feed stand-in running, and
 * prints what the screen shows: the tabs and the rows of each list.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Process feed = AppHost.startFeed();
		try {
			AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
			MainActivity activity = AppHost.launch().get();
			ActionBar actionBar = activity.getSupportActionBar();
			for (int i = 0; i < actionBar.getTabCount(); i++) {
				// Each tab is selected and settled first, so that its fragment has built its list
				// view before rows are read.
				actionBar.selectTab(actionBar.getTabAt(i));
				AppHost.settle();
				System.out.println("[" + actionBar.getTabAt(i).getText() + "]");
				// Tab 0 prints the churches fragment and every other tab the wisdoms fragment,
				// matching the two tabs the app creates.
				for (String row : AppHost.rows(i == 0 ? activity.fragChurches : activity.fragWisdoms))
					System.out.println("  " + row);
			}
		} finally {
			// In finally, so the Python process is ended even when launch or printing throws.
			feed.destroy();
		}
	}
}
