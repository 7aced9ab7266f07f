/*
 * Creates and opens the SQLite file that holds one call_profile table, and defines the column
 * names that the DAO and the content provider use. Each instance builds its own CallProfileDAO in
 * its constructor. That DAO works only after open() has stored the writable database in the public
 * database field. A change of DATABASE_VERSION drops and recreates the table.
 */
package net.ixtarix.library.fakeacall.newui;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager extends SQLiteOpenHelper {

   /**
    * Raising this makes onUpgrade run on existing installs, which deletes every stored profile.
    */
   public static final int DATABASE_VERSION = 6;
   public static final String DATABASE_NAME = "profiles.db";
   
   public static final String CALL_PROFILE_TABLE = "call_profile";
   
   /**
    * Declared INTEGER PRIMARY KEY in the table, which makes it the row id, so an insert without it
    * gets the next free number.
    */
   public static final String ID = "_id";
   public static final String  CALLER_NAME = "caller_name";
   public static final String  CALLER_SUBTITLE = "caller_subtitle";
   public static final String VERSION = "version"; 
   public static final String VOICE = "voice"; 
   public static final String FILE1 = "file1"; 
   public static final String FILE2 = "file2"; 
   public static final String FILE3 = "file3"; 
   public static final String FILE4 = "file4"; 
   public static final String PHOTO_TYPE = "photo_type"; 
   public static final String PHOTO_CONTACT_ID = "photo_contact_id";
   public static final String PHOTO_URI = "photo_uri"; 
   public static final String RINGTONE = "ringtone"; 
   public static final String USE_VIBE = "use_vibe"; 
   public static final String SCHEDULED_DATE = "scheduled_date"; 
   public static final String NOW_DELAY = "now_delay"; 
   public static final String SCHEDULED_MS = "scheduled_ms"; 
   
   // Database creation SQL statement
   private static final String CALL_PROFILE_CREATE = "CREATE TABLE "
         + CALL_PROFILE_TABLE + " ("+ ID + " INTEGER PRIMARY KEY, " 
         + VERSION + " INTEGER, "
         + VOICE + " INTEGER, "
         + FILE1 + " TEXT, "
         + FILE2 + " TEXT, "
         + FILE3 + " TEXT, "
         + FILE4 + " TEXT, "
         
         + CALLER_NAME + " TEXT, " 
         + CALLER_SUBTITLE + " TEXT, "  
         + PHOTO_TYPE + " INTEGER, " 
         + PHOTO_CONTACT_ID + " INTEGER, " 
         + PHOTO_URI + " TEXT, " 
         + RINGTONE + " INTEGER, " 
         + USE_VIBE + " INTEGER, "
         + SCHEDULED_DATE + " TEXT, " 
         + NOW_DELAY + " TEXT, " 
         + SCHEDULED_MS + " INT "
         + ");";

   /**
    * Null until open() runs; every CallProfileDAO method reads it.
    */
   public SQLiteDatabase database;
   
   public CallProfileDAO callProfileDAO;
   

   public DatabaseManager(Context context, String name,
        SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
      callProfileDAO = new CallProfileDAO(this,context);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      db.execSQL(CALL_PROFILE_CREATE);

   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Nothing is migrated: every row is lost and the table is rebuilt empty from
      // CALL_PROFILE_CREATE.
      db.execSQL("DROP TABLE IF EXISTS " + CALL_PROFILE_TABLE);
      onCreate(db);

   }

   /**
    * Must be called before any use of callProfileDAO, since it fills the database field.
    */
   public void open() throws SQLException {
      database = this.getWritableDatabase();   
   }

   public void closeDb() {
      this.close();
   }

}
