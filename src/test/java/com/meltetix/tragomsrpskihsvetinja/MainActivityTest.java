/*
 * Checks MainActivity's screen with only seeded data: tabs, row order and icons, row clicks, the
 * settings screen, and tab state across recreation. Every test launches on Robolectric's default
 * network with default preferences, which FeedUpdateTest shows asks the feed for nothing, so only
 * the rows seeded before each test appear.
 */
package com.meltetix.tragomsrpskihsvetinja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void seed() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 bitmap compressed to PNG, so the row that carries it can be told apart from the
		// launcher icon by its decoded width of 4.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Church 1 has both a link and an image and church 2 has neither; newest first puts church
		// 2 at position 0 and church 1 at position 1.
		db.insertChurch(new ContentListItem(1, "Older", "first church", "http://example.org/older", png.toByteArray()));
		db.insertChurch(new ContentListItem(2, "Newer", "second church", "", null));
		db.insertWisdom(new ContentListItem(7, "Wisdom", "a saying", "", null));
		db.close();
	}

	@Test
	public void startShowsBothTabsAndStoredChurchesNewestFirst() {
		MainActivity activity = AppHost.launch().get();
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals("Churches", actionBar.getTabAt(0).getText());
		assertEquals("Wisdoms", actionBar.getTabAt(1).getText());
		assertEquals(Arrays.asList("Newer | second church", "Older | first church"), AppHost.rows(activity.fragChurches));
	}

	@Test
	public void rowsShowTheStoredImageOrTheLauncherIcon() {
		ListView list = AppHost.launch().get().fragChurches.getListView();
		// Child 0 is Newer, with no image, and must fall back to ic_launcher; child 1 is Older,
		// whose stored PNG must decode back to width 4.
		ImageView withoutImage = (ImageView) list.getChildAt(0).findViewById(R.id.ivIcon);
		ImageView withImage = (ImageView) list.getChildAt(1).findViewById(R.id.ivIcon);
		assertEquals(R.drawable.ic_launcher, shadowOf(withoutImage.getDrawable()).getCreatedFromResId());
		assertEquals(4, ((BitmapDrawable) withImage.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void switchingTabsKeepsEachList() {
		MainActivity activity = AppHost.launch().get();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.selectTab(actionBar.getTabAt(1));
		AppHost.settle();
		assertEquals(Arrays.asList("Wisdom | a saying"), AppHost.rows(activity.fragWisdoms));
		actionBar.selectTab(actionBar.getTabAt(0));
		AppHost.settle();
		assertEquals(Arrays.asList("Newer | second church", "Older | first church"), AppHost.rows(activity.fragChurches));
	}

	@Test
	public void rowClickOpensTheLinkOrSaysThereIsNone() {
		MainActivity activity = AppHost.launch().get();
		ListView list = activity.fragChurches.getListView();
		// Position 1 is Older, whose link must open as an ACTION_VIEW intent; position 0 has an
		// empty link and must only raise the toast.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/older", intent.getDataString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("This item has no link.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsOpensTheFourPreferences() {
		MainActivity activity = AppHost.launch().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Builds the settings screen from the captured intent, so the check covers the activity
		// that the menu item really targets.
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		for (String key : new String[] { "use3g_checkbox", "sync_frequency", "churches_count", "wisdoms_count" })
			assertNotNull(key, settings.findPreference(key));
	}

	@Test
	public void selectedTabSurvivesRecreation() {
		ActivityController<MainActivity> controller = AppHost.launch();
		ActionBar actionBar = controller.get().getSupportActionBar();
		actionBar.selectTab(actionBar.getTabAt(1));
		// The tab is selected before recreate so that its index has to pass through the saved
		// instance state into the new activity.
		controller.recreate();
		AppHost.settle();
		MainActivity activity = controller.get();
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Arrays.asList("Wisdom | a saying"), AppHost.rows(activity.fragWisdoms));
		// The restored fragments are reused, not covered by new ones.
		int fragments = 0;
		// getFragments can hold null slots, so only non-null entries are counted; a count above 2
		// would mean new fragments were added on top of the restored ones.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment != null) fragments++;
		assertEquals(2, fragments);
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
		AppHost.settle();
		assertEquals(Arrays.asList("Newer | second church", "Older | first church"), AppHost.rows(activity.fragChurches));
	}
}
