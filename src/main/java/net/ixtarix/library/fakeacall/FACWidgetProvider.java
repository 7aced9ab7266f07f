/*
 * Drives a home-screen widget. Each widget gets two clickable areas: a button that opens the fake
 * call screen and a launcher area that opens the start screen. Its caption shows the scheduled
 * time or a prompt, depending on the shared "prefs" store. A custom FAC_FAST broadcast resets some
 * of those preferences and then opens the fake call screen directly.
 */
package net.ixtarix.library.fakeacall;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import net.ixtarix.library.fakeacall.newui.NewStartActivity;

public class FACWidgetProvider extends AppWidgetProvider {
    public static final String DEBUG_TAG = "TutWidgetProvider" ;
    public static String FAC_FAST = "FAC_FAST";

    @Override
    public void onReceive(Context context, Intent intent) {
      // The base class routes standard widget broadcasts, such as updates, to onUpdate; only the
      // FAC_FAST check below is custom.
      super.onReceive(context, intent);
      if (intent.getAction().equals(FAC_FAST)) {
        // Stores callmode 0, thread 0, first 1, and the current time under paused in the same
        // private "prefs" file that onUpdate reads.
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("callmode", 0);
        editor.putInt("thread", 0);
        editor.putLong("paused", System.currentTimeMillis());
        editor.putInt("first", 1);
        Log.v("intentstuff","intentstuff",null);
        
        // commit writes synchronously, so the values are saved before the activity below starts.
        editor.commit();
        
        Intent fastIntent = new Intent(context, FakeACallFree2.class);
        // Starting an activity from a receiver's context requires a new task.
        fastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(fastIntent);
      }
    }

    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
    int[] appWidgetIds) {
        //Called when it is time to update the widget, as guided by the
        //android:updatePeriodMillis attribute inside appwidget-provider.

    final int N = appWidgetIds.length;
    //Loop as there could be multiple instances of this widget. Do it for each.
    for (int i=0; i<N; i++) {

        int appWidgetId = appWidgetIds[i];

        //Create an intent to open the fake call screen
        Intent intent = new Intent(context, FakeACallFree2.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Wraps the intent so that the widget host can start the fake call screen later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        //Create a RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.fakeacall_appwidget_layout);
        //Associate OnClickPendingIntent with the button so that when that part gets clicked, the intent will get triggered.
        remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        
        Intent intentLaunch = new Intent(context, NewStartActivity.class);
		intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntentLaunch = PendingIntent.getActivity(context, 0, intentLaunch, 0);
        // Ties the start screen to the widlaunch view of the same layout.
        remoteViews.setOnClickPendingIntent(R.id.widlaunch, pendingIntentLaunch);

        
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        
        // Only a stored value of 1 counts as scheduled; an absent key defaults to 0, and a missing
        // time string shows as empty text.
        if (settings.getInt("scheduled", 0) == 1){
        	remoteViews.setTextViewText(R.id.widgettext, settings.getString("scheduledTimeString", "")); 
        	remoteViews.setViewVisibility(R.id.schedview, View.VISIBLE);
        
        } else{
        remoteViews.setTextViewText(R.id.widgettext, "Schedule FAC"); 
        // INVISIBLE hides the schedule view but keeps its space in the widget layout.
        remoteViews.setViewVisibility(R.id.schedview, View.INVISIBLE);
        }
        
        // Tell the widget manager
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        
    }
}


	public static void updateWidgetContent(Context context,
			AppWidgetManager appWidgetManager) {
	}

	
}
