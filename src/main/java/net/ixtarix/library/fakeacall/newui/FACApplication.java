/*
 * Opens the profile database when the app process starts, and passes profile reads and writes
 * straight on to its DatabaseManager's CallProfileDAO. A call made before onCreate would find db
 * null. The free-version flag is set to false at startup.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Application;
import android.util.Log;

public class FACApplication extends Application { 
    
   CallProfile currentCallProfile;

   private DatabaseManager db;   
   public boolean isFreeVersion;
   
   // getter for db
   public DatabaseManager getDb() {
      return this.db;
   }
   
   // and setter for db
   public void setDb(DatabaseManager db) {
      this.db = db;
   }

	public CallProfile getNowCallProfile()
   {
      return db.callProfileDAO.getNowCallProfile();
   }
	
	/**
	 * Each call also moves the stored scheduled time to five minutes from now and saves it,
	 * through getScheduledCallProfile.
	 */
	public CallProfile getSchedCallProfile()
   {
      return db.callProfileDAO.getScheduledCallProfile();
   }

   public void updateCallProfile(CallProfile callProfile)
   {
     
      
      db.callProfileDAO.updateCallProfile(callProfile);
      
   }
   
   /**
    * Returns the "NOW" profile when the id matches no row.
    */
   public CallProfile getCallProfile(int id)
   {
      return db.callProfileDAO.getCallProfileWithId(id);
   }
   
   public void deleteCallProfile(CallProfile callProfile)
   {
      db.callProfileDAO.deleteCallProfile(callProfile);
   }
   
   public CallProfile addCallProfile(CallProfile callProfile)
   {
	   return db.callProfileDAO.addCallProfile(callProfile);
      
   }
   
   /** Called when the application is starting, before any activity, service,
    * or receiver objects (excluding content providers) have been created. */
   @Override
   public void onCreate() {
      super.onCreate();
      
      // create an instance of our db manager
      setDb(new DatabaseManager(this, DatabaseManager.DATABASE_NAME, null,
      		DatabaseManager.DATABASE_VERSION));
      // Must run before any DAO call, since the DAO uses the database that this stores.
      db.open();
      
      Log.i("fac appliction", "on create");
      Log.i("fac appliction", "on create "+String.valueOf(db.callProfileDAO.getCount()));
      // A subclass that wants the flag true must call setFreeVersion after super.onCreate, or this
      // line sets it back to false.
      setFreeVersion(false);
   }
   
   public boolean isFreeVersion() {
	   return isFreeVersion;
   }
   protected void setFreeVersion(boolean free)
{

	   isFreeVersion = free;
}


   
}
