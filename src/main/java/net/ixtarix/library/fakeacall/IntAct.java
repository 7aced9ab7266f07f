/*
 * Wakes the screen with a dim wake lock, opens the keyguard if it blocks input and, when the
 * "blah" preference is 1, clears it and opens FakeACallFree2 for a result. The launch carries no
 * "id" extra, so the call screen reads id 0. When that screen returns, the wake lock is released
 * and this activity finishes, and onDestroy re-enables the keyguard.
 */
package net.ixtarix.library.fakeacall;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

public class IntAct extends Activity
{
	protected PowerManager.WakeLock wl;
	KeyguardLock kl;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		powerup();
        unlock();
        
        SharedPreferences settings = getSharedPreferences("prefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        
		// Cleared after launching, so each time the flag is set, one call is launched.
		if(settings.getInt("blah", 0)==1)
		{
			Intent i = new Intent(this,FakeACallFree2.class);
			startActivityForResult(i, 0);
			editor.putInt("blah", 0);
			editor.commit();
		}
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// onStop may already have released the lock
		if (wl.isHeld())
			wl.release();
		finish();
	}
	
	private synchronized void powerup()
	{
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		// No timeout: the lock is held until onStop or onActivityResult, whichever comes first,
		// and the isHeld checks keep the second one from releasing it again.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
		        PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag"); wl.acquire();
		
			
	}
	
	 private synchronized void unlock() {
	    	 
		 
	    	
		    KeyguardManager km = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		    // The lock is kept so that onDestroy can re-enable the keyguard.
		    if (km.inKeyguardRestrictedInputMode()) {
		        kl = km.newKeyguardLock("tag");
		        kl.disableKeyguard();
		    
		    }
	  }
	
	 protected void onStop()
		{
			super.onStop();
			
			if (wl.isHeld())
				wl.release();
		}
	 
	 protected void onResume()
	 {
		 super.onResume();
		 
	
		 
	 }

	 protected void onDestroy()
	 {
		 super.onDestroy();
		 if (kl != null)
			 kl.reenableKeyguard();
	 }
	 
}
