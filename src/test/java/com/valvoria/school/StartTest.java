/*
 * Robolectric checks of app-wide wiring that the individual screens rely on: the launcher list in
 * HomeActivity and where each entry leads, Up navigation from a top-level screen and from a detail
 * screen, ColumnGridLayoutManager's span count, and the Glide module declared in the manifest.
 * Each test builds its own activities and shares no state with the others.
 */
package com.valvoria.school;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The manifest's launcher lists the five screens by title and a tap opens the one tapped. */
	@Test
	public void launcherListsAndOpensTheScreens() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

		// The launcher's ListView is the first child of the content root; getView with a null
		// convertView builds a fresh TextView for each row.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((TextView) adapter.getView(i, null, list)).getText().toString());
		}
		assertEquals(Arrays.asList("School Radio", "School Podcast", "About the School", "School News", "Contact Us"), titles);

		Class<?>[] screens = { Shoutcastradio_1591395722_97d57629c0.class, Podcast_1591395846_eed3258cc5.class,
				Htmlarchive_1592179488_38b76b299a.class, Htmlarchive_1592205029_3a0cf26d0b.class, Contact_1593376720_f6cacafc87.class };
		for (int i = 0; i < screens.length; i++) {
			// Position and id are both i; each click starts one activity, which
			// getNextStartedActivity pops in order.
			list.performItemClick(adapter.getView(i, null, list), i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	/** Up from a top-level screen returns to the launcher; from the episode screen (a detail) it just closes. */
	@Test
	public void upLeadsHomeFromTopLevelAndClosesADetail() throws Exception {
		AppCompatActivity contact = Robolectric.buildActivity(Contact_1593376720_f6cacafc87.class).setup().get();
		// The Up arrow is enabled by the DISPLAY_HOME_AS_UP display-option bit.
		assertTrue((contact.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(contact.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(contact).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing launcher instead of stacking a new one,
		// and the contact screen finishes.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(contact.isFinishing());

		// Only create() is run; that is enough for the action bar and the Up handling checked
		// here.
		AppCompatActivity episode = Robolectric.buildActivity(Podcast_1591395846_eed3258cc5_Episode.class).create().get();
		assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// From a detail screen, Up starts nothing and only finishes the screen.
		assertNull(shadowOf(episode).getNextStartedActivity());
		assertTrue(episode.isFinishing());
	}

	/** The grid widens its columns from the base count each time it is attached, so the count does not grow. */
	@Test
	public void columnGridKeepsItsCountAcrossDetachAndReattach() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView grid = new RecyclerView(activity);
		// 2 is the base span count from which the manager derives the actual count.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		grid.setLayoutManager(manager);
		ViewGroup.LayoutParams size = new ViewGroup.LayoutParams(720, 400);
		activity.setContentView(grid, size);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount()); // 720 / 4 is the reference 360 / 2
		ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		// Re-adding with the same 720 width must give 4 again: the count is recomputed from the
		// base 2, so attaching twice does not double it.
		parent.addView(grid, size);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount());
	}

	/** Glide finds GlideConfiguration through the manifest, and it asks for ARGB_8888 decoding. */
	@Test
	public void glideModuleIsRegisteredAndPrefersArgb8888() throws Exception {
		// ManifestParser reads the GlideModule entries declared in the manifest's meta-data;
		// exactly one is expected.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		GlideBuilder builder = new GlideBuilder(app);
		modules.get(0).applyOptions(app, builder);
		// The chosen format is read from GlideBuilder's private field by reflection.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
