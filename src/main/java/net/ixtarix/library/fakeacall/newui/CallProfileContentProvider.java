/*
 * Serves a cursor over stored profiles other than the "NOW" and "SCHED" rows, sorted by scheduled
 * time. It opens its own DatabaseManager when created. It answers every query URI the same way,
 * because the switch has only a default branch. Returned cursors watch CONTENT_URI_NOTIFY, which
 * CallProfileDAO.deleteCallProfile notifies, so open lists reload after a delete.
 */
package net.ixtarix.library.fakeacall.newui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class CallProfileContentProvider extends ContentProvider {
	DatabaseManager dbManager;
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/call_profiles";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/call_profiles";
	public static final int ALL_SCHEDULED_PROFILES = 100;
	private static final String AUTHORITY = "net.ixtarix.android.fakeacallfree2.CallProfileContentProvider";
	private static final String ALL_SCHEDULED_PROFILES_BASE_PATH = "scheduled_profiles";
	public static final Uri CONTENT_URI_NOTIFY = Uri.parse("content://" + AUTHORITY + "/notify");

	public static final Uri CONTENT_URI_ALL_SCHEDULED_PROFIES = Uri
			.parse("content://" + AUTHORITY + "/" + ALL_SCHEDULED_PROFILES_BASE_PATH);

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, ALL_SCHEDULED_PROFILES_BASE_PATH, ALL_SCHEDULED_PROFILES);
	}

	@Override
	public boolean onCreate() {

		// This helper and DAO are separate from the ones FACApplication opens. open() must run
		// here because the DAO reads the helper's database field, which is null until then.
		dbManager = new DatabaseManager(getContext(), DatabaseManager.DATABASE_NAME,
				null, DatabaseManager.DATABASE_VERSION);
		dbManager.open();
		Log.i("call content provider", "on create "
				+ String.valueOf(dbManager.callProfileDAO.getCount()));
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Specify the table on which to perform the query

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(DatabaseManager.CALL_PROFILE_TABLE);

		SQLiteDatabase db = dbManager.getReadableDatabase();
		int uriType = sURIMatcher.match(uri);
		// uriType does not pick a branch: any URI, matched or not, gets the same filtered query.
		switch (uriType) {
		default:
			// In SQL a comparison with NULL is never true, so rows whose scheduled_date is NULL
			// are left out along with the "NOW" and "SCHED" rows.
			String whereClause = "(" + DatabaseManager.SCHEDULED_DATE + " <> 'NOW') AND ("
					+ DatabaseManager.SCHEDULED_DATE + " <> 'SCHED')";
			queryBuilder.appendWhere(whereClause);

			// The caller's selection is ANDed with the clause above. The caller's sortOrder is not
			// passed on, so rows always come back ordered by scheduled_ms ascending.
			Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
					null, DatabaseManager.SCHEDULED_MS + " ASC");

			cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_NOTIFY);

			return cursor;

		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
