/*
 * Hosts two tabs, churches and wisdoms, each backed by a list fragment, and keeps their lists in
 * step with a remote JSON feed and a local database. onCreate loads both lists from the database,
 * hands them to any existing fragments, records the highest ids and starts an update check. The
 * check runs a chain of AsyncTasks: one asks the server whether either list has changed, then one
 * task for each changed list downloads it, replaces its table and pushes the new list to its
 * fragment. The two update flags and the refresh menu item are shared by these tasks, so the
 * spinner stops only when no download is pending.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends ActionBarActivity implements
	ActionBar.TabListener {
	
	/**
	 * Lists backing the tabs, ordered newest-first; a download replaces them rather than changing
	 * them in place.
	 */
	List<ContentListItem> churchesList;
	List<ContentListItem> wisdomsList;

	ChurchListFragment fragChurches = null;
	WisdomListFragment fragWisdoms = null;
	
	Menu menuMain = null;
	
	/**
	 * Highest known church and wisdom ids, sent with each update check; 1 is the starting value.
	 */
	int cid = 1;
	int wid = 1;
	
	/**
	 * False while a download for that list is pending; both must be true for the refresh spinner
	 * to stop.
	 */
	boolean isChurchesUpdated = true;
	boolean isWisdomsUpdated = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		Resources res = getResources();
		
		// After recreation the fragment manager has restored both list fragments; the tabs reuse them.
		fragChurches = (ChurchListFragment) getSupportFragmentManager().findFragmentByTag("churches");
		fragWisdoms = (WisdomListFragment) getSupportFragmentManager().findFragmentByTag("wisdoms");
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.tbp_churches).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tbp_wisdoms).setTabListener(this));
		
		//default init instance state
		if ( (churchesList == null) || (wisdomsList == null)) {
			DBAdapter db = new DBAdapter(this);
			db.open();
			
			if (churchesList == null) churchesList = db.getChurches();
			if (wisdomsList == null) wisdomsList = db.getWisdoms();
			
			db.close();
			
			// A fragment created by that first tab selection, or restored, already exists here, so
			// it is given the loaded list.
			if (fragChurches != null) fragChurches.setItemList(churchesList);
			if (fragWisdoms != null) fragWisdoms.setItemList(wisdomsList);
			
			// Lists come back ordered by id descending, so element 0 has the highest id; for
			// example, rows with ids 12, 9 and 4 give cid = 12.
			if ( (churchesList != null) && (!churchesList.isEmpty()) )
				cid = churchesList.get(0).id;
		
			if ( (wisdomsList != null) && (!wisdomsList.isEmpty()) )
				wid = wisdomsList.get(0).id;
		}
		
		//process saved state data
		if (savedInstanceState != null) {
		    //restore last selected tab
		    int index = savedInstanceState.getInt("selected_tab_index", 0);
		    // Selecting the saved tab fires the tab listener, which attaches that tab's fragment.
		    getSupportActionBar().setSelectedNavigationItem(index);
		}
		
		// An automatic check, which unlike a manual refresh is skipped on mobile data when the
		// sync frequency is 0.
		checkForUpdate(res, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    //persist last tab selected
	    int index = getSupportActionBar().getSelectedNavigationIndex();
	    outState.putInt("selected_tab_index", index);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so setRefreshActionButtonState can find the refresh item; until the menu exists,
		// the spinner calls do nothing.
		menuMain = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		
		int id = item.getItemId();
		
		switch (id){
    	case R.id.action_refresh: { 
    		checkForUpdate(getResources(), true);
    		break;
    		}
    	case R.id.action_reload: {
    		// Resetting both ids to their starting value makes the check send cid=1 and wid=1
    		// instead of the stored latest ids.
    		cid = 1; 
            wid = 1;
            checkForUpdate(getResources(), true);
     		break;
    		}	
		case R.id.action_settings: {
			startActivity(new Intent(this, SettingsActivity.class));
			break;   
			}
		default : {
			result = super.onOptionsItemSelected(item);
			break;
			}
		}
		
		return result;
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		// Position 0 is churches and 1 is wisdoms, matching the order in which the tabs were
		// added.
		int index = tab.getPosition();
		
		switch (index){
		case 0: {
			// The first selection creates and adds the fragment, unless it was restored. Later
			// selections attach and detach the same instance, so it keeps its list.
			if (fragChurches == null) {
				fragChurches = new ChurchListFragment();
				
				Bundle data = new Bundle();
		        data.putInt("idx", index);
		        fragChurches.setArguments(data);
		        fragChurches.setItemList(churchesList);
		        		        
				// The tag is what onCreate uses to find this fragment again after the activity is
				// recreated.
				ft.add(android.R.id.content, fragChurches, "churches");
			}
			else {
				ft.attach(fragChurches);
			}
			break;
		}
		case 1: {
			if (fragWisdoms == null) {
				fragWisdoms = new WisdomListFragment();
				
				Bundle data = new Bundle();
		        data.putInt("idx", index);
				fragWisdoms.setArguments(data);
				fragWisdoms.setItemList(wisdomsList);
		        
				ft.add(android.R.id.content, fragWisdoms, "wisdoms");
			}
			else {
				ft.attach(fragWisdoms);
			}
			break;
		}
		}		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		int index = tab.getPosition();
		
		switch (index){
		case 0: {
			// Detaching keeps the instance and its list but tears down its view, and attaching
			// again makes onActivityCreated build a new adapter over the kept list.
			if (fragChurches != null)
				ft.detach(fragChurches);
			break;
		}
		case 1: {
			if (fragWisdoms != null)
				ft.detach(fragWisdoms);
			break;
		}
		}		
	}
	
	/**
	 * Called on an AsyncTask's background thread. Returns the body with its lines joined without
	 * separators. A non-200 status or a network error gives an empty string, which the JSON
	 * parsers in onPostExecute reject.
	 */
	public String readJSONFeed(String url) {
		StringBuilder sbFeed = new StringBuilder();
		
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
		    HttpResponse response = client.execute(httpGet);
		    StatusLine statusLine = response.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
		    if ( statusCode == HttpStatus.SC_OK ) {
		        HttpEntity entity = response.getEntity();
		        InputStream content = entity.getContent();
		        
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	            String line;
	            while ( (line = reader.readLine()) != null ) {
	            	sbFeed.append(line);	
	            }
	        }
		} catch (ClientProtocolException e) { 
		} catch (IOException e) {
		} finally {
			// Releases the client's connections whether or not the request succeeded.
			client.getConnectionManager().shutdown();
		}
					
		return sbFeed.toString();
	}
	
	private void checkForUpdate(Resources res, boolean manualUpdate){
		try {
			Context cnx = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnx);
			
			boolean use3G = prefs.getBoolean("use3g_checkbox", false);
			// The frequency is stored as a string, so it is parsed here; a non-numeric value
			// throws, and the outer catch skips the check.
			int updateFreq = Integer.parseInt(prefs.getString("sync_frequency", "180"));
			
			if (manualUpdate) {
				// A manual refresh runs on Wi-Fi, or on mobile data when the 3G setting allows it.
				if ( (Connectivity.isConnectedWifi(cnx)) || (use3G && Connectivity.isConnectedMobile(cnx)) ){
					setRefreshActionButtonState(true);
					// For example, cid 12 and wid 7 give the feed URL followed by
					// ?o=ch&cid=12&wid=7.
					new CheckForUpdatesTask().execute ( res.getString(R.string.jrss_url) + "?o=ch&cid=" + cid + "&wid=" + wid);
				}
			}
			else {
				if ( (Connectivity.isConnectedWifi(cnx)) || (use3G && (updateFreq > 0) && Connectivity.isConnectedMobile(cnx)) ){
					setRefreshActionButtonState(true);
					new CheckForUpdatesTask().execute ( res.getString(R.string.jrss_url) + "?o=ch&cid=" + cid + "&wid=" + wid);
				}
			}
		} catch (Exception e) {
		}
	}
	
	public void setRefreshActionButtonState(final boolean refreshing) {
	    if (menuMain != null) {
	        final MenuItem refreshItem = menuMain.findItem(R.id.action_refresh);
	        if (refreshItem != null) {
	            if (refreshing) {
	            	// Replaces the refresh icon with a progress layout while requests are running.
	            	MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_progress);
	            } else {
	            	MenuItemCompat.setActionView(refreshItem, null);
	            }
	        }
	    }
	}
	
	private class CheckForUpdatesTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
			return readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Expects an object with boolean flags c and w; an empty or malformed body throws,
				// and the catch only stops the spinner.
				JSONObject jsonUpdate = new JSONObject(result);
				
				Context cnx = getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnx);
				
				if (jsonUpdate.getBoolean("c") == true){
					// The stored churches_count preference (default "5") is sent unchanged as the
					// l parameter.
					String churchListCount = prefs.getString("churches_count", "5");
					// Cleared before the task starts, so the spinner check below waits for this
					// download.
					isChurchesUpdated = false;
					new GetChurchUpdatesTask().execute ( getResources().getString(R.string.jrss_url) + "?o=uc&l=" + churchListCount );
				}
					
				if (jsonUpdate.getBoolean("w") == true){
					String wisdomListCount = prefs.getString("wisdoms_count", "5");
					isWisdomsUpdated = false;
					new GetWisdomUpdatesTask().execute ( getResources().getString(R.string.jrss_url) + "?o=uw&l=" + wisdomListCount );
				}
				
				if (isChurchesUpdated && isWisdomsUpdated)
					setRefreshActionButtonState(false);
				
			} catch (Exception e) {
				if (isChurchesUpdated && isWisdomsUpdated)
					setRefreshActionButtonState(false);
			}
		}
	}
	
	private class GetChurchUpdatesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			return readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			
			DBAdapter db = new DBAdapter(getApplicationContext());
			db.open();
			
			try {
				JSONArray jsonChurches = new JSONArray(result);
				
				// A new list is built so that the list the fragment currently shows is not the one
				// being filled.
				churchesList = new ArrayList<ContentListItem>();
				
				//clear db data
				db.clearChurches();
					
				for (int i = 0; i < jsonChurches.length(); i++) {
					ContentListItem item = new ContentListItem(jsonChurches.getJSONObject(i));
        			churchesList.add(item);
					
        			//store changes in db
            		db.insertChurch(item);
	        	}
	
				if (fragChurches != null)
					fragChurches.setItemList(churchesList);
				
				if ( (churchesList != null) && (!churchesList.isEmpty()) )
					cid = churchesList.get(0).id;
				
				isChurchesUpdated = true;

				if (isChurchesUpdated && isWisdomsUpdated)
					setRefreshActionButtonState(false);
				
			} catch (Exception e) {
				// The flag is set even on failure, so a bad download does not keep the spinner
				// running.
				isChurchesUpdated = true;
			}
			
			db.close();
			
			if (isChurchesUpdated && isWisdomsUpdated)
				setRefreshActionButtonState(false);
		}
	}

	private class GetWisdomUpdatesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			return readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			DBAdapter db = new DBAdapter(getApplicationContext());
			db.open();
			
			try {
				JSONArray jsonWisdoms = new JSONArray(result);
				
				// Follows the same replace-all steps as GetChurchUpdatesTask, using the wisdoms
				// table, list, fragment and wid.
				wisdomsList = new ArrayList<ContentListItem>();

				//clear db data
				db.clearWisdoms();
				
				for (int i = 0; i < jsonWisdoms.length(); i++) {
					ContentListItem item = new ContentListItem(jsonWisdoms.getJSONObject(i));
        			wisdomsList.add(item);
        			
					//store changes in db
					db.insertWisdom(item);
	        	}
	
				if (fragWisdoms != null)
					fragWisdoms.setItemList(wisdomsList);
				
				if ( (wisdomsList != null) && (!wisdomsList.isEmpty()) )
					wid = wisdomsList.get(0).id;
				
				isWisdomsUpdated = true;
				
				if (isChurchesUpdated && isWisdomsUpdated)
					setRefreshActionButtonState(false);
				
			} catch (Exception e) {
				isWisdomsUpdated = true;
			}
			
			db.close();

			if (isChurchesUpdated && isWisdomsUpdated)
				setRefreshActionButtonState(false);
		}
	}
}
