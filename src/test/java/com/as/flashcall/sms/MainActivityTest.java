/*
 * Checks MainActivity's settings screen through its views and the default preferences. It covers
 * stored values and defaults, switches and sliders saving their settings, the test toggle blinking
 * the torch and freeing the camera, and the time-window, about and sorry dialogs. Most tests open
 * the activity through setup(), click views directly, and read results from preferences, dialogs,
 * toasts and started intents.
 */
package com.as.flashcall.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	private static boolean checked(MainActivity activity, int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void openShowsStoredSettingsAndDefaults() {
		prefs.edit().putBoolean("incoming", false).putBoolean("timelimit", true)
				.putInt("smsblinkcount", 7).putInt("speed", 80).commit();
		// create() alone runs onCreate, which is enough to fill the views and set their animation.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		Animation fade = activity.findViewById(R.id.main_layout_).getAnimation();
		assertTrue(fade instanceof AlphaAnimation);
		assertEquals(1500, fade.getDuration());
		assertFalse(checked(activity, R.id.incoming));
		assertTrue(checked(activity, R.id.incomingSMS));
		assertFalse(checked(activity, R.id.silentSwitch));
		assertFalse(checked(activity, R.id.vibrateSwitch));
		assertTrue(checked(activity, R.id.timeLimitSwitch));
		// 09:00 | 14:00 is shown when no window is stored; with the time-limit switch on, this
		// text is enabled.
		assertEquals("09:00 | 14:00", text(activity, R.id.disableTextView));
		assertTrue(activity.findViewById(R.id.disableTextView).isEnabled());
		assertEquals("7", text(activity, R.id.smsBlinkCountText));
		assertEquals(7, ((SeekBar) activity.findViewById(R.id.smsCountSeekBar)).getProgress());
		// The speed slider is inverted: progress is 250 − speed, so a stored 80 shows as 170.
		assertEquals(200 + 50 - 80, ((SeekBar) activity.findViewById(R.id.blinkSpeedSeekBar)).getProgress());
	}

	@Test
	public void withoutFlashSorryDialogClosesScreen() {
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH, false);
		MainActivity activity = open();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry!", shadowOf(dialog).getTitle().toString());
		assertEquals("App is incompatible with your device!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachSwitchSavesItsSetting() {
		MainActivity activity = open();
		int[] ids = { R.id.incoming, R.id.incomingSMS, R.id.silentSwitch, R.id.vibrateSwitch, R.id.timeLimitSwitch };
		String[] keys = { "incoming", "incomingsms", "silent", "vibrate", "timelimit" };
		// Each click must save the opposite of the shown state under the switch's key. The key's
		// default is the shown state, so a missing write fails.
		for (int i = 0; i < ids.length; i++) {
			boolean before = checked(activity, ids[i]);
			activity.findViewById(ids[i]).performClick();
			assertEquals(keys[i], !before, prefs.getBoolean(keys[i], before));
		}
		// The loop turned the time limit on, which enables the window text; one more click turns
		// it off and disables the text.
		assertTrue(activity.findViewById(R.id.disableTextView).isEnabled());
		activity.findViewById(R.id.timeLimitSwitch).performClick();
		assertFalse(activity.findViewById(R.id.disableTextView).isEnabled());
	}

	@Test
	public void blinkSpeedSliderSavesInvertedDelayOnRelease() {
		MainActivity activity = open();
		SeekBar slider = (SeekBar) activity.findViewById(R.id.blinkSpeedSeekBar);
		slider.setProgress(180);
		// setProgress does not run onStopTrackingTouch, so the test calls it the way the end of a
		// drag would.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

		// Progress 180 gives a speed of 250 − 180 = 70, which is both saved and kept in
		// blinkSpeedValue.
		assertEquals(70, prefs.getInt("speed", 0));
		assertEquals(70, activity.blinkSpeedValue);
	}

	@Test
	public void smsCountTextFollowsDragAndIsSavedOnRelease() {
		MainActivity activity = open();
		SeekBar slider = (SeekBar) activity.findViewById(R.id.smsCountSeekBar);
		slider.setProgress(9);
		assertEquals("9", text(activity, R.id.smsBlinkCountText));
		// Dragging only updates the text; the count is saved when the touch ends.
		assertFalse(prefs.contains("smsblinkcount"));

		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(9, prefs.getInt("smsblinkcount", 0));
	}

	@Test
	public void testToggleBlinksUntilOffAndLeavingFreesCamera() throws Exception {
		prefs.edit().putInt("speed", 30).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.testToggle.performClick();
		// Captured as final for the lambdas, since activity.task gets a new FlashBlink on the next
		// start.
		final MainActivity.FlashBlink first = activity.task;
		// Waiting for torch, then off, then torch again proves the task keeps blinking rather than
		// lighting once.
		waitFor(() -> "torch".equals(first.p.getFlashMode()));
		waitFor(() -> "off".equals(first.p.getFlashMode()));
		waitFor(() -> "torch".equals(first.p.getFlashMode()));

		activity.testToggle.performClick();
		waitFor(() -> shadowOf(first.camera).isReleased());
		assertEquals("off", first.p.getFlashMode());

		activity.testToggle.performClick();
		final MainActivity.FlashBlink second = activity.task;
		waitFor(() -> "torch".equals(second.p.getFlashMode()));
		// Pausing and stopping the activity must uncheck the toggle and release the camera; the
		// torch still being off 200 ms later shows the blink no longer runs.
		controller.pause().stop();
		assertFalse(activity.testToggle.isChecked());
		assertTrue(shadowOf(second.camera).isReleased());
		Thread.sleep(200);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, second.p.getFlashMode());
	}

	private AlertDialog pickWindow(MainActivity activity, int sinceHour, int sinceMin, int toHour, int toMin) {
		activity.findViewById(R.id.disableTextView).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker since = (TimePicker) dialog.findViewById(R.id.timesince);
		TimePicker to = (TimePicker) dialog.findViewById(R.id.timeto);
		since.setCurrentHour(sinceHour);
		since.setCurrentMinute(sinceMin);
		to.setCurrentHour(toHour);
		to.setCurrentMinute(toMin);
		dialog.findViewById(R.id.disabletimeset).performClick();
		return dialog;
	}

	@Test
	public void windowLongerThanFiveMinutesIsSavedAndCloses() {
		MainActivity activity = open();
		// 08:05 to 08:11 is 6 minutes, above the 5-minute floor, so the window is saved and the
		// dialog closes.
		AlertDialog dialog = pickWindow(activity, 8, 5, 8, 11);

		assertEquals("08:05 | 08:11", text(activity, R.id.disableTextView));
		assertEquals(8, prefs.getInt("sincehour", 0));
		assertEquals(5, prefs.getInt("sincemin", 0));
		assertEquals(8, prefs.getInt("tohour", 0));
		assertEquals(11, prefs.getInt("tomin", 0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void windowOfFiveMinutesOrLessIsRefused() {
		MainActivity activity = open();
		// 22:00 to 22:05 is exactly 5 minutes and is refused. The test expects an Error toast,
		// nothing saved and the dialog still open, though the text already shows the picked times.
		AlertDialog dialog = pickWindow(activity, 22, 0, 22, 5);

		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertEquals("22:00 | 22:05", text(activity, R.id.disableTextView));
		assertFalse(prefs.contains("sincehour") || prefs.contains("tohour"));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void menuOpensAboutWhoseMoreAppsOpensStore() {
		MainActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.about);

		ShadowDialog.getLatestDialog().findViewById(R.id.more_apps).performClick();
		assertEquals("market://developer?id=ExampleDeveloper",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void moreAppsFallsBackToWebPageWithoutStore() {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no activity handles, so the store intent fails and only the registered web page
		// resolves.
		shadowOf(app).checkActivities(true);
		MainActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.about);

		ShadowDialog.getLatestDialog().findViewById(R.id.more_apps).performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
