/*
 * Exercises scheduled calls under Robolectric: the start screen opens ScheduleSettingsActivity on
 * the SCHED profile, and saving there stores a separate row with the chosen time, sets an
 * RTC_WAKEUP alarm that opens FakeACallFree2 on that row and lists the row through
 * CallProfileContentProvider. Further tests pick a contact, a picture, a ringtone and a voice
 * through faked providers and results; check that the list orders rows by time, that editing a row
 * moves its single alarm and that the row button cancels the alarm and deletes the row; check that
 * the DAO keeps every field; and check that the remaining manifest parts resolve and open. Results
 * are read back through the application and Robolectric's alarm shadow.
 */
package net.ixtarix.library.fakeacall.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import net.ixtarix.library.fakeacall.CallNowTest;
import net.ixtarix.library.fakeacall.CallRecieve;
import net.ixtarix.library.fakeacall.FACWidgetProvider;
import net.ixtarix.library.fakeacall.FakeACallFree2;
import net.ixtarix.library.fakeacall.IntAct;
import net.ixtarix.library.fakeacall.R;
import net.ixtarix.library.fakeacall.newui.CallProfile.NowDelay;
import net.ixtarix.library.fakeacall.newui.CallProfile.PhotoType;
import net.ixtarix.library.fakeacall.newui.CallProfile.Version;
import net.ixtarix.library.fakeacall.newui.CallProfile.Voice;

/** Scheduling calls, the list of scheduled calls and the other registered parts (J6, J7, J9). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	/**
	 * Robolectric's Application, cast for its profile calls.
	 */
	private final FACApplication app = (FACApplication) RuntimeEnvironment.getApplication();

	@Test
	public void scheduleButtonOpensTheSchedProfileAndSaveSetsItsAlarm() {
		NewStartActivity start = Robolectric.setupActivity(NewStartActivity.class);
		start.findViewById(R.id.schedule_call_button).performClick();
		Intent open = shadowOf(start).getNextStartedActivity();
		int id = open.getIntExtra("id", 0);
		// The started intent carries the id of the row labelled "SCHED", the template that the
		// settings screen edits.
		assertEquals("SCHED", app.getCallProfile(id).getScheduledDate());

		ScheduleSettingsActivity settings = Robolectric.buildActivity(ScheduleSettingsActivity.class, open).setup().get();
		((EditText) settings.findViewById(R.id.caller_name_text)).setText("Boss");
		// The time must be set before save, since save reads it from the picker.
		setTime(settings, 23, 45);
		// After one press of the change-screen button the saved style is OnePointSix, as asserted
		// below.
		settings.findViewById(R.id.change_screen_button).performClick();
		settings.findViewById(R.id.save_button).performClick();
		assertTrue(settings.isFinishing());

		// alarmId peeks, so the alarm stays for assertAlarm to take below.
		int saved = alarmId();
		assertNotEquals(id, saved);
		// Saving leaves the SCHED row as it was and puts the schedule in a new row.
		assertEquals("SCHED", app.getCallProfile(id).getScheduledDate());
		CallProfile row = app.getCallProfile(saved);
		assertEquals("Boss", row.getCallerName());
		assertEquals(Version.OnePointSix, row.getVersion());
		// The hour and the minute are read back in local time, and the label is "FAC @ " with the
		// medium-style time, the same form as the widget test's "10:15:00 AM".
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(row.getScheduledMs());
		assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		assertEquals("FAC @ " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(at.getTime()), row.getScheduledDate());
		assertAlarm(saved, row.getScheduledMs(), alarms().getNextScheduledAlarm());

		Cursor listed = app.getContentResolver().query(CallProfileContentProvider.CONTENT_URI_ALL_SCHEDULED_PROFIES,
				null, null, null, null);
		// Only the new row counts, so the SCHED row is left out of the scheduled list.
		assertEquals(1, listed.getCount());
		listed.moveToFirst();
		assertEquals(saved, CallProfileDAO.callProfileFromCursor(listed).getCallProfileId());
		// The SCHED profile keeps its id, so the save did not replace it.
		assertEquals(id, app.getSchedCallProfile().getCallProfileId());
	}

	@Test
	public void scheduleSettingsTakeContactPictureRingtoneAndVoice() {
		// The fake contacts and media providers are registered under the real authorities, so the
		// activity's queries reach them.
		Robolectric.buildContentProvider(SettingsTest.Contacts.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(SettingsTest.Media.class).create(MediaStore.AUTHORITY);
		Intent open = new Intent(app, ScheduleSettingsActivity.class).putExtra("id", app.getSchedCallProfile().getCallProfileId());
		ScheduleSettingsActivity settings = Robolectric.buildActivity(ScheduleSettingsActivity.class, open).setup().get();

		settings.findViewById(R.id.contact_list_button).performClick();
		// With no activity able to pick contacts, the button only shows this toast.
		assertEquals("You cannot select contacts on this device", ShadowToast.getTextOfLatestToast());
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		ResolveInfo contactsApp = new ResolveInfo();
		contactsApp.activityInfo = new ActivityInfo();
		contactsApp.activityInfo.packageName = "contacts";
		contactsApp.activityInfo.name = "contacts.Pick";
		// Once a ResolveInfo answers ACTION_PICK on contacts, the same button starts the picker.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, contactsApp);
		settings.findViewById(R.id.contact_list_button).performClick();
		pick = shadowOf(settings).getNextStartedActivity();
		// Returns contact 7; the name becomes "Alice 7" and the row's photo type becomes
		// UsePhotoContactId, read back from the database at once.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Alice 7", ((EditText) settings.findViewById(R.id.caller_name_text)).getText().toString());
		assertEquals(PhotoType.UsePhotoContactId, app.getCallProfile(open.getIntExtra("id", 0)).getPhotoType());

		settings.findViewById(R.id.change_icon_button).performClick();
		Intent gallery = shadowOf(settings).getNextStartedActivity();
		shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5")));
		// After a media-store result and then a documents result, the row's photo URI equals
		// SettingsTest.PICTURE.
		shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/5")));
		assertEquals(SettingsTest.PICTURE, app.getCallProfile(open.getIntExtra("id", 0)).getPhotoUri());
		setTime(settings, 21, 40);

		Uri bells = Uri.parse("content://media/internal/audio/media/12");
		// The picked ringtone is registered as 9-second media so that the shadow player can
		// prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bells), new ShadowMediaPlayer.MediaInfo(9000, 0));
		settings.findViewById(R.id.change_ringtone_button).performClick();
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bells));
		assertEquals("Bells", ((TextView) settings.findViewById(R.id.ringtone_title)).getText().toString());

		settings.findViewById(R.id.change_screen_button).performClick();
		settings.findViewById(R.id.change_voice_button).performClick();
		Intent voice = shadowOf(settings).getNextStartedActivity();
		// The voice screen is opened on the same row id.
		assertEquals(open.getIntExtra("id", 0), voice.getIntExtra("id", -1));
		CallProfile stored = app.getCallProfile(open.getIntExtra("id", 0));
		// The row is changed here to stand in for the voice screen; returning the result makes the
		// settings screen read the row again, which shows "Custom Call 3".
		stored.setVoice(Voice.UserFile3);
		app.updateCallProfile(stored);
		shadowOf(settings).receiveResult(voice, Activity.RESULT_OK, null);
		assertEquals("Custom Call 3", ((TextView) settings.findViewById(R.id.voice_title)).getText().toString());
		// That reread still keeps the contact name chosen earlier.
		assertEquals("Alice 7", app.getCallProfile(open.getIntExtra("id", 0)).getCallerName());

		settings.findViewById(R.id.save_button).performClick();
		// alarmId names the new row, since save made a separate one.
		CallProfile saved = app.getCallProfile(alarmId());
		assertEquals(Version.OnePointSix, saved.getVersion());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(saved.getScheduledMs());
		assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(40, at.get(Calendar.MINUTE));
		assertAlarm(saved.getCallProfileId(), saved.getScheduledMs(), alarms().getNextScheduledAlarm());
	}

	@Test
	public void listShowsScheduledRowsByTimeAndEditingMovesTheAlarm() {
		// Both are called before the list opens, so the two-row count below also shows that the
		// NOW and SCHED profiles stay out of the list.
		app.getNowCallProfile();
		app.getSchedCallProfile();
		long hour = 3600000;
		// Late is added before Early, so only an order by scheduled time puts Early first.
		CallProfile late = scheduled("Late", System.currentTimeMillis() + 2 * hour);
		CallProfile early = scheduled("Early", System.currentTimeMillis() + hour);
		ListView list = openList().findViewById(R.id.call_list);
		// The list's loader queries on its own thread, so the rows are waited for.
		waitForRows(list, 2);
		// A null convertView makes the adapter build a fresh row view.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Early", ((TextView) first.findViewById(R.id.text1)).getText().toString());
		assertEquals("FAC @ Early", ((TextView) first.findViewById(R.id.text2)).getText().toString());
		// Item ids are profile ids.
		assertEquals(late.getCallProfileId(), list.getAdapter().getItemId(1));

		first.performClick();
		// The row's click starts the settings screen from the app context, so it is read from the
		// application's shadow.
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(ScheduleSettingsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(early.getCallProfileId(), edit.getIntExtra("id", 0));
		// Saving the same row twice, at 22:10 and then at 22:20, must leave one alarm at the
		// stored time; the second save replaces the first.
		for (int minute : new int[] { 10, 20 }) {
			ScheduleSettingsActivity settings = Robolectric.buildActivity(ScheduleSettingsActivity.class, edit).setup().get();
			setTime(settings, 22, minute);
			settings.findViewById(R.id.save_button).performClick();
		}
		List<ScheduledAlarm> alarms = alarms().getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertAlarm(early.getCallProfileId(), app.getCallProfile(early.getCallProfileId()).getScheduledMs(), alarms.get(0));
	}

	@Test
	public void rowButtonCancelsTheAlarmDeletesTheRowAndTheListReloads() {
		// scheduled() adds a row only; one save through the settings screen gives it an alarm and
		// its label.
		CallProfile row = scheduled("Early", System.currentTimeMillis() + 3600000);
		Intent edit = new Intent(app, ScheduleSettingsActivity.class).putExtra("id", row.getCallProfileId());
		Robolectric.buildActivity(ScheduleSettingsActivity.class, edit).setup().get()
				.findViewById(R.id.save_button).performClick();
		// The label is read before the cancel, because the deletion drops the row.
		String label = app.getCallProfile(row.getCallProfileId()).getScheduledDate();
		ScheduleListActivity screen = openList();
		ListView list = screen.findViewById(R.id.call_list);
		waitForRows(list, 1);

		list.getAdapter().getView(0, null, list).findViewById(R.id.button1).performClick();
		assertNull(alarms().peekNextScheduledAlarm());
		// The deleted row's id reads back as the NOW profile.
		assertEquals("NOW", app.getCallProfile(row.getCallProfileId()).getScheduledDate());
		assertEquals("Call scheduled at " + label + " cancelled.", ShadowToast.getTextOfLatestToast());
		// The list reloads on its loader thread, so the empty count is waited for.
		waitForRows(list, 0);
		screen.findViewById(R.id.done_button).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void daoKeepsEveryFieldOfAProfile() {
		// Each field gets a distinct value, so a column that the DAO dropped or swapped with
		// another of the same type would fail below.
		CallProfile profile = new CallProfile(1, Version.Sense, Voice.UserFile4, "/a.3gp", "/b.3gp", "/c.3gp",
				"/d.3gp", "Ann", "Home", PhotoType.UsePhotoUri, 42, "/pic.png", "content://ring/3", false,
				"FAC @ 9:00", NowDelay.FiveMinutes, 1234567L);
		int id = app.addCallProfile(profile).getCallProfileId();
		CallProfile back = app.getCallProfile(id);
		assertEquals(id, back.getCallProfileId());
		assertEquals(Version.Sense, back.getVersion());
		assertEquals(Voice.UserFile4, back.getVoice());
		// One joined string checks all four files and their order.
		assertEquals("/a.3gp/b.3gp/c.3gp/d.3gp", back.getFile1() + back.getFile2() + back.getFile3() + back.getFile4());
		assertEquals("Ann", back.getCallerName());
		assertEquals("Home", back.getCallerSubtitle());
		assertEquals(PhotoType.UsePhotoUri, back.getPhotoType());
		assertEquals(42, back.getPhotoContactId());
		assertEquals("/pic.png", back.getPhotoUri());
		assertEquals("content://ring/3", back.getRingtone());
		assertEquals(false, back.isUseVibe());
		assertEquals("FAC @ 9:00", back.getScheduledDate());
		assertEquals(NowDelay.FiveMinutes, back.getNowDelay());
		assertEquals(1234567L, back.getScheduledMs());
	}

	@Test
	public void otherPartsAreDeclaredAndOpen() throws Exception {
		PackageManager pm = app.getPackageManager();
		for (Class<?> screen : new Class<?>[] { IntAct.class, FakeACallFree2.class, RecordActivity.class,
				RecordingListActivity.class, ScheduleListActivity.class, ScheduleSettingsActivity.class,
				NowSettingsActivity.class, NowMoreSettingsActivity.class, VoiceSelect.class }) {
			// getActivityInfo and getReceiverInfo throw NameNotFoundException for a component
			// missing from the manifest, which fails the test through throws Exception.
			pm.getActivityInfo(new ComponentName(app, screen), 0);
		}
		pm.getReceiverInfo(new ComponentName(app, CallRecieve.class), 0);
		pm.getReceiverInfo(new ComponentName(app, FACWidgetProvider.class), 0);
		// An empty intent must not throw.
		new CallRecieve().onReceive(app, new Intent());

		IntAct intAct = Robolectric.setupActivity(IntAct.class);
		// The "blah" flag is unset in this app, so IntAct starts nothing.
		assertNull(shadowOf(intAct).getNextStartedActivity());
		RecordActivity record = Robolectric.setupActivity(RecordActivity.class);
		record.findViewById(R.id.save_button).performClick();
		assertTrue(record.isFinishing());
		RecordingListActivity recordings = Robolectric.setupActivity(RecordingListActivity.class);
		recordings.findViewById(R.id.done_button).performClick();
		assertTrue(recordings.isFinishing());
	}

	/**
	 * Adds a row with the label "FAC @ " plus the name and the given time, but sets no alarm;
	 * alarms come only from a save in the settings screen.
	 */
	private CallProfile scheduled(String name, long at) {
		CallProfile profile = new CallProfile(app);
		profile.setCallerName(name);
		profile.setScheduledDate("FAC @ " + name);
		profile.setScheduledMs(at);
		return app.addCallProfile(profile);
	}

	/**
	 * Opens the list the way a user would, through the start screen's button and the intent it
	 * starts.
	 */
	private ScheduleListActivity openList() {
		NewStartActivity start = Robolectric.setupActivity(NewStartActivity.class);
		start.findViewById(R.id.view_schedule_button).performClick();
		Intent open = shadowOf(start).getNextStartedActivity();
		return (ScheduleListActivity) Robolectric.buildActivity(ScheduleListActivity.class, open).setup().get();
	}

	private static void setTime(ScheduleSettingsActivity settings, int hour, int minute) {
		TimePicker time = settings.findViewById(R.id.time_select);
		// The hour is on a 24-hour clock, so 23 means 11 PM.
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
	}

	/**
	 * Checks the alarm's type, its exact trigger time, the screen it opens and the row id it
	 * carries.
	 */
	private static void assertAlarm(int id, long at, ScheduledAlarm alarm) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		Intent fire = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(FakeACallFree2.class.getName(), fire.getComponent().getClassName());
		assertEquals(id, fire.getIntExtra("id", 0));
	}

	/** The profile id that the next alarm opens the call screen with. */
	private int alarmId() {
		// Peeks, so the alarm stays in the shadow's list.
		return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", 0);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Reuses CallNowTest.waitFor, which fails after five seconds.
	 */
	private static void waitForRows(ListView list, int rows) {
		CallNowTest.waitFor(() -> list.getAdapter().getCount() == rows);
	}
}
