package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import net.ixtarix.library.fakeacall.R;

/**
 * This class runs the Recording a user can do on the phone.
 * 
 *
 */
public class RecordActivity extends Activity {

	/**
	 * @param savedInstanceState	the activity's previously saved state, or null
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_screen);
        
        EditText voiceTitleText = (EditText)findViewById(R.id.voice_title_text);
        ImageButton recordButton = (ImageButton)findViewById(R.id.record_button);
        ImageButton playButton = (ImageButton)findViewById(R.id.play_button);
        ImageButton saveButton = (ImageButton)findViewById(R.id.save_button);

        // Kept in a final local so the anonymous listener can call finish on this activity.
        final Activity activity = this;
        // Save closes the screen and returns to the activity that started it.
        saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
    }
}
