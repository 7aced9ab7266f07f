/*
 * Lets the user edit the application's "now" call profile: the call delay, the caller name, the
 * ringtone and, through a picked contact, the caller photo. Each change fetches the profile from
 * FACApplication.getNowCallProfile, alters it, writes it back with updateCallProfile, and then
 * calls setupScreen to redraw. Pickers are started with request codes 0 (contacts), 1 (ringtone)
 * and 99 (more settings), and their results arrive in onActivityResult. The callerSetFromChooser
 * flag tells the next setupScreen, run from onResume, to keep the name just placed in the field. A
 * TextWatcher saves caller-name edits on every change, and the save button does the same before
 * closing.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.ixtarix.library.fakeacall.R;

/**
 * This class is for handling the screen before someone receives a <em>now</em> call.
 * 
 *
 */
public class NowSettingsActivity extends Activity {

	/**
	 * True if the user has chosen from the contacts picker
	 */
	boolean callerSetFromChooser;
	
	/**
	 * Set up the screen, essentially pulling an updated call profile from the application and displaying it.
	 */
	public void setupScreen() {
		// Reads the profile fresh on each call, so the screen shows edits made by other screens as
		// well as by this one.
		CallProfile prof = ((FACApplication)this.getApplication()).getNowCallProfile();
		
		ImageButton delay1 = (ImageButton)findViewById(R.id.button1);
		ImageButton delay2 = (ImageButton)findViewById(R.id.button2);
		ImageButton delay3 = (ImageButton)findViewById(R.id.button3);
		ImageButton delay4 = (ImageButton)findViewById(R.id.button4);
		ImageButton delay5 = (ImageButton)findViewById(R.id.button5);
		ImageButton delay6 = (ImageButton)findViewById(R.id.button6);
	
		// All six delay buttons are reset to blue first, so only the current delay ends up orange
		// after the switch; without the reset a previously chosen button would stay highlighted.
		delay1.setImageResource(R.drawable.blue_button_sel);
		delay2.setImageResource(R.drawable.blue_button_sel);
		delay3.setImageResource(R.drawable.blue_button_sel);
		delay4.setImageResource(R.drawable.blue_button_sel);
		delay5.setImageResource(R.drawable.blue_button_sel);
		delay6.setImageResource(R.drawable.blue_button_sel);
		
		// Maps the stored delay to its button: for example TwoMinutes turns button4 orange and
		// TenMinutes turns button6 orange.
		switch (prof.getNowDelay()) {
			case OneSecond:
				delay1.setImageResource(R.drawable.orange_button_sel);
				break;
			case ThirtySeconds:
				delay2.setImageResource(R.drawable.orange_button_sel);
				break;
			case OneMinute:
				delay3.setImageResource(R.drawable.orange_button_sel);
				break;
			case TwoMinutes:
				delay4.setImageResource(R.drawable.orange_button_sel);
				break;
			case FiveMinutes:
				delay5.setImageResource(R.drawable.orange_button_sel);
				break;
			case TenMinutes:
				delay6.setImageResource(R.drawable.orange_button_sel);
				break;
		}
		
		// After a contact pick or a return from the more-settings screen, onActivityResult has
		// already set this flag. Android calls onActivityResult before onResume, so skipping here
		// keeps the name in the field from being overwritten by the profile's.
		if (!callerSetFromChooser) {
			EditText callerNameText = (EditText)findViewById(R.id.caller_name_text);
			callerNameText.setText(prof.getCallerName());
		}
		// The flag is one-shot: clearing it means the next resume reloads the name from the
		// profile again.
		callerSetFromChooser = false;
		// Stays as the label whenever no Ringtone can be obtained for the stored URI.
		String ringtoneName = "Default Ringtone";
		Uri currentRingtone = Uri.parse(prof.getRingtone());
		if(currentRingtone != null) {
		     Ringtone ringtone = RingtoneManager.getRingtone(this, currentRingtone);
		     if(ringtone != null) {
		         ringtoneName = ringtone.getTitle(this);
		     }
		}
		
		TextView ringToneTextView = (TextView)findViewById(R.id.RingToneTextView);
		ringToneTextView.setText(ringtoneName);
	}
	
	/**
	 * @param requestCode used to determine where the result came from
	 * @param resultCode used to determine what type of result it is
	 * @param data the result data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i("ACTIVITY RESULT: requestCode", String.valueOf(requestCode));
		Log.i("ACTIVITY RESULT: resultCode", String.valueOf(resultCode));

		CallProfile prof = ((FACApplication)this.getApplication()).getNowCallProfile();
		// Request code 1 is the ringtone picker started from ringToneButton; a result other than
		// RESULT_OK leaves the profile untouched.
		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {
			    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			    // A null picked URI is what the picker returns for the silent entry it was asked
			    // to show; it is stored as an empty string.
			    if (uri == null) {
			    	prof.setRingtone("");
			    } else {
			    	prof.setRingtone(uri.toString());
			    }
			    ((FACApplication)this.getApplication()).updateCallProfile(prof);
			    // Redraws at once to show the new ringtone title; onResume redraws again
			    // afterwards.
			    setupScreen();
			}
		} else {
		
			if (requestCode == 0) { // request code for adding a caller
				// look up the caller's name
				
				if (resultCode == RESULT_OK) {
		        	Cursor cursor = null;
					String phoneNumber = "";
			        List<String> allNumbers = new ArrayList<String>();
			 
			        // Collects every phone number stored for the picked contact, taking the
			        // contact id from the last path segment of the returned contact URI. An
			        // exception ends the reading early, and the cursor is still closed in finally.
			        try {
			            Uri result = data.getData();
			            String id = result.getLastPathSegment();
			            cursor =  getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[]{id}, null);
			            int phoneIdx = cursor.getColumnIndex(Phone.DATA);
			            if (cursor.moveToFirst()) {
			                while (cursor.isAfterLast() == false) {
			                    phoneNumber = cursor.getString(phoneIdx);
			                    allNumbers.add(phoneNumber);
			                    cursor.moveToNext();
			                } 
			            }
			        } catch (Exception e) {
			        } finally {
			            if (cursor != null) {
			                cursor.close();
			            }
			             
			            CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
			            if (allNumbers.size() > 1) { // only if more than 1 phone number
			                items[0].toString();
			            }
			            else { // only 1 number
			                phoneNumber.toString();
			            }
			        }
			        
					// Fallback label used if the contact query fails or returns no row; it is
					// still written into the name field below.
					String name = "Unknown Caller";
					try {
					    // getData() method will have the Content Uri of the selected contact
					    Uri uri = data.getData();
					    //Query the content uri
					    Cursor myCursor = managedQuery(uri, null, null,null, null);
					    // Only the first row of the picked contact is read, and the cursor from
					    // managedQuery is left for the activity to manage rather than closed here.
					    if (myCursor.moveToFirst()) {
					        // column index of the contact name
					        int columnIndex = myCursor.getColumnIndexOrThrow(android.provider.ContactsContract.Contacts.DISPLAY_NAME);
					        String contact = myCursor.getString(columnIndex);
					        name = contact;
					        // column index of the contact id
					        int idColInd = myCursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID);
					        // The contact's _ID builds the Contacts URI for the photo lookup, and
					        // the profile keeps it when a photo exists.
					        long id = myCursor.getLong(idColInd);
					        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
					        InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri);
					        // The photo stream is opened only to test whether the contact has a
					        // photo and is closed at once. A null stream means no photo, so the
					        // default picture type is chosen.
					        if (photoStream != null) {
					        	photoStream.close();
					        	prof.setPhotoType(CallProfile.PhotoType.UsePhotoContactId);
					        	prof.setPhotoContactId(id);
					        } else {
					        	prof.setPhotoType(CallProfile.PhotoType.UseDroidPic);
					        }
					    }
					    
						((FACApplication)this.getApplication()).updateCallProfile(prof);

			        } catch (Exception e) {
					} finally {
						// Setting the field fires the TextWatcher's afterTextChanged, which stores
						// the picked name in the profile. The flag then stops onResume's
						// setupScreen from replacing it.
						EditText callerNameText = (EditText)findViewById(R.id.caller_name_text);
						callerNameText.setText(name);
						
						callerSetFromChooser = true;
					}
			    }  
			} else if (requestCode == 99) {
				// Returning from the more-settings screen keeps the field's current text on the
				// next setupScreen instead of reloading the profile's caller name.
				callerSetFromChooser = true;
			}
		}
	}
	
	@Override 
	protected void onResume(){
	
		super.onResume();
		// Redraws on every resume, including after each picker or the more-settings screen
		// returns, so the screen always shows the application's current profile.
		setupScreen();
	}	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.now_settings);
        
        ImageButton delay1 = (ImageButton)findViewById(R.id.button1);
		ImageButton delay2 = (ImageButton)findViewById(R.id.button2);
		ImageButton delay3 = (ImageButton)findViewById(R.id.button3);
		ImageButton delay4 = (ImageButton)findViewById(R.id.button4);
		ImageButton delay5 = (ImageButton)findViewById(R.id.button5);
		ImageButton delay6 = (ImageButton)findViewById(R.id.button6);
		
        ImageButton contactListButton = (ImageButton)findViewById(R.id.contact_list_button);
        ImageButton ringToneButton = (ImageButton)findViewById(R.id.ringtone_choose_button);
		ImageButton moreSettingsButton = (ImageButton)findViewById(R.id.more_settings_button);
        ImageButton saveButton = (ImageButton)findViewById(R.id.save_button);
        
        // Final reference so the anonymous listeners below can reach the activity.
        final Activity activity = this;
        EditText callerNameText = (EditText)findViewById(R.id.caller_name_text);
        callerNameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Save every change to the profile so it's there in case
				// they back out without needing to hit save
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				// Each edit is written back at once, so the name survives leaving with Back. This
				// also means a setText call from this class is persisted the same way.
				prof.setCallerName(s.toString());
				((FACApplication)activity.getApplication()).updateCallProfile(prof);
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
			}
			
		});
        
        contactListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Request code 0 routes the picked contact URI to the contact branch of
				// onActivityResult.
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, 0);
			}
		});
        
        ringToneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

					// Asks for phone ringtones only, offers a silent entry (returned as a null
					// URI) and leaves DRM ringtones out. Request code 1 matches the ringtone
					// branch of onActivityResult.
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Pick Ringtone");
					i.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
					startActivityForResult(i, 1);
			}
		});
        
        
        // Each delay button follows the same steps: fetch the profile, set its delay, store it
        // with updateCallProfile, then call setupScreen so the orange highlight moves to that
        // button.
        delay1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.e("asdfsadfdsa", "button1");
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				prof.setNowDelay(CallProfile.NowDelay.OneSecond);
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
				setupScreen();
			}
		});
        delay2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				prof.setNowDelay(CallProfile.NowDelay.ThirtySeconds);
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
				setupScreen();
			}
		});
        delay3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				prof.setNowDelay(CallProfile.NowDelay.OneMinute);
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
				setupScreen();
			}
		});
        delay4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				prof.setNowDelay(CallProfile.NowDelay.TwoMinutes);
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
				setupScreen();
			}
		});
        delay5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				prof.setNowDelay(CallProfile.NowDelay.FiveMinutes);
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
				setupScreen();
			}
		});
        delay6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				prof.setNowDelay(CallProfile.NowDelay.TenMinutes);
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
				setupScreen();
			}
		});
        
        moreSettingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, NowMoreSettingsActivity.class);
				// Request code 99 makes onActivityResult set callerSetFromChooser, so the name
				// field keeps its text through the following resume.
				activity.startActivityForResult(intent, 99);
			}
		});
        
        saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Copies the field into the profile once more before closing; the TextWatcher has
				// normally already saved the same text.
				EditText callerNameText = (EditText)findViewById(R.id.caller_name_text);
				CallProfile prof = ((FACApplication)NowSettingsActivity.this.getApplication()).getNowCallProfile();
				prof.setCallerName(callerNameText.getText().toString());
				((FACApplication)NowSettingsActivity.this.getApplication()).updateCallProfile(prof);
				activity.finish();
			}
		});
    }
}
