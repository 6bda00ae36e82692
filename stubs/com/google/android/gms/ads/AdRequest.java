/*
 * Stand-in for the Google Mobile Ads SDK's ad request, an ad service that is not rebuilt here.
 * It carries nothing: AdView's stand-in shows the same placeholder for every request.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
