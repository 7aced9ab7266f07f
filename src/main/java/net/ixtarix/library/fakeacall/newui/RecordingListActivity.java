/*
 * Inflates the recording list layout and wires its done button to finish the activity, returning
 * to whichever screen started it.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import net.ixtarix.library.fakeacall.R;

/**
 * Screen for the list of recordings.
 *
 */
public class RecordingListActivity extends Activity {

	/**
	 * @param savedInstanceState	the activity's previously saved state, or null
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_list);
        
        ListView callList = (ListView)findViewById(R.id.recording_list);
        ImageButton doneButton = (ImageButton)findViewById(R.id.done_button);

        // Final local so the anonymous click listener can call finish on this activity.
        final Activity activity = this;
        doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
    }
}
