/*
 * Stand-in for the ad service's ad request: the real library is not served here. It only carries
 * the request from its builder to AdView.loadAd.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
