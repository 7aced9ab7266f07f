/*
 * Shows the start screen, choosing a smaller layout with a banner ad when the application reports
 * the free version. It wires four buttons to the now-call flow and to the settings, scheduling and
 * schedule-list screens. Tapping the now-call button runs setupAlert, which either shows a
 * confirmation dialog or, when the stored skip flag reads "checked", goes straight to
 * startCallNow. startCallNow stores the now-call profile with its computed time through
 * FACApplication, writes status values to the "prefs" preferences file and sets an RTC_WAKEUP
 * alarm that later starts FakeACallFree2 with the profile id.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.Calendar;

import net.ixtarix.library.fakeacall.FakeACallFree2;
import net.ixtarix.library.fakeacall.R;

public class NewStartActivity extends Activity {
	
	/**
	 * Name of the preferences file that holds only the skipMessage flag; the scheduling state goes
	 * to a separate file named "prefs".
	 */
	public static final String PREFS_NAME = "MyPrefsFile1";
	/**
	 * Checkbox of the dialog most recently built by setupAlert; the Ok and Cancel listeners read
	 * it when pressed, and it is reassigned on every call.
	 */
	public CheckBox dontShowAgain;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//if free limit to small layout for starting screen
		if(((FACApplication) getApplication()).isFreeVersion())
		{
			setContentView(R.layout.start_screen_free);
			// The ad view is looked up only inside this branch, because only the free layout is
			// used for the banner ad.
			AdView adview = (AdView)findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adview.loadAd(adRequest);
		}
		else
		{
			setContentView(R.layout.start_screen);	
		}
		
	    ImageButton fakeNowButton = (ImageButton) findViewById(R.id.fake_now_button);
	    ImageButton fakeNowSettingsButton = (ImageButton) findViewById(R.id.fake_now_settings_button);
	    ImageButton scheduleCallButton = (ImageButton) findViewById(R.id.schedule_call_button);
	    ImageButton viewScheduleButton = (ImageButton) findViewById(R.id.view_schedule_button);
	    
	    fakeNowButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				setupAlert();
			}
		});
	    
	    // Captured so the anonymous listeners below can use the activity as their Context.
	    final NewStartActivity activity = this;
	    fakeNowSettingsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, NowSettingsActivity.class);
				activity.startActivity(intent);
			}
		});
	    
	    scheduleCallButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// The schedule screen is given the id of the shared scheduled-call profile,
				// fetched from FACApplication each time the button is pressed.
				CallProfile callProfile = ((FACApplication)activity.getApplication()).getSchedCallProfile();	
				Intent intent = new Intent(activity, ScheduleSettingsActivity.class);
				intent.putExtra("id", callProfile.getCallProfileId());
				activity.startActivity(intent);				
			}
		});
	    
	    viewScheduleButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ScheduleListActivity.class);
				activity.startActivity(intent);		
			}
		});
	}
	
	//Setup the check before starting the call (wrapper)
	public void setupAlert() {
		
		// Only the profile's delay is used here, for the message text; startCallNow fetches the
		// profile again itself.
		CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();	
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
	
		LayoutInflater adbInflater = LayoutInflater.from(this);
		
	    View confirmationDialogView = adbInflater.inflate(R.layout.dialoge_checkmark, null);

	    //checkbox for skipping message
	    dontShowAgain = (CheckBox) confirmationDialogView.findViewById(R.id.skip);

	    
		adb.setView(confirmationDialogView);

		//Confirmation for call message
		adb.setTitle("Fake Call Confirmation");
		
		String timeMessage = "";
		
		// Must stay in step with the switch in startCallNow, which maps the same delay values to
		// milliseconds and toast wording; a delay matching none of these cases leaves timeMessage
		// empty, so the message reads "in . ".
		switch(callProfile.getNowDelay())
		{
		        case OneSecond: 
		        	timeMessage = "one second";
			        break;
			        
		        case ThirtySeconds: 
		        	timeMessage = "thirty seconds";
			        break;
			        
		        case OneMinute: 
		        	timeMessage = "one minute";
			        break;
			        
		        case TwoMinutes: 
		        	timeMessage = "two minutes";
			        break;
			        
		        case FiveMinutes:
		        	timeMessage = "five minutes";
			        break;
			        
		        case TenMinutes:
		        	timeMessage = "ten minutes";
		        	break;
		        	
		}
		
		adb.setMessage("You will recieve a fake call in " + timeMessage + ". "
				+ "You can edit or delete this scheduled call through the Fake Call Schedule screen.");
		
		//click ok start call now
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
		      // Ok stores the checkbox state before starting the call, so ticking the box once
		      // makes later taps skip the dialog.
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	String checkBoxResult = "NOT checked";
		  		if (dontShowAgain.isChecked()) checkBoxResult = "checked";
		  			
				// Write down next time show preference
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("skipMessage",checkBoxResult);
				// Commit the edits!
				editor.commit();
		  		  			
		        startCallNow();
		      }
		});
	
		//click cancel, do not start call
		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
		      // Cancel also stores the checkbox state, so ticking the box and cancelling still
		      // means the next tap starts a call with no dialog.
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	String checkBoxResult = "NOT checked";
		  		if (dontShowAgain.isChecked()) checkBoxResult = "checked";
		  		
				// Write down next time show preference
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("skipMessage", checkBoxResult);
				// Commit the edits!
				editor.commit();
				
				return;
		      }
		});
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// Defaults to "NOT checked" when the flag has never been written, so the first tap shows
		// the dialog; nothing in this class clears the flag once it reads "checked", because the
		// dialog that could change it is then skipped.
		String skipMessage = settings.getString("skipMessage", "NOT checked");
		
		//Only show the dialog if the skip checkbox was not checked
	    if (!skipMessage.equalsIgnoreCase("checked"))
	    {
	    	adb.show();
	    }
	    //start the call directly
	    else
	    {
			startCallNow();
	    }
	}
	
	//schedule the "now" call with the configured delay
	public void startCallNow()
	{		
		// These edits are collected here but are only written by the commit near the end, together
		// with the scheduling values.
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("callmode", 0);
		editor.putInt("thread", 0);
			
		CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();	

		// intent to fire
		Intent intent = new Intent(this, FakeACallFree2.class);
		// The intent is fired by AlarmManager through a PendingIntent rather than from this
		// activity, which is why it asks for a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Calendar calendar = Calendar.getInstance();
		// Stays 0 when the delay matches none of the cases, so the alarm is set for the current
		// moment. Example: TwoMinutes gives 2 * 60 * 1000 = 120000 ms.
		long offset = 0;
		String toastMessage = "Fake call scheduled in ";

		// pick the delay
		switch (callProfile.getNowDelay()) {
		case OneSecond:
			offset = 1 * 1000;
			toastMessage += "one second";
			break;
		case ThirtySeconds:
			offset = 30 * 1000;
			toastMessage += "thirty seconds";
			break;
		case OneMinute:
			offset = 60 * 1000;
			toastMessage += "one minute";
			break;
		case TwoMinutes:
			offset = 2 * 60 * 1000;
			toastMessage += "two minutes";
			break;
		case FiveMinutes:
			offset = 5 * 60 * 1000;
			toastMessage += "five minutes";
			break;
		case TenMinutes:
			offset = 10 * 60 * 1000;
			toastMessage += "ten minutes";
			break;
		}

		// get time from system
		calendar.setTimeInMillis(System.currentTimeMillis() + offset);

		// show a toast for this
		Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
		toast.show();

		TextView text = (TextView) this.findViewById(R.id.sched);
		
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		df.setCalendar(calendar);

		// Builds a label of "FAC @ " followed by the time in the locale's medium time style, with
		// no date part.
		StringBuffer scheduleInfo = new StringBuffer();
		scheduleInfo.append("FAC @ ");
		scheduleInfo.append(df.format(calendar.getTime()));
		
		callProfile.setScheduledDate(scheduleInfo.toString());
		callProfile.setScheduledMs(calendar.getTimeInMillis());
		// The id placed in the alarm intent is read from the profile that addCallProfile returns,
		// so the extra is set only after this call.
		callProfile = ((FACApplication)getApplication()).addCallProfile(callProfile);
		
		editor.putLong("paused", System.currentTimeMillis());
		editor.putInt("first", 1);
		editor.putInt("scheduled", 1);
		// Read by FACWidgetProvider to show when the call comes.
		editor.putString("scheduledTimeString", scheduleInfo.toString());
		editor.commit();		

		// start alarm
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("id", callProfile.getCallProfileId());			
		// Using the profile id as the request code keeps each profile's PendingIntent distinct
		// from those of other profiles.
		PendingIntent sender = PendingIntent.getActivity(this,  callProfile.getCallProfileId(), intent, 0);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when that time arrives.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

}
