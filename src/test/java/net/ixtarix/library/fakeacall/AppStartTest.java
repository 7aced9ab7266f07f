/*
 * Checks under Robolectric that the application's database is open on a file named profiles.db,
 * that the package's launch intent targets NewStartActivity, and that the start screen built from
 * that intent shows its four image buttons and its schedule text. A second test sets the
 * free-version flag before building the screen and expects an ad banner next to the same buttons.
 */
package net.ixtarix.library.fakeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.ixtarix.library.fakeacall.newui.FACApplication;
import net.ixtarix.library.fakeacall.newui.NewStartActivity;

/** The app starts as a phone starts it: the manifest's Application, then its launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Robolectric creates the manifest's Application before each test, so this cast holds only
	 * while the manifest names FACApplication.
	 */
	private final FACApplication app = (FACApplication) RuntimeEnvironment.getApplication();

	@Test
	public void launcherOpensTheStartScreenOnTheOpenDatabase() {
		assertTrue(app.getDb().database.isOpen());
		assertEquals("profiles.db", new File(app.getDb().database.getPath()).getName());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(NewStartActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its layout is inflated
		// before the views are looked up.
		NewStartActivity start = Robolectric.buildActivity(NewStartActivity.class, launch).setup().get();
		for (int id : new int[] { R.id.fake_now_button, R.id.fake_now_settings_button, R.id.schedule_call_button,
				R.id.view_schedule_button }) {
			assertTrue(start.findViewById(id) instanceof ImageButton);
		}
		assertTrue(start.findViewById(R.id.sched) instanceof TextView);
	}

	@Test
	public void freeVersionShowsTheSameButtonsAndABanner() {
		// The flag must be set before the activity is built for the new screen to see it.
		app.isFreeVersion = true;
		NewStartActivity start = Robolectric.setupActivity(NewStartActivity.class);
		assertTrue(start.findViewById(R.id.adView) instanceof AdView);
		assertTrue(start.findViewById(R.id.fake_now_button) instanceof ImageButton);
	}
}
