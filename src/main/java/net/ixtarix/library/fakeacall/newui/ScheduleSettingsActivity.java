/*
 * Lets the user edit one call profile, chosen by the "id" extra, and schedule it as a fake
 * incoming call. onCreate sizes the views and wires each control to the in-memory profile. Most
 * controls also store the profile through the application object, but the time picker and the
 * screen-style button do not. onResume and some picker results redraw every view from the profile
 * through setupScreen. onActivityResult reloads the profile from the application before applying a
 * result, so buttons that open another screen save first. Save labels the profile with its time,
 * adds or updates it, and sets an alarm that opens the call screen at that moment.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.ixtarix.library.fakeacall.FakeACallFree2;
import net.ixtarix.library.fakeacall.R;

public class ScheduleSettingsActivity extends Activity  {
	
	/**
	 * Working copy of the profile being edited. onActivityResult replaces it with the stored copy,
	 * and saving a new profile replaces it with the copy that addCallProfile returns.
	 */
	private CallProfile callProfile;
	/**
	 * Request codes for startActivityForResult. onActivityResult compares against them to tell
	 * which picker answered, so each code must stay distinct.
	 */
	private static int kVoiceReqCode = 1;
	private static int kContactsReqCode = 0;
    private static int kPhotoChangeReqCode = 3;
    private static int kRingtoneChangeReqCode = 4;
    /**
     * Set after a contact pick so the next onResume does not overwrite the name field with the
     * profile's name. updateCallerName clears it, so only one redraw is skipped. This works
     * because onActivityResult runs before onResume when returning from a picker.
     */
    boolean callerSetFromChooser = false;
    /**
     * Every return to this screen, from a picker or otherwise, redraws all views from callProfile.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	setupScreen();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.sched_settings);
        
        // With no "id" extra the profile with id 0 is requested.
        int cpid = getIntent().getIntExtra("id", 0);
        Log.i("id of call profile", String.valueOf(cpid));
        callProfile = ((FACApplication) getApplication()).getCallProfile(cpid);
        EditText cname = (EditText) findViewById(R.id.caller_name_text);
        
        ScrollView sview = (ScrollView)findViewById(R.id.settings_scrollview);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams params = sview.getLayoutParams();
        
        // Example on a medium-density screen 480 px high with density 1.0: h becomes 480 - 32 =
        // 448, and the scroll view gets 448 - 50 = 398 px. Densities other than the three listed
        // subtract nothing.
        int h = metrics.heightPixels;
        //get the density region of the phone
        switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			Log.i("display", "low");
			h = h - 24;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Log.i("display", "medium/default");
			h = h - 32;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Log.i("display", "high");
			h = h - 48;
			break;
		default:
			Log.i("display", "Unknown density");
			break;
		}

        
        // Leave 50dp of the screen below the scroll view
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (50*scale);
        params.height = h - dpAsPixels;
        sview.setLayoutParams(params);
        
        
        int w =  metrics.widthPixels;
        // The name field takes 80% of the screen width, for example 384 px on a 480 px wide
        // screen.
        w = (int) (w*.8f);
        
       
        ViewGroup.LayoutParams cparams = cname.getLayoutParams();
        cparams.width = w;
        cname.setLayoutParams(cparams);
        
        
        ImageButton save_button = (ImageButton) findViewById(R.id.save_button);        
        ImageButton change_voice = (ImageButton) findViewById(R.id.change_voice_button);
        ImageButton pickContactButton = (ImageButton) findViewById(R.id.contact_list_button);
        ImageButton changePhotoButton = (ImageButton) findViewById(R.id.change_icon_button);
        ImageButton changeRingtoneButton = (ImageButton) findViewById(R.id.change_ringtone_button);
        ImageButton changeCallScreenButton = (ImageButton) findViewById(R.id.change_screen_button);

        
        TimePicker timeSelect = (TimePicker) findViewById(R.id.time_select);


        final Activity activity = this;
        // Every edit, including text set by code after a contact pick, stores the profile at once.
        // This means the name survives the reload in onActivityResult.
        cname.addTextChangedListener(new TextWatcher() {
       	    public void afterTextChanged(Editable s) {
       	      //here, after we introduced something in the EditText we get the string from it
       	      callProfile.setCallerName(s.toString());
       	      ((FACApplication) activity.getApplication()).updateCallProfile(callProfile);
       	    }
       	 
       	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
       	    }
       	 
       	    public void onTextChanged(CharSequence s, int start, int before, int count) {
       	    }
       	  });
        
        change_voice.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						((FACApplication) activity.getApplication()).updateCallProfile(callProfile);
						Intent intent = new Intent(activity, VoiceSelect.class);
						intent.putExtra("id", callProfile.getCallProfileId());
						startActivityForResult(intent, kVoiceReqCode);

					}

				}
			);
        
       pickContactButton.setOnClickListener(
        		new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						((FACApplication) activity.getApplication()).updateCallProfile(callProfile);
						Intent contactPickerIntent = new Intent(
		                        Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						 // Check if there's an app to handle it
				       if (contactPickerIntent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(contactPickerIntent, kContactsReqCode);
				       }
				       else {
				    	   Toast t = Toast.makeText(activity, "You cannot select contacts on this device", Toast.LENGTH_LONG);
				    	   t.show();
				       }
					}
        			
        		}
        );
        
        changePhotoButton.setOnClickListener(
        		new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						((FACApplication) activity.getApplication()).updateCallProfile(callProfile);
						Intent intent = new Intent(Intent.ACTION_PICK,
				                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				        startActivityForResult(Intent.createChooser(intent, "Select Picture"), kPhotoChangeReqCode);
					}
        			
        		}
        );
        
        changeRingtoneButton.setOnClickListener(
        		new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						 ((FACApplication) activity.getApplication()).updateCallProfile(callProfile);
						 Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
						 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
						 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
						 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Pick Ringtone");
						 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
						 startActivityForResult(intent, kRingtoneChangeReqCode);				
					}
        			
        		}
        	);
        
        changeCallScreenButton.setOnClickListener(
        		new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cycles Four, OnePointSix, Sense, Two and back to Four. Any other version
						// stays as it is. The new version is kept only in memory; it is stored
						// when Save or one of the picker buttons saves the profile.
						CallProfile.Version version = callProfile.getVersion();
						if (version == CallProfile.Version.Four)
							version = CallProfile.Version.OnePointSix;
						else if (version == CallProfile.Version.OnePointSix) {
							version = CallProfile.Version.Sense;
						}
						else if (version == CallProfile.Version.Sense) {
							version = CallProfile.Version.Two;
						}
						else if (version == CallProfile.Version.Two) {
							version = CallProfile.Version.Four;
						}
						callProfile.setVersion(version);
						Log.i("change call on click", version.toString());
						updateCallScreen();
					}
        			
        		}
        	);
        
        
        
        timeSelect.setOnTimeChangedListener(
        		new TimePicker.OnTimeChangedListener() {

					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						// The call is set for today at the chosen hour and minute. Seconds and
						// milliseconds keep their current values, and a time earlier than now
						// moves to the same time tomorrow.
						Calendar scheduledCal = Calendar.getInstance();
						// Example at 14:30: picking 09:15 gives today 09:15, which is earlier than
						// now, so it becomes 09:15 tomorrow. Picking 16:00 stays today. The result
						// is kept in memory only until the profile is saved.
						scheduledCal.setTimeInMillis(scheduledCal.getTimeInMillis());
						long now = scheduledCal.getTimeInMillis();
						scheduledCal.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
						scheduledCal.set(Calendar.MINUTE, view.getCurrentMinute());
						if (scheduledCal.getTimeInMillis() < now)
							scheduledCal.add(Calendar.DATE, 1);
						callProfile.setScheduledMs(scheduledCal.getTimeInMillis());
					}
        			
        		}
        );

        save_button.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// Get caller name
						EditText callerName = (EditText) findViewById(R.id.caller_name_text);
						// The name is read from the field again so the saved profile matches what
						// is shown, even if no text change fired.
						callProfile.setCallerName(callerName.getText().toString());

						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(callProfile.getScheduledMs());
						DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
						df.setCalendar(cal);
						StringBuffer displayText = new StringBuffer();
						displayText.append("FAC @ ");
						displayText.append(df.format(cal.getTime()));
						// Read before the label replaces it: saving the SCHED profile adds a new
						// scheduled row, and any other profile is updated in place.
						boolean newCall = callProfile.getScheduledDate().equals("SCHED");
						callProfile.setScheduledDate(displayText.toString());


						if (newCall) {
							// addCallProfile's return value replaces the working copy, so the id
							// used for the alarm below comes from the stored profile.
							callProfile = ((FACApplication) getApplication()).addCallProfile(callProfile);
						}
						else {
							((FACApplication) getApplication()).updateCallProfile(callProfile);
						}

						// Schedule the fake call screen at the chosen time
						Intent intent = new Intent(activity, FakeACallFree2.class);
						// FLAG_ACTIVITY_NEW_TASK is needed because the alarm starts the activity
						// from outside any existing task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("id", callProfile.getCallProfileId());
						// The profile id is the PendingIntent request code, so each profile has
						// its own pending intent. Cancelling it first replaces any alarm set
						// earlier for the same profile, and leaves other profiles' alarms alone.
						PendingIntent pending = PendingIntent.getActivity(activity, callProfile.getCallProfileId(), intent, 0);


						AlarmManager mgr = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
						mgr.cancel(pending);
						// RTC_WAKEUP fires at wall-clock time scheduledMs and wakes the device if
						// it is asleep.
						mgr.set(AlarmManager.RTC_WAKEUP, callProfile.getScheduledMs(), pending);

						activity.finish();
					}

				}
			);

		
	}



	/**
	 * The caller name is refreshed first, so the chooser flag is cleared before any other view is
	 * drawn.
	 */
	public void setupScreen() {
		updateCallerName();
		updatePicture();
		updateScheduledTime();
		updateVoiceTitle();
		updateRingtone();
		updateCallScreen();
	}
	
	/**
	 * Each of the four known versions maps to a preview drawable. Any other version leaves the
	 * previous background in place.
	 */
	public void updateCallScreen() {
		Log.i("update call screen", callProfile.getVersion().toString());
		ImageView img = (ImageView) findViewById(R.id.call_screen_image);
		switch (callProfile.getVersion()) {
		   case OnePointSix:
			img.setBackgroundResource(R.drawable.incomming);
			break;
		 case Sense:
			img.setBackgroundResource(R.drawable.incomingsense);
			break;
		 case Two:
			img.setBackgroundResource(R.drawable.incoming21);
			break;
		 case Four:
			img.setBackgroundResource(R.drawable.screen40icon);
		
		}
	}
	
	public void updateVoiceTitle() {
		
        TextView voiceTitle = (TextView) findViewById(R.id.voice_title);
        String title = "";
        // A voice not listed here shows an empty title.
        switch(callProfile.getVoice()) {
        case Male: title = "Male Call"; break;
    	case Female: title = "Female Call" ; break;
    	case None: title = "None"; break;
    	case Bail: title = "Bail Call"; break;
    	case Boss: title = "Boss Call"; break;
    	case UserFile1: title = "Custom Call 1"; break;
    	case UserFile2: title = "Custom Call 2"; break;
    	case UserFile3: title = "Custom Call 3"; break;
    	case UserFile4: title = "Custom Call 4"; break;
        }
        voiceTitle.setText(title);
	}
	
	public void updateRingtone() {
		// The label falls back to "Default Ringtone" when RingtoneManager resolves no Ringtone for
		// the stored string.
		String ringtoneName = "Default Ringtone";
		Uri ringtone = Uri.parse(callProfile.getRingtone());
		if (ringtone != null) {
			Ringtone ring = RingtoneManager.getRingtone(this, ringtone);
			if (ring != null)
				ringtoneName = ring.getTitle(this);
		}
		TextView ringtoneTitle = (TextView) findViewById(R.id.ringtone_title);
		ringtoneTitle.setText(ringtoneName);
	}
	
	public void updateScheduledTime() {
		TimePicker timeSelect = (TimePicker) findViewById(R.id.time_select);
		
		
		Calendar scheduledCal = Calendar.getInstance();
		scheduledCal.setTimeInMillis(callProfile.getScheduledMs());
		// Only the hour and minute are shown, and the date part of scheduledMs is dropped. Setting
		// the picker can fire the listener registered in onCreate. That listener then recomputes
		// scheduledMs as the next occurrence of this hour and minute.
		timeSelect.setCurrentHour(scheduledCal.get(Calendar.HOUR_OF_DAY));
		timeSelect.setCurrentMinute(scheduledCal.get(Calendar.MINUTE));
	}

	public void updateCallerName() {
		if (!callerSetFromChooser) {
			EditText cname = (EditText) findViewById(R.id.caller_name_text);
			cname.setText(callProfile.getCallerName());
		}
		callerSetFromChooser = false;
		
	}
	public void updatePicture()    {
		ImageView callerIcon = (ImageView) findViewById(R.id.caller_icon);
        switch (callProfile.getPhotoType()) {
        case UseDroidPic:
        	callerIcon.setImageResource(R.drawable.androidpicbig);
                break;
        case UsePhotoContactId:
        {
        	   long photo_id = callProfile.getPhotoContactId();
               // A contact id of 0, or a contact with no photo stream, leaves the icon showing
               // whatever it had before.
               if (photo_id != 0) {
               	Uri uri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, photo_id );
               	
               	InputStream input = ContactsContract.Contacts.openContactPhotoInputStream( getContentResolver(), uri );
                if ( input != null ) {
                    Bitmap bitmap = BitmapFactory.decodeStream( input );
                    callerIcon.setImageBitmap(bitmap);
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                } 
               }
               break;
        	
        }
        case UsePhotoUri:
        {
        	String imagePath = callProfile.getPhotoUri();
        	try {
        	BitmapFactory.Options options =new BitmapFactory.Options();
            // The first decode reads only the image size, with no bitmap allocated. The sample
            // size is worked out from that size, and then the file is decoded for real at the
            // reduced size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath,options);  
            options.inSampleSize = calculateInSampleSize(options, 300 , 300);
            options.inJustDecodeBounds = false;
            Bitmap bMap = BitmapFactory.decodeFile(imagePath, options);
           callerIcon.setImageBitmap(bMap);
        	} catch (Exception e) {
        		Log.e("Error reading file", e.toString());
        	}
        }
        }
     }
  
        
        
    /**
     * Returns the power-free shrink factor for BitmapFactory from the raw size in options. It
     * returns 1 when the image fits inside reqWidth by reqHeight. Example: a 1200x900 image with
     * 300x300 requested takes the width > height branch, giving round(900 / 300) = 3.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        
        return inSampleSize;
    }  
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Log.i("ACTIVITY RESULT: requestCode", String.valueOf(requestCode));
		 Log.i("ACTIVITY RESULT: resultCode", String.valueOf(resultCode));
		 // The stored copy is reloaded because the picker screens may have changed it. The contact,
		 // photo, ringtone and voice buttons save the profile before launching, so that edits made
		 // here survive this reload.
		 this.callProfile = ((FACApplication) getApplication()).getCallProfile(callProfile.getCallProfileId());
		 if (requestCode == kContactsReqCode) {
			  if (resultCode == RESULT_OK) {
		        	
		        	Cursor cursor = null;
		        	String phone = "";
		        	
					List<String> allNumbers = new ArrayList<String>();
					
	                      try {
	                    	  Uri contactUri = data.getData();
	                    	  
	                    	  String contactId = contactUri.getLastPathSegment(); 
	              			 // Loads every phone number row whose CONTACT_ID equals the last
	              			 // segment of the picked contact URI.
	              			 cursor = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
	              		                ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?", new String[]{contactId}, null); 
	              			 int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); 
	              		 
	            			if (cursor.moveToFirst())
	            			{
	            			     while (!cursor.isAfterLast()) 
	            			     {
	            			    	 phone = cursor.getString(numberIdx);
	            			    	 
	            			    	 allNumbers.add(phone);
	            			    	 cursor.moveToNext();
	            			     }    
	            			}
	                      }
	                      
	                      catch(Exception e) {
	                    	//ignore exception  
	                      }
	                      finally {
	                    	  if (cursor != null)
	                    		  cursor.close();
	                    	  
	                    	  String[] numbers = allNumbers.toArray(new String[allNumbers.size()]);
	                    	  if (allNumbers.size() > 1) {
	                    	        phone = numbers[0].toString();
	                    	  }
	                    	  else
	                    		  phone = phone.toString();
	                      }

                      // Get Name.
                      String name = "Unknown Caller";
                      try {
              		    Uri contactData = data.getData();
              		    // The picked contact's row supplies the display name and the _ID used for
              		    // the photo lookup. managedQuery leaves closing the cursor to the
              		    // activity.
              		    cursor =  managedQuery(contactData, null, null, null, null);
              		    if (cursor.moveToFirst()) { 
              		        int namecolumn = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
              		        name = cursor.getString(namecolumn);
              		        int idColumn = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
              		        long personId = cursor.getLong(idColumn);
              		                  
              		        Uri uri = ContentUris.withAppendedId( 
              		             		        ContactsContract.Contacts.CONTENT_URI, personId );
              		        // Use the contact's photo if it has one
              		        InputStream input = ContactsContract.Contacts
              					                                      .openContactPhotoInputStream( 
              			                                   getContentResolver(), 
              			                                   uri );
              		        // The photo stream is opened only to see whether the contact has a
              		        // photo, and is closed at once. updatePicture opens it again when
              		        // drawing.
              		        if ( input != null ) {
              		            input.close();
              		            callProfile.setPhotoType(CallProfile.PhotoType.UsePhotoContactId);
                		        callProfile.setPhotoContactId(personId);
              		        }
              		        else {
              		            callProfile.setPhotoType(CallProfile.PhotoType.UseDroidPic);
              		        }
              		    }
              		    ((FACApplication) getApplication()).updateCallProfile(callProfile);
              		 }
                      
                      catch (Exception e) {
                    	  //no-op if exception fetching contact
                      }
              		 finally {
              		    
              		  // Runs even when the lookup fails, so the field then shows "Unknown Caller".
              		  // The flag stops the coming onResume from replacing this text with the old
              		  // profile name.
              		  EditText cname = (EditText) findViewById (R.id.caller_name_text);
            		  cname.setText(name);
            		  callerSetFromChooser = true;
              		 }
              		
		        }
		        
				}
			
				else if (requestCode == kPhotoChangeReqCode && resultCode == RESULT_OK) {
					
					// A cancelled chooser keeps the current picture. When no data comes back, the
					// icon reverts to the droid picture.
					if (data != null) {
					Uri selectedImageUri = data.getData();
					// updatePicture decodes from a file path, so the content URI is turned into a
					// path here first. A picture with no file path keeps the current one.
					String selectedImagePath = getPath(selectedImageUri);
					if (selectedImagePath != null) {
					callProfile.setPhotoType(CallProfile.PhotoType.UsePhotoUri);
					callProfile.setPhotoUri(selectedImagePath);
					}
					}
					else {
						// An OK result with no data resets the icon to the droid picture.
						callProfile.setPhotoType(CallProfile.PhotoType.UseDroidPic);
					}
					((FACApplication) getApplication()).updateCallProfile(callProfile);
					updatePicture();
				}
				else if (requestCode == kRingtoneChangeReqCode) {
					 if (resultCode == RESULT_OK) {
						 Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
						 // With the silent choice enabled in the picker, a null URI is stored as
						 // an empty ringtone string.
						 if (uri == null)
							 callProfile.setRingtone("");
						 else
							 callProfile.setRingtone(uri.toString());
						 ((FACApplication) getApplication()).updateCallProfile(callProfile);
						 // Redraws every view, not just the ringtone label, from the reloaded and
						 // updated profile.
						 setupScreen();
					 }
				}
				else if (requestCode == 99 ) {
					// A result for request code 99 only sets the flag, so the next onResume leaves
					// the name field as it is.
					callerSetFromChooser = true;
			     }
		        else if (requestCode == kVoiceReqCode){
		        		
		    			// The voice screen gets the profile id and is expected to store its own
		    			// choice. The reload above then gives this title the stored voice.
		    			updateVoiceTitle();
			    }
		
	}
	public String getPath(Uri uri) {
        // This reads the DATA column of the first row of the image query, or gives null when
        // the provider has no such row or column.
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        int column_index = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst())
            return null;
        return cursor.getString(column_index);
    }
	
		
}
