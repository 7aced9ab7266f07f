/*
 * Shows scheduled call profiles in a list and keeps it in step with a content provider. The
 * adapter is also its own loader callback, so a CursorLoader on the given URI passes each new
 * cursor straight into it. Each row is turned into a CallProfile. Tapping the row opens that
 * profile's settings screen with its id. Tapping the row's button cancels the pending alarm and
 * then deletes the profile.
 */
package net.ixtarix.library.fakeacall.newui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.ixtarix.library.fakeacall.FakeACallFree2;
import net.ixtarix.library.fakeacall.R;

/** A {@link CursorAdapter} listing scheduled call profiles. */
public class ScheduledCursorAdapter extends CursorAdapter implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private final LayoutInflater mInflater;
    private Activity activity;
    /**
     * The loader queries this URI whole, with no projection, selection or sort order.
     */
    private Uri contentUri;

    public ScheduledCursorAdapter(Activity context, Cursor c, Uri contentUri) {
        super(context, c);
        activity = context;
        this.contentUri = contentUri;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // bindView also runs for recycled rows, so both listeners are set again on every bind to
        // capture this row's profile rather than the one the view showed before.
        final CallProfile callProfile = CallProfileDAO.callProfileFromCursor(cursor);
        final TextView title = (TextView) view.findViewById(R.id.text1);
        final TextView subTitle = (TextView) view.findViewById(R.id.text2);
        final Activity act = activity;
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, ScheduleSettingsActivity.class);
                i.putExtra("id", callProfile.getCallProfileId());
                act.startActivity(i);
                Log.i("view", "click");
            }
        });
        final Context finalContext = context;

        ImageButton btn = (ImageButton) view.findViewById(R.id.button1);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, FakeACallFree2.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("id", callProfile.getCallProfileId());
                // AlarmManager.cancel matches a PendingIntent by target component and request
                // code, not by extras, so this must use the same class and the profile id as
                // request code that scheduled the call, or the alarm stays set.
                PendingIntent pendingIntent = PendingIntent.getActivity(act, callProfile.getCallProfileId(), i, 0);
                AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);
                ((FACApplication) act.getApplication()).deleteCallProfile(callProfile);
                Toast t = Toast.makeText(finalContext, "Call scheduled at " + callProfile.getScheduledDate() + " cancelled.", 2);
                t.show();

            }
        });
        title.setText(callProfile.getCallerName());

        subTitle.setText(callProfile.getScheduledDate());

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself; the parent is passed
        // only so the row's layout parameters are resolved against it.
        View v = mInflater.inflate(R.layout.scheduled_list_row, parent, false);
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(activity, contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each finished load replaces the adapter's cursor, so the list redraws from the new rows.
        changeCursor(data);
        notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the loader is about to close its cursor, so the adapter drops it and shows an
        // empty list until the next load.
        changeCursor(null);
        notifyDataSetChanged();
    }
}
