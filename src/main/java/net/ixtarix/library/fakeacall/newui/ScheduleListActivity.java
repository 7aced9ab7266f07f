/*
 * Lists scheduled call profiles. A ScheduledCursorAdapter is built for the content provider's
 * scheduled-profiles URI and passed to the support LoaderManager as the callbacks for loader 0, so
 * it both feeds the list view and receives the loaded data. The done button finishes the activity.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import net.ixtarix.library.fakeacall.R;

/**
 * This class will display all scheduled calls existing on the phone.
 * 
 *
 */
public class ScheduleListActivity extends FragmentActivity {
	
	/**
	 * @param savedInstanceState	the activity's previously saved state, or null
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_list);
        
        ListView callList = (ListView)findViewById(R.id.call_list);
        
		// The adapter starts with a null cursor, so the list is empty until the loader started
		// below supplies data.
		ScheduledCursorAdapter profileAdapter = new ScheduledCursorAdapter(this, null, CallProfileContentProvider.CONTENT_URI_ALL_SCHEDULED_PROFIES);
		getSupportLoaderManager().initLoader(0, null, profileAdapter);
		
		callList.setAdapter(profileAdapter);
        ImageButton doneButton = (ImageButton)findViewById(R.id.done_button);

        final Activity activity = this;
        doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
    }
}
