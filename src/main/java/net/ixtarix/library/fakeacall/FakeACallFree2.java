/*
 * Simulates an incoming phone call for one CallProfile, chosen by the launching intent's "id"
 * extra, and then an in-call screen with a running timer. onCreate wakes the screen, opens the
 * keyguard, picks layouts by the profile's Version and starts a worker thread (run). The worker
 * starts the ring and vibration once, then each second posts to unlockHandler while ringing
 * (callmode 0) or to timerHandler once answered (callmode 1). Answering by button or call key
 * stops the ring, starts the chosen voice and sets callmode to 1, while declining or ending
 * finishes. The "prefs" keys "thread", "callmode", "min", "sec" and "paused" carry state across
 * lifecycle calls.
 */
package net.ixtarix.library.fakeacall;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import net.ixtarix.library.fakeacall.newui.CallProfile;
import net.ixtarix.library.fakeacall.newui.CallProfile.PhotoType;
import net.ixtarix.library.fakeacall.newui.CallProfile.Version;
import net.ixtarix.library.fakeacall.newui.CallProfile.Voice;
import net.ixtarix.library.fakeacall.newui.FACApplication;

/**
 * Acts both as the click listener for its buttons and as the worker's Runnable, so run and the UI
 * callbacks share the fields below without locks.
 */
public class FakeACallFree2 extends Activity implements Runnable,
		View.OnClickListener {
	/**
	 * Created and started on the worker thread in run. Answering, pausing and stopping each stop,
	 * release and null it, and the null checks make a repeat a no-op.
	 */
	MediaPlayer ringtonePlayer;
	/**
	 * A non-null value is how an answer knows the voice has already started. It is stopped on end
	 * and stop, but only released in onDestroy.
	 */
	MediaPlayer voicePlayer;
	/**
	 * 0 while ringing and 1 once answered. run reads it to choose between starting the ring and
	 * ticking the timer, and onStop saves it so onCreate can rebuild the in-call screen.
	 */
	public int callmode = 0;
	/**
	 * Loop flag for run. Clearing it lets the worker exit after its current one-second sleep.
	 */
	boolean running;
	/**
	 * Set to 1 only in onCreate's ringing branch. run starts the ring once when it sees 1 and then
	 * resets it, and every answer or end path also sets it to 0.
	 */
	int startplayer;
	int isrunning;
	float scale;
	Thread thread;
	CallProfile callProfile;
	Uri ringtone;
	protected PowerManager.WakeLock wl;
	    
	int callerpadding;
	int callerpadding1;
	int callerpaddingSense;
	
	
	Timer mPowerTimer;
	MediaPlayer voiceMP;
	/**
	 * A single keyguard lock, made by unlock when first needed and re-enabled by relock in
	 * onDestroy.
	 */
	KeyguardLock kl;
	
	

	/**
	 * Posted every second while ringing so the keyguard stays disabled for the whole ring. A post
	 * that arrives after onPause cleared running is dropped, so an ended call can't disable it
	 * again.
	 */
	private Handler unlockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (running)
				unlock();
		}
	};

	/**
	 * Elapsed call time shown as mm:ss, advanced by timerHandler and persisted under "min" and
	 * "sec".
	 */
	int min;
	int sec;
	int quit;
	/**
	 * Runs on the thread that built the activity, so the worker can drive the counter view only by
	 * posting here. Each message is one second: 1:59 plus one gives sec 60, which rolls over to 0
	 * with min 2, shown as "02:00". Minutes aren't capped, so 100 minutes prints three digits.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			sec = sec + 1;

			if (sec > 59) {
				sec = 0;
				min = min + 1;
			}
			TextView tv = (TextView) findViewById(R.id.counter);
			StringBuffer string = new StringBuffer();

			if (min < 10) {
				string.append(0);
			}
			string.append(min);
			string.append(':');
			if (sec < 10)
				string.append(0);
			string.append(sec);

			tv.setText(string);
			// Committed on every tick, so an activity rebuilt in callmode 1 continues from the
			// last shown second instead of 00:00.
			SharedPreferences settings = getSharedPreferences("prefs",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt("sec", sec);
			editor.putInt("min", min);
			editor.commit();

		}
	};

	/**
	 * Builds the ringing screen, or the in-call screen if "callmode" was saved as 1, and starts
	 * the worker unless "thread" already marks one as running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startplayer = 0;

		// The wake lock and keyguard are handled before any layout is set, so the screen turns on
		// and shows over the lock screen from the start.
		powerup();

		unlock();

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		Intent intent = getIntent();
		int id = intent.getIntExtra("id", 0);

		// The fetched profile is passed to deleteCallProfile at once, and everything after reads
		// only this local reference.
		callProfile = ((FACApplication) getApplication()).getCallProfile(id);
		
		((FACApplication) getApplication()).deleteCallProfile(callProfile);

		// If the Version matches none of the four, the main layout set above stays.
		if(callProfile.getVersion() == Version.Sense)
        {
        	setContentView(R.layout.incomingsense);
        }
        else if(callProfile.getVersion() == Version.Four)
        {
        	setContentView(R.layout.incoming40);
        }
        else if(callProfile.getVersion() == Version.Two)
        {
        	setContentView(R.layout.incoming21);
        }
        else if(callProfile.getVersion() == Version.OnePointSix)
        {
        	setContentView(R.layout.incoming16);
        }
        // updatePicture and the button lookups must follow setContentView, because they find views
        // in whichever layout is current.
        updatePicture();
        ImageButton answerButton = (ImageButton) findViewById(R.id.answerbutton);
		answerButton.setOnClickListener(this);
		ImageButton declineButton = (ImageButton) findViewById(R.id.declinebutton);
		declineButton.setOnClickListener(this);

		setDefaultKeyMode(DEFAULT_KEYS_DISABLE);

		// An empty string means the system default ringtone. getRingtone must not return null,
		// since equals would throw.
		String ring = callProfile.getRingtone();
		if(ring.equals(""))
		{
			ringtone = Settings.System.DEFAULT_RINGTONE_URI;
		}
		else 
		{
			ringtone = Uri.parse(ring);
		}
		
		SharedPreferences settings = getSharedPreferences("prefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// callmode is written only by onStop, so 1 here means a call that was answered and then
		// stopped is being rebuilt.
		callmode = settings.getInt("callmode", 0);

		
		if (callmode == 1) {
			min = settings.getInt("min", 0);
			sec = settings.getInt("sec", 0);

			if (ringtonePlayer != null) {
				ringtonePlayer.stop();
				ringtonePlayer.release();
				ringtonePlayer = null;
			}
			
			if(callProfile.getVersion() == Version.Sense)
	        {
				setContentView(R.layout.incallsense);
	        }
	        else if(callProfile.getVersion() == Version.Four)
	        {
	        	setContentView(R.layout.incall40);
	        }
	        else if(callProfile.getVersion() == Version.Two)
	        {
	        	setContentView(R.layout.incall20);
	        }
	        else if(callProfile.getVersion() == Version.OnePointSix)
	        {
	        	setContentView(R.layout.callinprogress16);
	        }
			updatePicture();
			// The names go on the in-call layout, which replaced the incoming one above.
			TextView tv1 = (TextView) findViewById(R.id.contact_number);
   	    	TextView tv2 = (TextView) findViewById(R.id.contact_numbersub);
   	    	tv1.setText(callProfile.getCallerName());
   	    	tv2.setText(callProfile.getCallerSubtitle());
			ImageButton endCallButton = (ImageButton) findViewById(R.id.EndCallButton);
			endCallButton.setOnClickListener(this);
			
			// Every start site checks "thread" and sets it to 1, and onPause and onStop reset it,
			// so one worker is started per visible stretch.
			if (settings.getInt("thread", 0) == 0) {
				running = true;
				thread = new Thread(this);
				thread.start();
				editor.putInt("thread", 1);
				editor.commit();
			}
		} else if (callmode == 0) {

			if (settings.getInt("thread", 0) == 0) {
				running = true;
				thread = new Thread(this);
				thread.start();
				editor.putInt("thread", 1);
				editor.putInt("scheduled", 0);
				editor.commit();

			}

			TextView tv1 = (TextView) findViewById(R.id.contact_number);
			TextView tv2 = (TextView) findViewById(R.id.contact_numbersub);
			
			tv1.setText(callProfile.getCallerName());
			
			tv2.setText(callProfile.getCallerSubtitle());
			

			min = 0;
			sec = 0;

			// Set after the thread has started. The loop checks it on every pass, so the ring
			// begins within about a second.
			startplayer = 1;

		}

		// Stamping "paused" now keeps the onResume that follows creation inside its 500 ms window,
		// so a new call is not closed as stale.
		editor.putLong("paused", System.currentTimeMillis());

		editor.commit();

	}

	/**
	 * One pass per second. While ringing, it starts the ring and vibration once and keeps the
	 * keyguard open; once answered, it ticks the timer. It only posts to the handlers and never
	 * touches views.
	 */
	public void run() {
		isrunning = 1;

		while (running) {
			if (startplayer == 1 && callmode == 0) {

				try {
					// MediaPlayer.create returns null when it can't prepare the URI. setLooping
					// then throws, and the catch leaves ringtonePlayer null, so the call rings
					// silently.
					ringtonePlayer = MediaPlayer.create(FakeACallFree2.this, ringtone);
					ringtonePlayer.setLooping(true);

				} catch (Exception e) {
					ringtonePlayer = null;
				}
				if (ringtonePlayer != null) {
					ringtonePlayer.start();
				}

				if(callProfile.isUseVibe())
				{
					Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			        // The pattern {500, 1000} with repeat index 0 waits 500 ms, vibrates for 1000
			        // ms and loops from the start until a cancel, giving a 1.5 s cycle.
			        long [] lengths = new long [2];
			        lengths[0] = 500;
			        lengths[1] = 1000;
			        vibe.vibrate(lengths,0);
				}
				
				startplayer = 0;
			} else if (callmode == 1) {
				
				// One tick per pass, so the clock counts loop passes of at least a second each.
				timerHandler.sendEmptyMessage(0);
				
			}
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				
			}

			if(callmode == 0)
			{
				unlockHandler.sendEmptyMessage(0);
			}
			

		}
		isrunning = 0;
	}

	private void cancelWakeLock() {
		if (wl != null) {
			wl.release();
			wl = null;
		}
	}
	
	/**
	 * Replaces any held lock with a full wake lock that also turns the screen on, and lets it go
	 * after 20000 ms (20 s) through mPowerTimer.
	 */
	private synchronized void powerup() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		cancelWakeLock();
		
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
		        PowerManager.ACQUIRE_CAUSES_WAKEUP, "my tag"); wl.acquire();
		
		mPowerTimer = new Timer();
		mPowerTimer.schedule(new TimerTask() {
			public void run() {
				cancelWakeLock();
				// The task runs once, so its timer thread is ended with it.
				mPowerTimer.cancel();
			}
		}, 20000);
		
		
		
		
	}
	  private synchronized void unlock() {
	  
		    KeyguardManager km = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		    // The keyguard is only disabled when it is actually blocking input. One lock is kept, so
		    // that relock can re-enable what it disabled.
		    if (km.inKeyguardRestrictedInputMode()) {
		        if (kl == null)
		        	kl = km.newKeyguardLock("tag");
		        kl.disableKeyguard();
		    }
	 }
	  
	  /**
	   * Re-enables only what unlock disabled; if no lock was made, the keyguard is left as it is.
	   */
	  private synchronized void relock() {
		    if (kl != null)
		    	kl.reenableKeyguard();
	 }

	/**
	 * On release of the call key, swaps ImageView01 to the version's in-call art and re-binds the
	 * end-call button. On release of the end-call key, shows the end art and finishes. onKeyDown
	 * handles the audio for the same keys.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent e) {

		boolean handled = false;
		
		Version version = callProfile.getVersion();

		if (keyCode == KeyEvent.KEYCODE_CALL) {

			
			ImageView iv = (ImageView) findViewById(R.id.ImageView01);
			TextView tv = (TextView) findViewById(R.id.contact_number);
			if(version == Version.Sense)
			{
				iv.setImageResource(R.drawable.incallsense);
				tv.setPadding(0,callerpaddingSense,0,0);
			}
			else if(version == Version.Two)
			{
				iv.setImageResource(R.drawable.incall20);
				tv.setPadding(0,callerpadding,0,0);
			}
			else if(version == Version.Four)
			{
				iv.setImageResource(R.drawable.incall20);
				tv.setPadding(0,callerpadding,0,0);
			}
			else if(version == Version.OnePointSix)
			{
				iv.setImageResource(R.drawable.callinprogress);
				tv.setPadding(0,callerpadding1,0,0);
			}
			updatePicture();

			ImageButton endCallButton = (ImageButton) findViewById(R.id.EndCallButton);
			endCallButton.setOnClickListener(this);
			
			startplayer = 0;
			callmode = 1;
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
			ImageView iv = (ImageView) findViewById(R.id.ImageView01);
			if(version == Version.Sense)
			{
				iv.setImageResource(R.drawable.senseendcall);
			}
			else
			{
				iv.setImageResource(R.drawable.callend);
			}
			callmode = 0;
			startplayer = 0;


			finish();
			handled = true;
		}

		return handled;
	}

	/**
	 * Pressing the call key stops vibration and the ring and starts the profile's voice once.
	 * Pressing the end-call key stops vibration and the voice, shows the end image and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean handled = false;
		// Read before the key is checked, so the profile's voice must be non-null for any key
		// press.
		Voice voice = callProfile.getVoice();
		Log.i("FakeACall", callProfile.getVoice().toString());
		
		
		if (keyCode == KeyEvent.KEYCODE_CALL) {
					
			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        vibe.cancel();

			
			
						
			if (ringtonePlayer != null) {
				ringtonePlayer.stop();
				ringtonePlayer.release();

				ringtonePlayer = null;
			}

			// voicePlayer stays set after the first answer, so a second answer does not start the
			// voice again.
			if (voicePlayer == null) {
				
				// MediaPlayer volume is a 0 to 1 factor per channel, so 0.05 plays the clip at 5%
				// of the stream volume.
				float vol = 0.05f;
				
				// Each case creates a player and, only if creation succeeded, lowers its volume
				// and starts it. None leaves voicePlayer null, so a later answer runs the switch
				// again and still plays nothing.
				switch(voice)
				{
				case None:
					break;
				case Bail:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.bail);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case Boss:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.bosscallloud);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case Female:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.female);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case Male:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.male);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile1:
					// The URI is built from the stored path alone, with no scheme. A voice that was
					// never recorded gives no player, and the call goes on silent.
					Uri uf1 = new Uri.Builder().path(callProfile.getFile1()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf1);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile2:
					Uri uf2 = new Uri.Builder().path(callProfile.getFile2()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf2);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile3:
					Uri uf3 = new Uri.Builder().path(callProfile.getFile3()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf3);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile4:
					Uri uf4 = new Uri.Builder().path(callProfile.getFile4()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf4);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				}
				
				
			}

			startplayer = 0;
			callmode = 1;
			
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {

			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        vibe.cancel();
			
			ImageView iv = (ImageView) findViewById(R.id.ImageView01);
			if(callProfile.getVersion() == CallProfile.Version.Sense)
			{
				iv.setImageResource(R.drawable.senseendcall);
			}
			else
			{
				iv.setImageResource(R.drawable.callend);
			}
			
			callmode = 0;
			startplayer = 0;

			if (voicePlayer != null) {
				voicePlayer.stop();
			}

			finish();

			handled = true;
		}
		return handled;
	}

	/**
	 * Closes the call if the activity returns too long after "paused" was stamped; otherwise it
	 * restarts the worker when none is marked running.
	 */
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences("prefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		long currenttime = System.currentTimeMillis();
		

		if (settings.getInt("first", 0) == 1) {
			// initial setup

			editor.putInt("first", 0);
			editor.commit();
		} else {
			// resuming.. code to check if recent

			long pausetime = settings.getLong("paused", currenttime);

			long difference = Math.abs(currenttime - pausetime);


			// A pause at T and a resume at T+3000 give 3000 > 500, and the call screen closes. A
			// resume right after onCreate or after a brief interruption stays under the limit.
			long oldrefresh = 500;

			if (difference > oldrefresh) {

				

				
				running = false;
				

				
				if (ringtonePlayer != null) {
					ringtonePlayer.stop();
					ringtonePlayer.release();
					ringtonePlayer = null;
				}
				
				finish();

				return; // stop running
			}

		}

		
		// After a short pause, onPause has reset "thread", so a new worker starts here.
		// startplayer is already 0 by then, so the worker only keeps the keyguard open or ticks
		// the timer and doesn't restart the ring.
		if (settings.getInt("thread", 0) == 0) {
			running = true;
			thread = new Thread(this);
			thread.start();
			editor.putInt("thread", 1);
			editor.commit();
		}
	}

	/**
	 * Silences ring and vibration, stops the worker and stamps "paused" for onResume's staleness
	 * check.
	 */
	protected void onPause() {
		super.onPause();
		

		Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibe.cancel();

		
		// The ringtone is released here, but voicePlayer is left alone, so a voice already playing
		// is not stopped by a pause.
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}

		
		

		SharedPreferences settings = getSharedPreferences("prefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		running = false;
		editor.putInt("thread", 0);

		editor.putLong("paused", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Does what onPause does, but also stops the voice and saves callmode, which lets onCreate
	 * rebuild an answered call.
	 */
	protected void onStop() {
		super.onStop();
		

		Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibe.cancel();

		if (voicePlayer != null) {
			voicePlayer.stop();
		}
		
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}

		
		
		
		SharedPreferences settings = getSharedPreferences("prefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("callmode", callmode);
		running = false;
		editor.putInt("thread", 0);
		editor.putLong("paused", System.currentTimeMillis());
		editor.commit();

	}

	protected void onDestroy() {
		super.onDestroy();

		// The voice player and the keyguard are let go once the call screen is gone.
		if (voicePlayer != null) {
			voicePlayer.release();
		}
		relock();
	}

	/**
	 * The answer button stops the ring, starts the voice once, swaps to the version's in-call
	 * layout and sets callmode to 1. Any other clicked view, the decline or end-call button, stops
	 * vibration and voice and finishes.
	 */
	public void onClick(View v) {
		
		Log.i("FakeACall", callProfile.getVoice().toString());
		
		if (v.getId() == R.id.answerbutton) {

			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        vibe.cancel();

			
			if (ringtonePlayer != null) {
				ringtonePlayer.stop();
				ringtonePlayer.release();
				ringtonePlayer = null;
			}
			
			if (voicePlayer == null) {
				
				float vol = 0.05f;
				
				switch(callProfile.getVoice())
				{
				case None:
					break;
				case Bail:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.bail);
					if(voicePlayer!=null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case Boss:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.bosscallloud);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case Female:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.female);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case Male:
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, R.raw.male);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile1:
					Uri uf1 = new Uri.Builder().path(callProfile.getFile1()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf1);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile2:
					Uri uf2 = new Uri.Builder().path(callProfile.getFile2()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf2);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile3:
					Uri uf3 = new Uri.Builder().path(callProfile.getFile3()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf3);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				case UserFile4:
					Uri uf4 = new Uri.Builder().path(callProfile.getFile4()).build();
					voicePlayer = MediaPlayer.create(FakeACallFree2.this, uf4);
					if(voicePlayer != null)
					{
					voicePlayer.setVolume(vol, vol);
					voicePlayer.start();
					}
					break;
				}
				
				
			}

	        
	        // The new layout brings new views, so the picture, the end-call listener and the
	        // caller names are all set again.
	        if(callProfile.getVersion() == Version.Sense)
	        {
	        	setContentView(R.layout.incallsense);
	        }
	        else if(callProfile.getVersion() == Version.Four)
	        {
	        	setContentView(R.layout.incall40);
	        }
	        else if(callProfile.getVersion() == Version.Two)
	        {
	        	setContentView(R.layout.incall20);
	        }
	        else if(callProfile.getVersion() == Version.OnePointSix)
	        {
	        	setContentView(R.layout.callinprogress16);
	        }
	        updatePicture();
			
			ImageButton endCallButton = (ImageButton) findViewById(R.id.EndCallButton);
			endCallButton.setOnClickListener(this);
			
			
	    	TextView tv1 = (TextView) findViewById(R.id.contact_number);
	    	TextView tv2 = (TextView) findViewById(R.id.contact_numbersub);
	    	
	    	
	    	tv1.setText(callProfile.getCallerName());
	    	tv2.setText(callProfile.getCallerSubtitle());
			

			startplayer = 0;
			callmode = 1;
			

		} else {

			startplayer = 0;

			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        vibe.cancel();
			
			
			callmode = 0;	
						

			if (voicePlayer != null) {
				voicePlayer.stop();
			}

			finish();

		}

	}
	
	/**
	 * Fills contactimage with the built-in Android picture, a contact's photo, or an image file
	 * scaled down to near 300x300. Any other photo type or a failure leaves the layout's image.
	 */
	public void updatePicture() 
	{

		ImageView iv = (ImageView) findViewById(R.id.contactimage); 
		if(callProfile.getPhotoType() == PhotoType.UseDroidPic)
		{
			iv.setImageResource(R.drawable.androidpicbig);
		}

		else if(callProfile.getPhotoType() == PhotoType.UsePhotoContactId)
		{
			long photoid = callProfile.getPhotoContactId();
			// A contact id of 0 counts as none, and a contact without a photo gives a null stream.
			// In both cases the layout image stays.
			if(photoid != 0)
			{
				Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, photoid);
				InputStream is = Contacts.openContactPhotoInputStream(getContentResolver(), uri);
				if (is != null) 
				{
					iv.setImageBitmap(BitmapFactory.decodeStream(is));
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		else if(callProfile.getPhotoType() == PhotoType.UsePhotoUri)
		{
			String imagePath = callProfile.getPhotoUri();
			try 
			{

				BitmapFactory.Options options = new BitmapFactory.Options();

				// The bounds-only decode returns no bitmap but fills outWidth and outHeight, which
				// set the sample size for the real decode.
				options.inJustDecodeBounds = true;
				Bitmap bMap = BitmapFactory.decodeFile(imagePath, options);
				
				options.inSampleSize = calculateInSampleSize(options, 300, 300);
				options.inJustDecodeBounds = false;

				bMap = BitmapFactory.decodeFile(imagePath, options);
				
				iv.setImageBitmap(bMap);

			} 
			catch (Exception e) 
			{
				Log.e("Error reading file", e.toString());
			}
		}

			
	}

	/**
	 * Picks a downsampling factor from the image's shorter side. A landscape 1200x800 image
	 * against 300x300 uses the height: 800/300 = 2.67, which rounds to 3. If neither side exceeds
	 * the request, or a failed bounds decode left the sizes at -1, the result is 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
	        int reqWidth, int reqHeight) 
	  {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) 
	    {
	    	
	    	// Rounding can reach 0: 1000x100 gives 100/300 = 0.33, which rounds to 0.
	    	// BitmapFactory treats any value of 1 or less as 1.
	    	if(width > height)
	    	{
	    		// Calculate ratios of height and width to requested height and width
		    	inSampleSize = Math.round((float)height / (float)reqHeight);
	    	}
	    	else
	    	{
		    	// Calculate ratios of height and width to requested height and width
		    	inSampleSize = Math.round((float)width / (float)reqWidth);
	    	}
	    }

	    return inSampleSize;
	}
}
