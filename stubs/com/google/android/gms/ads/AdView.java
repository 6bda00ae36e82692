/*
 * Stand-in for the Google Mobile Ads SDK's banner view, an ad service that is not rebuilt here.
 * loadAd shows a plain placeholder banner with the word "Ad" instead of a served ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here; the SDK's AdView is a ViewGroup.
 */
public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(33, 150, 243));
		setTextColor(Color.WHITE);
		setText("Ad");
	}
}
