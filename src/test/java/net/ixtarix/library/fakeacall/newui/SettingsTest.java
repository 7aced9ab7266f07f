/*
 * Robolectric tests drive the now-settings screen, the more-settings screen and the voice picker
 * by clicking their views and feeding activity results back to them. After each action they check
 * what was stored in the application's now call profile and what the screen shows. Before each
 * test, fake contacts and media-store providers are registered under the real authorities, so
 * picked contact and media URIs resolve to fixed rows. Helpers at the end select a spinner item
 * and run the main looper, read the latest alert dialog's message, and compare shown drawables
 * with resource drawables.
 */
package net.ixtarix.library.fakeacall.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import net.ixtarix.library.fakeacall.R;
import net.ixtarix.library.fakeacall.newui.CallProfile.NowDelay;
import net.ixtarix.library.fakeacall.newui.CallProfile.PhotoType;
import net.ixtarix.library.fakeacall.newui.CallProfile.Version;
import net.ixtarix.library.fakeacall.newui.CallProfile.Voice;

/** Now settings, more settings and the voice picker (JOBS.md J3, J4, J5). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Absolute path of an image in the source tree; the Media provider returns it in its DATA
	 * column, and the picture test expects the profile's photo URI to equal this path rather than
	 * the content URI that was picked.
	 */
	static final String PICTURE = new File("src/main/res/drawable/androidpicbig.png").getAbsolutePath();

	/**
	 * The assertions read the now call profile through this application after each click or
	 * result.
	 */
	private final FACApplication app = (FACApplication) RuntimeEnvironment.getApplication();

	/** Stands in for the phone's contacts: contact 7 has a photo, the others none. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			// Phone-number lookups under "data" get an empty cursor, so no picked contact yields a
			// number.
			if (path.get(0).equals("data")) {
				return new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DATA });
			}
			// Only the shapes handled here are expected: the second segment must be a numeric
			// contact id.
			long id = Long.parseLong(path.get(1));
			if (path.size() > 2) {
				MatrixCursor photo = new MatrixCursor(new String[] { ContactsContract.Contacts.Photo.PHOTO });
				if (id == 7) {
					// Only contact 7 gets a photo blob; any other id gets an empty photo cursor,
					// which the no-photo test relies on with contact 8.
					photo.addRow(new Object[] { new byte[] { 1, 2, 3 } });
				}
				return photo;
			}
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME });
			contact.addRow(new Object[] { id, "Alice " + id });
			return contact;
		}

		/**
		 * Returning true marks the provider as loaded; the write methods do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Stands in for the phone's media store: every item is the picture file, titled "Bells". */
	public static class Media extends Contacts {
		/**
		 * Ignores the URI, projection and selection: every query returns the single row (1,
		 * "Bells", PICTURE). The ringtone title and the picked picture path both come from this
		 * row.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor media = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA });
			media.addRow(new Object[] { 1, "Bells", PICTURE });
			return media;
		}
	}

	@Before
	public void phoneProviders() {
		// Registered before each test under the real authorities, so the activities'
		// content-resolver queries reach these fakes.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
	}

	@Test
	public void eachDelayButtonStoresItsDelayAndIsTheOnlyOrangeOne() {
		NowSettingsActivity settings = Robolectric.setupActivity(NowSettingsActivity.class);
		// Indexed by NowDelay ordinal, so this assumes six delays declared in the same order as
		// button1 to button6.
		int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6 };
		for (NowDelay delay : NowDelay.values()) {
			settings.findViewById(buttons[delay.ordinal()]).performClick();
			assertEquals(delay, app.getNowCallProfile().getNowDelay());
			// After each click all six buttons are checked: only the clicked one shows the orange
			// image.
			for (int i = 0; i < buttons.length; i++) {
				assertImage(i == delay.ordinal() ? R.drawable.orange_button_sel : R.drawable.blue_button_sel,
						((ImageButton) settings.findViewById(buttons[i])).getDrawable());
			}
		}
	}

	@Test
	public void nowSettingsTakeNameContactRingtoneAndOpenMoreSettings() {
		NowSettingsActivity settings = Robolectric.setupActivity(NowSettingsActivity.class);
		EditText name = settings.findViewById(R.id.caller_name_text);
		name.setText("Dad");
		// Setting the text alone updates the profile, before any save.
		assertEquals("Dad", app.getNowCallProfile().getCallerName());

		settings.findViewById(R.id.contact_list_button).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		// Delivers the result to the activity for the request it started, with the URI of contact
		// 7.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("Alice 7", name.getText().toString());
		CallProfile now = app.getNowCallProfile();
		assertEquals("Alice 7", now.getCallerName());
		// Contact 7 has photo bytes, so the photo type switches to the contact id.
		assertEquals(PhotoType.UsePhotoContactId, now.getPhotoType());
		assertEquals(7, now.getPhotoContactId());

		settings.findViewById(R.id.ringtone_choose_button).performClick();
		Intent ringtone = shadowOf(settings).getNextStartedActivity();
		Uri bells = Uri.parse("content://media/internal/audio/media/12");
		// Gives the shadow media player a 9000 ms duration for the picked ringtone URI.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bells), new ShadowMediaPlayer.MediaInfo(9000, 0));
		shadowOf(settings).receiveResult(ringtone, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bells));
		assertEquals(bells.toString(), app.getNowCallProfile().getRingtone());
		// The title shown comes from the Media provider's "Bells" row.
		assertEquals("Bells", ((TextView) settings.findViewById(R.id.RingToneTextView)).getText().toString());
		// An OK result without a picked URI clears the ringtone to the empty string.
		shadowOf(settings).receiveResult(ringtone, Activity.RESULT_OK, new Intent());
		assertEquals("", app.getNowCallProfile().getRingtone());

		settings.findViewById(R.id.more_settings_button).performClick();
		assertEquals(NowMoreSettingsActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The name is changed after more settings was opened; save finishes the screen and keeps
		// the new name.
		name.setText("Mum");
		settings.findViewById(R.id.save_button).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("Mum", app.getNowCallProfile().getCallerName());
	}

	@Test
	public void aContactWithoutPhotoKeepsTheDroidPicture() {
		NowSettingsActivity settings = Robolectric.setupActivity(NowSettingsActivity.class);
		settings.findViewById(R.id.contact_list_button).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		assertEquals("Alice 8", app.getNowCallProfile().getCallerName());
		// Contact 8's photo cursor is empty, so the droid picture stays.
		assertEquals(PhotoType.UseDroidPic, app.getNowCallProfile().getPhotoType());
	}

	@Test
	public void screenStyleCyclesFourOnePointSixSenseTwo() {
		NowMoreSettingsActivity more = Robolectric.setupActivity(NowMoreSettingsActivity.class);
		ImageView preview = more.findViewById(R.id.call_screen_image);
		// The preview starts on the Four screen. Each click advances Four, OnePointSix, Sense, Two
		// and back to Four, so the fifth click at the end lands on OnePointSix, which save keeps.
		assertImage(R.drawable.screen40icon, preview.getBackground());
		// Parallel arrays: order[i] is the version after click i + 1 and images[i] its preview.
		Version[] order = { Version.OnePointSix, Version.Sense, Version.Two, Version.Four };
		int[] images = { R.drawable.incomming, R.drawable.incomingsense, R.drawable.incoming21, R.drawable.screen40icon };
		for (int i = 0; i < order.length; i++) {
			more.findViewById(R.id.change_screen_button).performClick();
			assertEquals(order[i], app.getNowCallProfile().getVersion());
			assertImage(images[i], preview.getBackground());
		}
		more.findViewById(R.id.change_screen_button).performClick();
		more.findViewById(R.id.save_button).performClick();
		assertTrue(more.isFinishing());
		assertEquals(Version.OnePointSix, app.getNowCallProfile().getVersion());
	}

	@Test
	public void moreSettingsTakeAPictureFileAndAVoice() {
		NowMoreSettingsActivity more = Robolectric.setupActivity(NowMoreSettingsActivity.class);
		ImageView icon = more.findViewById(R.id.caller_icon);
		more.findViewById(R.id.change_icon_button).performClick();
		Intent gallery = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		// Image 5's content URI is resolved through the Media provider to the PICTURE file path.
		shadowOf(more).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5")));
		assertEquals(PhotoType.UsePhotoUri, app.getNowCallProfile().getPhotoType());
		assertEquals(PICTURE, app.getNowCallProfile().getPhotoUri());
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		// The icon holds a bitmap decoded from the file, whose constant state differs from the
		// resource drawable's.
		assertNotEquals(drawable(R.drawable.androidpicbig).getConstantState(), icon.getDrawable().getConstantState());
		// A cancelled result, then a URI under an authority with no registered provider; the test
		// expects the earlier path and type to stay.
		shadowOf(more).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		shadowOf(more).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/5")));
		assertEquals(PICTURE, app.getNowCallProfile().getPhotoUri());
		assertEquals(PhotoType.UsePhotoUri, app.getNowCallProfile().getPhotoType());
		// An OK result with no data resets the photo to the droid picture.
		shadowOf(more).receiveResult(gallery, Activity.RESULT_OK, null);
		assertEquals(PhotoType.UseDroidPic, app.getNowCallProfile().getPhotoType());
		assertImage(R.drawable.androidpicbig, icon.getDrawable());

		more.findViewById(R.id.change_voice_button).performClick();
		Intent voice = shadowOf(more).getNextStartedActivity();
		// The voice picker is told which profile to edit through the "id" extra.
		assertEquals(app.getNowCallProfile().getCallProfileId(), voice.getIntExtra("id", -1));
		VoiceSelect select = Robolectric.buildActivity(VoiceSelect.class, voice).setup().get();
		choose(select, Voice.Male);
		select.findViewById(R.id.btnOk).performClick();
		// The picker's own result code is fed back, after which more settings shows the title of
		// the chosen voice.
		shadowOf(more).receiveResult(voice, shadowOf(select).getResultCode(), null);
		assertEquals("Male Call", ((TextView) more.findViewById(R.id.voice_title)).getText().toString());
	}

	@Test
	public void voicePickerListsTheVoicesSavesOnOkAndNotOnCancel() {
		// The profile is stored with Female first, so the spinner's starting position can be
		// checked against it.
		CallProfile now = app.getNowCallProfile();
		now.setVoice(Voice.Female);
		app.updateCallProfile(now);
		Intent intent = new Intent(app, VoiceSelect.class).putExtra("id", now.getCallProfileId());
		VoiceSelect select = Robolectric.buildActivity(VoiceSelect.class, intent).setup().get();
		Spinner spinner = select.findViewById(R.id.spinner1);
		String[] calls = app.getResources().getStringArray(R.array.calls);
		// The spinner has one entry per Voice, in ordinal order: entry 0 is "None" and UserFile4's
		// entry is "Custom Call 4".
		assertEquals(Voice.values().length, spinner.getCount());
		assertEquals("None", calls[0]);
		assertEquals("Custom Call 4", spinner.getItemAtPosition(Voice.UserFile4.ordinal()));
		assertEquals(Voice.Female.ordinal(), spinner.getSelectedItemPosition());

		choose(select, Voice.Bail);
		// Cancel returns RESULT_CANCELED and leaves the stored voice as Female although Bail was
		// selected.
		select.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		assertEquals(Voice.Female, app.getNowCallProfile().getVoice());

		// A fresh picker on the same intent checks that OK saves the same selection.
		select = Robolectric.buildActivity(VoiceSelect.class, intent).setup().get();
		choose(select, Voice.Bail);
		select.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertTrue(select.isFinishing());
		assertEquals(Voice.Bail, app.getNowCallProfile().getVoice());
	}

	@Test
	public void playAndStopPreviewTheChosenVoice() {
		// Raw-resource URI for the boss voice, registered with a 60000 ms duration so the shadow
		// player can play it.
		Uri boss = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.bosscallloud);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, boss), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Every created player is collected; the last one is the player started by the play click.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		VoiceSelect select = Robolectric.setupActivity(VoiceSelect.class);
		choose(select, Voice.Boss);
		select.findViewById(R.id.playbutton).performClick();
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(app, boss), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		select.findViewById(R.id.stopbutton).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void recordingGoesToTheCustomVoiceFileOnly() throws Exception {
		// Recording needs mounted external storage; the unmounted case below shows a dialog
		// instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoiceSelect select = Robolectric.setupActivity(VoiceSelect.class);
		Button rec = select.findViewById(R.id.recbutton);
		choose(select, Voice.UserFile2);
		rec.performClick();
		assertEquals("Stop Recording", rec.getText().toString());
		// The recorder is a private field, read by reflection to reach its shadow.
		Field field = VoiceSelect.class.getDeclaredField("recorder");
		field.setAccessible(true);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(select));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		// For UserFile2 the output path is the profile's second custom file.
		assertEquals(app.getNowCallProfile().getFile2(), recorder.getOutputPath());
		rec.performClick();
		assertEquals("Start Recording", rec.getText().toString());
		// A second click stops recording, releases the recorder and restores the button label.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

		choose(select, Voice.Male);
		rec.performClick();
		// A non-custom voice does not start recording; a dialog explains why.
		assertEquals("You can only record when a 'Custom' voice is selected", latestDialogMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(select, Voice.UserFile1);
		rec.performClick();
		assertEquals("SD Card is not mounted.  It is unmounted.", latestDialogMessage());
		// With storage unmounted the label stays "Start Recording".
		assertEquals("Start Recording", rec.getText().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rec.performClick();
		// Read again after recording starts anew, so the shadow belongs to the recorder now in
		// use.
		recorder = shadowOf((MediaRecorder) field.get(select));
		// Cancelling while recording releases the recorder.
		select.findViewById(R.id.btnCancel).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	/**
	 * setSelection alone does not reach the activity; idling the main looper runs the pending
	 * selection callback, so the activity knows the new voice before the next click.
	 */
	private static void choose(VoiceSelect select, Voice voice) {
		((Spinner) select.findViewById(R.id.spinner1)).setSelection(voice.ordinal());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage() {
		// The most recent alert dialog shown in this test; if none was shown, shadowOf gets null.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	private Drawable drawable(int res) {
		// Loaded with no theme.
		return app.getResources().getDrawable(res, null);
	}

	/**
	 * Drawables loaded from the same resource share a constant state, so equal states mean the
	 * resource is shown. On failure the message is the entry name, for example
	 * "orange_button_sel".
	 */
	private void assertImage(int res, Drawable shown) {
		assertEquals(app.getResources().getResourceEntryName(res), drawable(res).getConstantState(),
				shown.getConstantState());
	}
}
