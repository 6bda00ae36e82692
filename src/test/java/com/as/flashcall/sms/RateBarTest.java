/*
 * Checks the rating dialog that MainActivity shows on back: star views with ids 1 to 5, a positive
 * button, and a thanks dialog that leads to the store page. It also checks that an offline back
 * closes the activity at once. backAndRate presses back, taps the given star unless it is 0, and
 * confirms, idling the main looper so dismissals and follow-up dialogs run.
 */
package com.as.flashcall.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RateBarTest extends AppTestBase {

	private AlertDialog backAndRate(MainActivity activity, int stars) {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (stars > 0) {
			dialog.findViewById(stars).performClick();
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void firstBackRatesAndThreeStarsLeadToStore() {
		MainActivity activity = open();
		AlertDialog rating = backAndRate(activity, 0);
		// Confirming with no star chosen leaves the dialog open and the activity running.
		assertTrue(rating.isShowing());
		assertFalse(activity.isFinishing());
		for (int star = 1; star <= 5; star++) {
			assertEquals(R.drawable.star_no, shadowOf(rating.findViewById(star).getBackground()).getCreatedFromResId());
		}

		// Tapping star 3 fills it while star 4 stays empty; three stars lead to the thanks dialog.
		rating.findViewById(3).performClick();
		assertEquals(R.drawable.star, shadowOf(rating.findViewById(3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.star_no, shadowOf(rating.findViewById(4).getBackground()).getCreatedFromResId());
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rating.isShowing());

		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.thanks), shadowOf(thanks).getTitle().toString());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.as.flashcall.sms",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// The rating is not shown again, so the second back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void twoStarsOnlyClose() {
		MainActivity activity = open();
		AlertDialog rating = backAndRate(activity, 2);
		assertFalse(rating.isShowing());
		// No new dialog and no started activity: two stars only close the rating.
		assertSame(rating, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void offlineBackClosesWithoutCounting() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, back finishes at once and open.count is never written.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = open();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(0, prefs.getInt("open.count", 0));
	}
}
