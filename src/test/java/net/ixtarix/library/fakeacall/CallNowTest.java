/*
 * Drives the fake-call flow under Robolectric: the start screen's fake-now button and its confirm
 * dialog, the alarm that it schedules, and the FakeACallFree2 call screen through ringing,
 * answering, voice playback, its timer and ending; then the widget, the fast broadcast and IntAct.
 * Helpers add a profile row through the application and open the call screen on its id, keeping
 * the controller in call so that endCall can stop the screen and join its worker thread after each
 * test. The "prefs" preferences carry flags between the app and the assertions, idle() runs posted
 * main-thread work before checks, and waitFor polls for state that other threads set.
 */
package net.ixtarix.library.fakeacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import net.ixtarix.library.fakeacall.newui.CallProfile;
import net.ixtarix.library.fakeacall.newui.CallProfile.NowDelay;
import net.ixtarix.library.fakeacall.newui.CallProfile.Version;
import net.ixtarix.library.fakeacall.newui.CallProfile.Voice;
import net.ixtarix.library.fakeacall.newui.FACApplication;
import net.ixtarix.library.fakeacall.newui.NewStartActivity;

/** Fake call now, the call screens, the widget and IntAct (JOBS.md J1, J2, J8). */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {

	/**
	 * Robolectric's Application for this test, cast to the app's own class for its profile and
	 * database calls.
	 */
	private final FACApplication app = (FACApplication) RuntimeEnvironment.getApplication();
	/**
	 * The preferences file the app keeps its schedule and call flags in, opened with mode 0
	 * (private); tests seed it before acting and read it afterwards.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
	/**
	 * The controller of the last call screen that open() built; a test that opens several screens
	 * destroys each one itself before the next one replaces it here.
	 */
	private ActivityController<FakeACallFree2> call;

	@After
	public void endCall() throws InterruptedException {
		// Pausing clears "running", so the call screen's worker thread leaves its loop. A finished
		// screen is paused too, as the phone would pause it.
		if (call != null && !call.get().isDestroyed()) {
			// A screen that the test already destroyed is skipped, and only a live one is paused
			// and stopped.
			call.pause().stop();
		}
		if (call != null && call.get().thread != null) {
			// The join is bounded at three seconds, so a worker that never leaves its loop cannot
			// hang the run; after the timeout the method returns without failing.
			call.get().thread.join(3000);
		}
	}

	@Test
	public void fakeNowSchedulesTheNowProfileAfterConfirmation() {
		NewStartActivity start = Robolectric.setupActivity(NewStartActivity.class);
		start.findViewById(R.id.fake_now_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In a fresh app the NOW profile's delay is one second, so the dialog names that delay.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("in one second."));
		// The time is taken before the click, so the trigger must fall in a window: with before =
		// 10,000 and the click done by 10,005, triggers from 11,000 to 11,005 pass.
		long before = System.currentTimeMillis();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper, so the alarm, the preferences and the
		// toast are in place before they are checked.
		idle();

		// getNextScheduledAlarm removes the alarm from the shadow's list and fails on none,
		// whereas peekNextScheduledAlarm leaves it there.
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
		// The saved intent is the one the alarm's PendingIntent would deliver, and its "id" extra
		// names the row to ring.
		Intent fire = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(FakeACallFree2.class.getName(), fire.getComponent().getClassName());
		CallProfile row = app.getCallProfile(fire.getIntExtra("id", 0));
		assertEquals(fire.getIntExtra("id", 0), row.getCallProfileId());
		// The alarm points at a separate row labelled with its time, not at the NOW profile
		// itself.
		assertNotEquals(app.getNowCallProfile().getCallProfileId(), row.getCallProfileId());
		assertTrue(row.getScheduledDate().startsWith("FAC @ "));
		// These flags and the label are what the widget reads, as
		// widgetShowsTheScheduleAndOpensTheCallAndTheApp shows with the same keys.
		assertEquals(1, prefs.getInt("scheduled", 0));
		assertEquals(1, prefs.getInt("first", 0));
		assertEquals(row.getScheduledDate(), prefs.getString("scheduledTimeString", null));
		assertEquals("Fake call scheduled in one second", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelSchedulesNothingAndTheSkipBoxSkipsTheDialog() {
		NewStartActivity start = Robolectric.setupActivity(NewStartActivity.class);
		start.findViewById(R.id.fake_now_button).performClick();
		// Cancel schedules nothing; peek is used because no alarm is expected and get would fail.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(alarms().peekNextScheduledAlarm());

		start.findViewById(R.id.fake_now_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(dialog).getView().findViewById(R.id.skip)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Taking this alarm out of the shadow means that a later non-null result can only come
		// from the next press.
		alarms().getNextScheduledAlarm();

		// Clearing the dialog record means that a null below proves no new dialog was shown.
		ShadowAlertDialog.reset();
		start.findViewById(R.id.fake_now_button).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void eachDelayGivesItsOffsetToastAndDialogText() {
		NewStartActivity start = Robolectric.setupActivity(NewStartActivity.class);
		// Both arrays are indexed by NowDelay ordinal, so they follow the enum's declared order
		// and need one entry per constant; for example, ordinal 3 expects 120000 ms and "two
		// minutes".
		long[] offsets = { 1000, 30000, 60000, 120000, 300000, 600000 };
		String[] words = { "one second", "thirty seconds", "one minute", "two minutes", "five minutes", "ten minutes" };
		for (NowDelay delay : NowDelay.values()) {
			CallProfile now = app.getNowCallProfile();
			now.setNowDelay(delay);
			// The delay is stored through the app before the dialog is built, so the dialog and
			// the scheduling read the saved value.
			app.updateCallProfile(now);
			ShadowAlertDialog.reset();
			// The dialog is built only for its text; startCallNow is then called directly, so each
			// pass schedules one alarm without any button press.
			start.setupAlert();
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
					.contains(" in " + words[delay.ordinal()] + "."));
			long before = System.currentTimeMillis();
			start.startCallNow();
			// get removes this pass's alarm, so the next pass reads its own.
			long trigger = alarms().getNextScheduledAlarm().getTriggerAtMs();
			// The constant's name is the failure message, so a failing pass names its delay.
			assertTrue(delay.name(), trigger >= before + offsets[delay.ordinal()]
					&& trigger <= System.currentTimeMillis() + offsets[delay.ordinal()]);
			assertEquals("Fake call scheduled in " + words[delay.ordinal()], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void callScreenRingsAnswersPlaysTheVoiceAndCounts() throws InterruptedException {
		// The shadow media player only prepares sources that it has been told about; each source
		// here is listed as 60-second media with no preparing delay, so that the ringtone and the
		// boss voice can play.
		knowSource(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI));
		knowSource(raw(R.raw.bosscallloud));
		CallProfile profile = profile(Version.Four, Voice.Boss);
		FakeACallFree2 screen = open(profile.getCallProfileId());

		// The incoming image for Version.Four.
		assertImage(R.drawable.screen40icon, screen, R.id.ImageView01);
		assertEquals("Bob", text(screen, R.id.contact_number));
		assertEquals("Work", text(screen, R.id.contact_numbersub));
		assertImage(R.drawable.androidpicbig, screen, R.id.contactimage);
		// The row is deleted: its id now falls back to the NOW profile.
		assertEquals("NOW", app.getCallProfile(profile.getCallProfileId()).getScheduledDate());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Ringing and vibration start off the main thread, so they are polled for instead of being
		// asserted at once.
		waitFor(() -> screen.ringtonePlayer != null && screen.ringtonePlayer.isPlaying() && shadowOf(vibrator).isVibrating());

		screen.findViewById(R.id.answerbutton).performClick();
		// Answering drops the ringtone player and stops the vibration before the in-call image
		// appears.
		assertNull(screen.ringtonePlayer);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertImage(R.drawable.incall20, screen, R.id.ImageView01);
		assertEquals("Bob", text(screen, R.id.contact_number));
		assertTrue(screen.voicePlayer.isPlaying());
		// The voice comes from the boss resource, in the android.resource form that raw() builds.
		assertEquals(raw(R.raw.bosscallloud), shadowOf(screen.voicePlayer).getDataSource());
		// The counter reads mm:ss and ticks in real time; seeing 00:01 and then 00:02 shows that
		// it advances rather than showing one value.
		waitFor(() -> "00:01".equals(text(screen, R.id.counter)));
		waitFor(() -> "00:02".equals(text(screen, R.id.counter)));

		screen.findViewById(R.id.EndCallButton).performClick();
		// Ending finishes the screen; endCall still pauses and stops it afterwards.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachStyleShowsItsIncomingAndInCallScreens() {
		// One row per Version ordinal, holding the incoming image and then the in-call image, so
		// the rows must follow the enum's order; the last two styles share the incall20 in-call
		// image.
		int[][] images = { { R.drawable.incomingsense, R.drawable.incallsense },
				{ R.drawable.incomming, R.drawable.callinprogress },
				{ R.drawable.incoming21, R.drawable.incall20 }, { R.drawable.screen40icon, R.drawable.incall20 } };
		for (Version version : Version.values()) {
			// Voice.None needs no media source to be registered for answering.
			FakeACallFree2 screen = open(profile(version, Voice.None).getCallProfileId());
			assertImage(images[version.ordinal()][0], screen, R.id.ImageView01);
			screen.findViewById(R.id.answerbutton).performClick();
			assertImage(images[version.ordinal()][1], screen, R.id.ImageView01);
			assertEquals("Bob", text(screen, R.id.contact_number));
			screen.findViewById(R.id.EndCallButton).performClick();
			// Each screen is destroyed before open() replaces call, so endCall finds the last one
			// destroyed and only joins its thread.
			call.pause().stop().destroy();
		}
	}

	@Test
	public void hardwareKeysAnswerWithACustomVoiceAndEndTheCall() {
		CallProfile profile = profile(Version.Sense, Voice.UserFile1);
		// profile() never sets a file, so this path-only Uri is whatever the new row holds as file
		// 1; registering it lets the shadow player prepare it.
		knowSource(DataSource.toDataSource(app, new Uri.Builder().path(profile.getFile1()).build()));
		FakeACallFree2 screen = open(profile.getCallProfileId());

		// Both the down and the up event of the call key must be consumed; callmode 1 marks the
		// call as answered.
		assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
		assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CALL)));
		assertEquals(1, screen.callmode);
		assertTrue(screen.voicePlayer.isPlaying());
		assertImage(R.drawable.incallsense, screen, R.id.ImageView01);

		// A down event of the end key alone shows the Sense end-call image and finishes the
		// screen.
		assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL)));
		assertImage(R.drawable.senseendcall, screen, R.id.ImageView01);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void hardwareCallKeyAnswersWhenTheCustomVoiceWasNeverRecorded() {
		FakeACallFree2 screen = open(profile(Version.Four, Voice.UserFile2).getCallProfileId());
		assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
		assertEquals(1, screen.callmode);
		// With no second file recorded, answering still sets callmode 1 but leaves no voice
		// player, rather than failing.
		assertNull(screen.voicePlayer);
	}

	@Test
	public void declineFinishesTheRingingCallAndTheLockScreenComesBack() throws InterruptedException {
		// In restricted input mode the shadow keyguard counts as locked, so the screen disables
		// the keyguard lock while the call shows.
		shadowOf(keyguard()).setinRestrictedInputMode(true);
		FakeACallFree2 screen = open(profile(Version.Two, Voice.Male).getCallProfileId());
		assertFalse(shadowOf(keyguard().newKeyguardLock("test")).isEnabled());
		screen.findViewById(R.id.declinebutton).performClick();
		assertTrue(screen.isFinishing());
		// Declining while the phone rings never creates a voice player.
		assertNull(screen.voicePlayer);
		call.pause().stop().destroy();
		// The lock is checked only after destroy, the worker's join and a looper idle, so anything
		// the screen does on its way out has run.
		screen.thread.join(3000);
		idle();
		assertTrue(shadowOf(keyguard().newKeyguardLock("test")).isEnabled());
	}

	@Test
	public void anAnsweredCallComesBackInCallAndCountsOnFromTheStoredTime() {
		// A stored callmode of 1 makes the screen open straight in-call at 9:59; one tick rolls it
		// to 10:00 and stores min 10 and sec 0.
		prefs.edit().putInt("callmode", 1).putInt("min", 9).putInt("sec", 59).commit();
		FakeACallFree2 screen = open(profile(Version.OnePointSix, Voice.None).getCallProfileId());
		assertImage(R.drawable.callinprogress, screen, R.id.ImageView01);
		assertEquals("Bob", text(screen, R.id.contact_number));
		waitFor(() -> "10:00".equals(text(screen, R.id.counter)));
		assertEquals(10, prefs.getInt("min", 0));
		// Default -1, so a missing key cannot pass as 0.
		assertEquals(0, prefs.getInt("sec", -1));
	}

	@Test
	public void aResumeMoreThan500MsAfterTheLastStampEndsTheCall() {
		FakeACallFree2 screen = open(profile(Version.Four, Voice.None).getCallProfileId());
		// Each stamp is written after the pause, so it replaces whatever the pause stored and the
		// following resume compares the time against it.
		call.pause();
		prefs.edit().putLong("paused", System.currentTimeMillis() - 400).commit();
		// 400 ms is within 500 ms, so the call goes on.
		call.resume();
		assertFalse(screen.isFinishing());
		call.pause();
		prefs.edit().putLong("paused", System.currentTimeMillis() - 600).commit();
		// 600 ms is past 500 ms, so the resume ends the call.
		call.resume();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void widgetShowsTheScheduleAndOpensTheCallAndTheApp() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Creating the widget runs the provider's update with no schedule flags set, giving
		// "Schedule FAC" and a hidden schedule view.
		int id = shadowOf(manager).createWidget(FACWidgetProvider.class, R.layout.fakeacall_appwidget_layout);
		View widget = shadowOf(manager).getViewFor(id);
		assertEquals("Schedule FAC", text(widget, R.id.widgettext));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.schedview).getVisibility());

		prefs.edit().putInt("scheduled", 1).putString("scheduledTimeString", "FAC @ 10:15:00 AM").commit();
		// onUpdate is called directly after the flags are seeded, and the view is fetched again so
		// that the assertions read the redrawn widget.
		new FACWidgetProvider().onUpdate(app, manager, new int[] { id });
		widget = shadowOf(manager).getViewFor(id);
		assertEquals("FAC @ 10:15:00 AM", text(widget, R.id.widgettext));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.schedview).getVisibility());

		// Clicks fire the widget's pending intents; the activities they start are recorded on the
		// application's shadow, which nextStarted reads.
		widget.findViewById(R.id.widget_button).performClick();
		assertEquals(FakeACallFree2.class.getName(), nextStarted().getComponent().getClassName());
		widget.findViewById(R.id.widlaunch).performClick();
		assertEquals(NewStartActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void fastBroadcastResetsTheCallFlagsAndOpensTheCall() {
		prefs.edit().putInt("callmode", 1).putInt("thread", 1).commit();
		// setPackage makes the broadcast explicit to this app, so it reaches the app's own
		// receiver for FAC_FAST.
		app.sendBroadcast(new Intent(FACWidgetProvider.FAC_FAST).setPackage(app.getPackageName()));
		idle();
		assertEquals(FakeACallFree2.class.getName(), nextStarted().getComponent().getClassName());
		// Both flags were seeded to 1 and read back with a -1 default, so only a receiver that
		// writes 0 passes.
		assertEquals(0, prefs.getInt("callmode", -1));
		assertEquals(0, prefs.getInt("thread", -1));
		assertEquals(1, prefs.getInt("first", 0));
	}

	@Test
	public void intActOpensTheCallOnceAndFinishesOnItsResult() {
		// The "blah" flag lets IntAct start the call screen; IntAct clears it to 0, and
		// otherActivitiesAreDeclaredAndOpen shows that it starts nothing when the flag is unset.
		prefs.edit().putInt("blah", 1).commit();
		shadowOf(keyguard()).setinRestrictedInputMode(true);
		ActivityController<IntAct> controller = Robolectric.buildActivity(IntAct.class).setup();
		IntAct intAct = controller.get();
		assertFalse(shadowOf(keyguard().newKeyguardLock("test")).isEnabled());
		// The call screen is started for a result, and that result is what finishes IntAct.
		Intent opened = shadowOf(intAct).getNextStartedActivityForResult().intent;
		assertEquals(FakeACallFree2.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, prefs.getInt("blah", -1));
		shadowOf(intAct).receiveResult(opened, Activity.RESULT_OK, null);
		assertTrue(intAct.isFinishing());
		controller.pause().stop().destroy();
		// The keyguard lock that IntAct disabled is enabled again once IntAct is destroyed.
		assertTrue(shadowOf(keyguard().newKeyguardLock("test")).isEnabled());
	}

	/**
	 * Adds a row with the given style and voice, the caller Bob / Work and the label "FAC @ test",
	 * but no custom files; the returned profile carries the id that the database assigned.
	 */
	private CallProfile profile(Version version, Voice voice) {
		CallProfile profile = new CallProfile(app);
		profile.setVersion(version);
		profile.setVoice(voice);
		profile.setCallerName("Bob");
		profile.setCallerSubtitle("Work");
		profile.setScheduledDate("FAC @ test");
		return app.addCallProfile(profile);
	}

	/**
	 * Opens the call screen as an alarm would, with the row id in the "id" extra, and keeps its
	 * controller for endCall.
	 */
	private FakeACallFree2 open(int id) {
		Intent intent = new Intent(app, FakeACallFree2.class).putExtra("id", id);
		call = Robolectric.buildActivity(FakeACallFree2.class, intent).setup();
		return call.get();
	}

	private DataSource raw(int res) {
		return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + res));
	}

	private static void knowSource(DataSource source) {
		// MediaInfo(60000, 0) is a 60-second duration with no preparing delay.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private void assertImage(int res, Activity screen, int view) {
		Drawable shown = ((ImageView) screen.findViewById(view)).getDrawable();
		// The same resource yields the same ConstantState, so comparing states checks which image
		// is shown; the resource's entry name is the failure message.
		assertEquals(app.getResources().getResourceEntryName(res),
				app.getResources().getDrawable(res, null).getConstantState(), shown.getConstantState());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The overload for the widget's view, which is not an Activity.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private KeyguardManager keyguard() {
		return (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
	}

	private Intent nextStarted() {
		// The application's shadow records activities started from the app context, such as those
		// from the widget's intents and the fast broadcast.
		return shadowOf(app).getNextStartedActivity();
	}

	private static void idle() {
		// Runs every task queued on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The call screen's worker thread ticks in real time, and the list's loader queries on its own
	 * thread: wait a few seconds at most.
	 */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		// The deadline is five seconds; the condition is checked every 20 ms, and an idle follows
		// each sleep so that results posted to the main thread reach the views.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted sleep fails the test rather than being ignored.
				throw new AssertionError(e);
			}
			idle();
		}
	}
}
