/*
 * Stand-in for the ad service's banner view: the real library is not served here. It lets the free
 * start screen inflate and "load" its banner; no ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		// No ad service here: the banner stays empty.
	}
}
