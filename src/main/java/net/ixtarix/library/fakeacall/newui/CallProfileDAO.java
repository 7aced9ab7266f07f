/*
 * Reads and writes call_profile rows through the database its DatabaseManager opened, converting
 * with valuesFromcallProfile and callProfileFromCursor. Two rows are found by their scheduled_date
 * text, "NOW" and "SCHED"; their getters insert a default profile when no such row exists. Every
 * method reads dbManager.database directly, so DatabaseManager.open must have run before any call.
 */
package net.ixtarix.library.fakeacall.newui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CallProfileDAO {
	private static final String TAG = "AppDAO";
	private DatabaseManager dbManager;
	private Context context;

	public CallProfileDAO(DatabaseManager dbm, Context c) {
		this.dbManager = dbm;
		this.context = c;
	}
	
	/**
	 * Counts by fetching every row and reading the size of the cursor, which gives the same number
	 * as getCallProfileCount.
	 */
	public int getCount()
	{
		SQLiteDatabase db = dbManager.database;
		Cursor cursor = db.query(DatabaseManager.CALL_PROFILE_TABLE, null,null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public CallProfile addCallProfile(CallProfile callProfile)
	{
		SQLiteDatabase db = dbManager.database;
		ContentValues values = valuesFromcallProfile(callProfile);
		// Removing _id lets SQLite choose the next INTEGER PRIMARY KEY instead of inserting the
		// profile's own id, which is 0 for a new profile.
		values.remove(DatabaseManager.ID);
		// insert returns -1 when the row cannot be written, and the cast keeps that as -1. The
		// method returns the object it was passed, with its id now set.
		long id = db.insert(DatabaseManager.CALL_PROFILE_TABLE, null, values);
	    callProfile.setCallProfileId((int) id);
	    return callProfile;
		
	}

	/**
	 * Looks up a row by _id. When no row matches, it returns the "NOW" profile instead and creates
	 * that profile if needed, so the result is never null.
	 */
	public CallProfile getCallProfileWithId(int callProfileId) {
		CallProfile callProfile = null;
		SQLiteDatabase db = dbManager.database;
		Cursor cursor = db.query(DatabaseManager.CALL_PROFILE_TABLE, null,
				DatabaseManager.ID + " = " + callProfileId, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			callProfile = callProfileFromCursor(cursor);
		}
		cursor.close();
		if (callProfile == null) {
			callProfile = getNowCallProfile();
		}
		return callProfile;
	}

	/**
	 * Returns the row marked "SCHED", first inserting a default one if none exists. Every call
	 * resets the scheduled time to five minutes from now and writes it back, so a previously
	 * stored time is replaced.
	 */
	public CallProfile getScheduledCallProfile() {
		CallProfile callProfile;
		SQLiteDatabase db = dbManager.database;

		String whereClause = DatabaseManager.SCHEDULED_DATE + " =?";
		Cursor cursor = db.query(DatabaseManager.CALL_PROFILE_TABLE, null, whereClause,
				new String[] { "SCHED" }, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			callProfile = callProfileFromCursor(cursor);
		} else {
			callProfile = new CallProfile(this.context);
			callProfile.setScheduledDate("SCHED");
			addCallProfile(callProfile);
		}
		
		// For a new profile this runs after addCallProfile has set the fresh _id, so
		// updateCallProfile can find the row.
		callProfile.setScheduledMs(System.currentTimeMillis()+5*60000);
		updateCallProfile(callProfile);

		cursor.close();

		return callProfile;
	}

	/**
	 * Works like getScheduledCallProfile but looks for "NOW" and leaves the stored scheduled time
	 * as it is. If several rows carry "NOW", it uses the first one the cursor returns.
	 */
	public CallProfile getNowCallProfile() {
		CallProfile callProfile;
		SQLiteDatabase db = dbManager.database;

		String whereClause = DatabaseManager.SCHEDULED_DATE + " =?";
		Cursor cursor = db.query(DatabaseManager.CALL_PROFILE_TABLE, null, whereClause,
				new String[] { "NOW" }, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			callProfile = callProfileFromCursor(cursor);
		} else {
			callProfile = new CallProfile(this.context);
			callProfile.setScheduledDate("NOW");
			addCallProfile(callProfile);
		}

		cursor.close();

		return callProfile;
	}

	public int getCallProfileCount() {
		int count = 0;
		String selectQuery = "SELECT * FROM " + DatabaseManager.CALL_PROFILE_TABLE;

		SQLiteDatabase db = dbManager.database;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		cursor.close();
		return count;
	}

	/**
	 * Writes every field, _id included, to the row whose _id equals the profile's id. It returns
	 * the number of rows changed, which is 0 when no row has that id.
	 */
	public int updateCallProfile(CallProfile callProfile) {
		SQLiteDatabase db = dbManager.database;

		int returnCode = db.update(DatabaseManager.CALL_PROFILE_TABLE,
				valuesFromcallProfile(callProfile), DatabaseManager.ID + " = ?",
				new String[] { String.valueOf(callProfile.getCallProfileId()) });
		return returnCode;
	}

	/**
	 * Ignores a null profile. For any other profile the notify runs even when no row matched the
	 * id.
	 */
	public void deleteCallProfile(CallProfile callProfile) {
		if (callProfile != null) {
			SQLiteDatabase db = dbManager.database;
			db.delete(DatabaseManager.CALL_PROFILE_TABLE, DatabaseManager.ID + " = ?",
					new String[] { String.valueOf(callProfile.getCallProfileId()) });
			context.getContentResolver().notifyChange(CallProfileContentProvider.CONTENT_URI_NOTIFY, null);
		}
	}
	

	/**
	 * Enums become ordinals and useVibe is stored as a boolean, which SQLite keeps as 1 or 0.
	 * Every column is put, _id included, so a caller that inserts must remove ID first.
	 */
	public static ContentValues valuesFromcallProfile(CallProfile callProfile) {
		ContentValues values = new ContentValues();
		values.put(DatabaseManager.ID, callProfile.getCallProfileId());
		values.put(DatabaseManager.VERSION, callProfile.getVersion().ordinal());
		values.put(DatabaseManager.VOICE, callProfile.getVoice().ordinal());
		values.put(DatabaseManager.FILE1, callProfile.getFile1());
		values.put(DatabaseManager.FILE2, callProfile.getFile2());
		values.put(DatabaseManager.FILE3, callProfile.getFile3());
		values.put(DatabaseManager.FILE4, callProfile.getFile4());
		values.put(DatabaseManager.CALLER_NAME, callProfile.getCallerName());
		values.put(DatabaseManager.CALLER_SUBTITLE, callProfile.getCallerSubtitle());
		values.put(DatabaseManager.PHOTO_TYPE, callProfile.getPhotoType().ordinal());
		values.put(DatabaseManager.PHOTO_CONTACT_ID, callProfile.getPhotoContactId());
		values.put(DatabaseManager.PHOTO_URI, callProfile.getPhotoUri());
		values.put(DatabaseManager.RINGTONE, callProfile.getRingtone());
		values.put(DatabaseManager.USE_VIBE, callProfile.isUseVibe());
		values.put(DatabaseManager.SCHEDULED_DATE, callProfile.getScheduledDate());
		values.put(DatabaseManager.NOW_DELAY, callProfile.getNowDelay().ordinal());
		values.put(DatabaseManager.SCHEDULED_MS, callProfile.getScheduledMs());

		return values;
	}
	
	/**
	 * Reverses valuesFromcallProfile, and the cursor must already be on a row. Each stored ordinal
	 * indexes its enum's values() array, so an out-of-range value throws
	 * ArrayIndexOutOfBoundsException. useVibe is true only when its column holds 1.
	 */
	public static CallProfile callProfileFromCursor(Cursor cursor) {

		
		CallProfile callProfile = new CallProfile(
				cursor.getInt(cursor.getColumnIndex(DatabaseManager.ID)),
				CallProfile.Version.values()[cursor.getInt(cursor.getColumnIndex(DatabaseManager.VERSION))],
				CallProfile.Voice.values()[cursor.getInt(cursor.getColumnIndex(DatabaseManager.VOICE))],
				
				cursor.getString(cursor.getColumnIndex(DatabaseManager.FILE1)),
				cursor.getString(cursor.getColumnIndex(DatabaseManager.FILE2)),
				cursor.getString(cursor.getColumnIndex(DatabaseManager.FILE3)),
				cursor.getString(cursor.getColumnIndex(DatabaseManager.FILE4)),
				
				cursor.getString(cursor.getColumnIndex(DatabaseManager.CALLER_NAME)),
				cursor.getString(cursor.getColumnIndex(DatabaseManager.CALLER_SUBTITLE)),
				CallProfile.PhotoType.values()[cursor.getInt(cursor.getColumnIndex(DatabaseManager.PHOTO_TYPE))],
				cursor.getLong(cursor.getColumnIndex(DatabaseManager.PHOTO_CONTACT_ID)),
				cursor.getString(cursor.getColumnIndex(DatabaseManager.PHOTO_URI)),
				cursor.getString(cursor.getColumnIndex(DatabaseManager.RINGTONE)),
				cursor.getInt(cursor.getColumnIndex(DatabaseManager.USE_VIBE))==1,
				cursor.getString(cursor.getColumnIndex(DatabaseManager.SCHEDULED_DATE)),
				CallProfile.NowDelay.values()[cursor.getInt(cursor.getColumnIndex(DatabaseManager.NOW_DELAY))],
				cursor.getLong(cursor.getColumnIndex(DatabaseManager.SCHEDULED_MS))
				);
				
		return callProfile;
	}
}
