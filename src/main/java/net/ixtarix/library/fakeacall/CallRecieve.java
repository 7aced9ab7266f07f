/*
 * Declares a broadcast receiver whose onReceive ignores every intent, so deliveries have no
 * effect.
 */
package net.ixtarix.library.fakeacall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallRecieve extends BroadcastReceiver{

	@Override
	public void onReceive(Context arg0, Intent arg1) {

	}

}
