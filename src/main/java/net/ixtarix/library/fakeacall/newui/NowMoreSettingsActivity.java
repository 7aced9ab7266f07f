/*
 * Lets the user change three settings of the now-call profile: the caller picture, the voice and
 * the incoming-call screen style. Each change fetches the profile from FACApplication, modifies
 * it, stores it with updateCallProfile and redraws the matching view through updatePicture,
 * updateVoiceTitle or updateCallScreen. The picture and voice choices go through other activities,
 * which onActivityResult tells apart by request codes 3 and 2. The screen style is held in
 * curVersion, which the style button cycles and the save button writes back.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import net.ixtarix.library.fakeacall.R;

public class NowMoreSettingsActivity extends Activity{

	/**
	 * Shared by the style button, the save button and updateCallScreen; it must be set from the
	 * profile before updateCallScreen first runs, since a switch on a null enum throws
	 * NullPointerException.
	 */
	CallProfile.Version curVersion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.more_settings);
	    
	    final ImageView callerIconView = (ImageView) findViewById(R.id.caller_icon); 
	    ImageButton changeIconButton = (ImageButton) findViewById(R.id.change_icon_button); 
	    TextView voiceTitleView = (TextView) findViewById(R.id.voice_title);
	    ImageButton changeVoiceButton = (ImageButton) findViewById(R.id.change_voice_button); 
	    final ImageView callScreenImageView = (ImageView) findViewById(R.id.call_screen_image);
	    ImageButton changeCallScreenImage = (ImageButton) findViewById(R.id.change_screen_button); 

	    ImageButton saveButton = (ImageButton) findViewById(R.id.save_button);

	    CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();

	    // Captured as a final local so the voice listener can pass it; it is the id at creation
	    // time and is not reread on each click.
	    final int callProfileId = callProfile.getCallProfileId();
	    
	    changeVoiceButton.setOnClickListener(new View.OnClickListener() {			
	    	@Override
			public void onClick(View v) {
	    		Intent intent = getMoreSettingsIntent();
	    		intent.putExtra("id", callProfileId);
	    		// Request code 2 marks the voice chooser in onActivityResult.
	    		startActivityForResult( intent, 2 );
			}
		});

	    curVersion = callProfile.getVersion();
	    changeCallScreenImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cycles Four, OnePointSix, Sense, Two and back to Four; any other version stays
				// as it is. The new style is stored at once, not only on save.
				if( curVersion == CallProfile.Version.Four)
					curVersion = CallProfile.Version.OnePointSix;
				else if(curVersion == CallProfile.Version.OnePointSix)
					curVersion = CallProfile.Version.Sense;
				else if(curVersion == CallProfile.Version.Sense)
					curVersion = CallProfile.Version.Two;
				else if(curVersion == CallProfile.Version.Two)
					curVersion = CallProfile.Version.Four;

				CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();
				callProfile.setVersion(curVersion);
				((FACApplication)getApplication()).updateCallProfile(callProfile);
				updateCallScreen();
			}
		});

	    final Activity activity = this;
	    //click save
	    saveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// finish the activity
				activity.finish();	
				
				// Stores curVersion once more; the style button has already stored each change as
				// it was made.
				CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();
				callProfile.setVersion(curVersion);
				((FACApplication)getApplication()).updateCallProfile(callProfile);
			}
		});
	    
	    changeIconButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
    		  
    		  Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    		  // Request code 3 marks the picture chooser in onActivityResult.
    		  startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);
				
			}
		});
	    
	    // Fills all three views from the stored profile; curVersion was set above, which
	    // updateCallScreen needs.
	    updateCallScreen();
	    updatePicture();
	    updateVoiceTitle();
	}

	//when returning from picture selection (for the photo icon) or voice selection
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//from picture selection; a cancelled chooser keeps the current picture
		if (requestCode == 3 && resultCode == RESULT_OK) {	
			CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();
			
			// A successful result that carries no data resets the caller to the built-in Android
			// picture.
			if(data != null)
			{
			  Uri selectedImageUri = data.getData();
			  // The content Uri is turned into a file path because updatePicture decodes it with
			  // decodeFile. A picture with no file path keeps the current one.
			  String selectedImagePath = getPath(selectedImageUri);
			  
			  if (selectedImagePath != null)
			  {
			  callProfile.setPhotoType(CallProfile.PhotoType.UsePhotoUri);
			  callProfile.setPhotoUri(selectedImagePath);
			  }
			}
			else
			{
				  callProfile.setPhotoType(CallProfile.PhotoType.UseDroidPic);
			}
			
			((FACApplication)getApplication()).updateCallProfile(callProfile);
			
			updatePicture();
	    }
		
		//from voice selection
		if (requestCode == 2) {	
			updateVoiceTitle();
	    }
	}
	
	//get the picture path
	public String getPath(Uri uri) {
	    // Asks MediaStore for the DATA column of the picked image and returns it from the first
	    // row, or null when the provider has no such row or column.
	    String[] projection = { MediaStore.Images.Media.DATA };
	   	// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
	   	Cursor cursor = managedQuery(uri, projection, null, null, null);
	   	if (cursor == null)
	   		return null;
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}
	
	//look at the version and set the correct image
	public void updateCallScreen()
	{
		// A version outside these four cases leaves the current background image unchanged.
		switch(curVersion)
		{
			case Sense:

				ImageView imageView = (ImageView) findViewById(R.id.call_screen_image); 
				imageView.setBackgroundResource(R.drawable.incomingsense);

				break;

			case OnePointSix:

				ImageView imageView1 = (ImageView) findViewById(R.id.call_screen_image); 
				imageView1.setBackgroundResource(R.drawable.incomming);

				break;

			case Two:

				ImageView imageView3 = (ImageView) findViewById(R.id.call_screen_image); 
				imageView3.setBackgroundResource(R.drawable.incoming21);

				break;

			case Four:
				ImageView imageView4 = (ImageView) findViewById(R.id.call_screen_image); 
				imageView4.setBackgroundResource(R.drawable.screen40icon);

				break;
		}
	}
	
	//set the photo icon
	public void updatePicture()
	{
		ImageView callerIcon = (ImageView) findViewById(R.id.caller_icon); 

		CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();

		switch(callProfile.getPhotoType())
		{
			case UseDroidPic:
				
				callerIcon.setImageResource(R.drawable.androidpicbig);
				break;
				
			case UsePhotoContactId:
				
				long photoid = callProfile.getPhotoContactId();
				
				// A contact id of 0, or a contact with no photo stream, leaves the icon as it was;
				// a failure to close the stream is ignored.
				if(photoid != 0)
				{	
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoid);
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
					
					if (input != null)
					{
						callerIcon.setImageBitmap(BitmapFactory.decodeStream(input));
						try
						{
							input.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				
				break;
				
			case UsePhotoUri:
				
				 String imagePath = callProfile.getPhotoUri();
				 
				 // A missing path becomes the empty string, which decodeFile cannot read, so it
				 // returns null and setImageBitmap(null) clears the icon.
				 if (imagePath == null)
					 imagePath = "";
				 
				 Log.i("UsePhotoUri", imagePath);

		            try
		            {
		                // read only the image bounds first
		                BitmapFactory.Options options = new BitmapFactory.Options();
		                // The first pass fills options.outWidth and outHeight without allocating
		                // pixels, so the sample size can be chosen before the full image is
		                // loaded.
		                options.inJustDecodeBounds = true;
		                BitmapFactory.decodeFile(imagePath, options);

		                // Aims for about 300 by 300; calculateInSampleSize picks the factor from
		                // the bounds just read.
		                options.inSampleSize = calculateInSampleSize(options,300,300);

		                // Decode bitmap with inSampleSize set
		                options.inJustDecodeBounds = false;
		                Bitmap bMap = BitmapFactory.decodeFile(imagePath, options);
		                callerIcon.setImageBitmap(bMap);
					 
		            }
		            catch (Exception e)
		            {
		                 Log.e("Error reading file", e.toString());
		            }

				break;
		} 
	}
	
	   /**
	    * Returns the factor by which BitmapFactory shrinks each side, dividing the shorter side by
	    * its target and rounding. Example: 1200 wide by 800 high with a 300 by 300 target gives
	    * round(800 / 300) = 3; a 200 by 200 image stays at 1. A 400 by 100 image gives round(100 /
	    * 300) = 0, which BitmapFactory treats as 1.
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
	
	//set the voice title based on the chosen sound
	public void updateVoiceTitle()
	{
		TextView voiceTitle = (TextView) findViewById(R.id.voice_title);
		
		CallProfile callProfile = ((FACApplication)getApplication()).getNowCallProfile();
		
		// A voice matching none of the cases leaves the title empty.
		String title = "";
		
		switch( callProfile.getVoice() )
		{
			case None:

				title = "None";
				break;
				
			case Boss:

				title = "Boss Call";
				break;
				
			case Female:

				title = "Female Call";
				break;
				
			case Male:

				title = "Male Call";
				break;
				
			case Bail:

				title = "Bail Call";
				break;

			case UserFile1:

				title = "Custom Call 1";
				break;
				
			case UserFile2:

				title = "Custom Call 2";
				break;
				
			case UserFile3:

				title = "Custom Call 3";
				break;
				
			case UserFile4:
				
				title = "Custom Call 4";
				break;
		}
		
		voiceTitle.setText(title);    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the picture whenever the activity comes back to the front, which also happens
		// right after onCreate.
		updatePicture();
	}

	
	/**
	 * Builds the intent for the voice chooser; the voice button adds the profile id as "id" before
	 * starting it.
	 */
	public Intent getMoreSettingsIntent() { return new Intent(this, VoiceSelect.class); }
}
