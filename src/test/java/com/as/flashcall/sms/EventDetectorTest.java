/*
 * Sends SMS and phone-state broadcasts to the app and watches the camera that EventDetector opens,
 * through its static camera field, to check how often and when the torch blinks. A shadow lets
 * only one client hold the camera, so a blink that never releases it makes the next open fail.
 * Settings go straight into the default preferences before each broadcast.
 */
package com.as.flashcall.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Config(shadows = EventDetectorTest.OneClientCamera.class)
public class EventDetectorTest extends AppTestBase {

	/** As on a device, the camera serves one client: open fails until the last one is released. */
	@Implements(Camera.class)
	public static class OneClientCamera extends ShadowCamera {
		/**
		 * Static, so noCameraYet clears it; otherwise a camera left unreleased by one test would
		 * make open throw in the next.
		 */
		static Camera last;

		@Implementation
		protected static Camera open() {
			if (last != null && !shadowOf(last).isReleased()) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return last = ShadowCamera.open();
		}
	}

	@Before
	public void noCameraYet() {
		// Static fields outlive a test, so each test starts with no camera; a speed setting of 40
		// keeps blinks short.
		EventDetector.camera = null;
		OneClientCamera.last = null;
		prefs.edit().putInt("speed", 40).commit();
	}

	private void send(String action, String state) {
		Intent intent = new Intent(action);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sms() {
		send("android.provider.Telephony.SMS_RECEIVED", null);
	}

	private void call(String state) {
		send(TelephonyManager.ACTION_PHONE_STATE_CHANGED, state);
	}

	/** Counts the torch's flashes until the blink frees the camera; 0 when none was opened. */
	private static int flashes() throws InterruptedException {
		Camera camera = EventDetector.camera;
		if (camera == null) {
			return 0;
		}
		int flashes = 0;
		String last = "off";
		long end = System.nanoTime() + 10_000_000_000L;
		while (!shadowOf(camera).isReleased() && System.nanoTime() < end) {
			String mode = camera.getParameters().getFlashMode();
			// Counts each change from another mode to torch, polling every millisecond for up to
			// 10 s. The loop ends once the camera is released, and the torch must then be off.
			if ("torch".equals(mode) && !"torch".equals(last)) {
				flashes++;
			}
			last = mode;
			Thread.sleep(1);
		}
		assertTrue(shadowOf(camera).isReleased());
		assertEquals("off", camera.getParameters().getFlashMode());
		return flashes;
	}

	/** Sets the clock to 12:00 today, or tomorrow when that has passed. */
	private static void setClockToNoon() {
		Time t = new Time();
		t.setToNow();
		long now = t.toMillis(false);
		// Time.set takes second, minute, hour, day, month and year, so this is 12:00:00 today; if
		// that has passed, a day is added.
		t.set(0, 0, 12, t.monthDay, t.month, t.year);
		long noon = t.toMillis(false);
		SystemClock.setCurrentTimeMillis(noon >= now ? noon : noon + 24 * 3600 * 1000L);
	}

	private void window(int sinceHour, int sinceMin, int toHour, int toMin) {
		prefs.edit().putBoolean("timelimit", true).putInt("sincehour", sinceHour).putInt("sincemin", sinceMin)
				.putInt("tohour", toHour).putInt("tomin", toMin).commit();
	}

	@Test
	public void smsFlashesCountTimesAtSpeed() throws Exception {
		prefs.edit().putInt("smsblinkcount", 3).putInt("speed", 60).commit();
		long start = System.nanoTime();
		sms();
		assertEquals(3, flashes());
		// Three flashes at speed 60 must take at least 5 × 60 = 300 ms from the broadcast to the
		// release.
		assertTrue(System.nanoTime() - start >= 5 * 60 * 1_000_000L);
	}

	@Test
	public void callFlashesUntilIdle() throws Exception {
		call(TelephonyManager.EXTRA_STATE_RINGING);
		Camera camera = EventDetector.camera;
		// The test relies on this Parameters object showing the modes the blink sets later.
		Camera.Parameters torch = camera.getParameters();
		for (int i = 0; i < 3; i++) {
			waitFor(() -> "torch".equals(torch.getFlashMode()));
			waitFor(() -> "off".equals(torch.getFlashMode()));
		}

		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertNull(EventDetector.camera);
		assertTrue(shadowOf(camera).isReleased());
		// Two reads 200 ms apart must match, so nothing changes the torch after the call ends.
		Thread.sleep(200);
		String mode = torch.getFlashMode();
		Thread.sleep(200);
		assertEquals(mode, torch.getFlashMode());
	}

	@Test
	public void callAfterAnSmsFlashes() throws Exception {
		prefs.edit().putInt("smsblinkcount", 1).commit();
		sms();
		assertEquals(1, flashes());
		// The call can only open the camera if the SMS blink released it, which OneClientCamera
		// enforces.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		waitFor(() -> "torch".equals(EventDetector.camera.getParameters().getFlashMode()));
		call(TelephonyManager.EXTRA_STATE_IDLE);
	}

	@Test
	public void settingsOffMeanNoFlash() throws Exception {
		prefs.edit().putBoolean("incomingsms", false).putBoolean("incoming", false).commit();
		sms();
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, flashes());
	}

	@Test
	public void windowBoundsAreInclusiveAndReversedWindowNeverMatches() throws Exception {
		setClockToNoon();
		prefs.edit().putInt("smsblinkcount", 1).commit();
		// At 12:00 a window from 12:00 to 12:00 still covers now, so neither the SMS nor the call
		// flashes: both ends count.
		window(12, 0, 12, 0);
		sms();
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, flashes());

		// A window that ends before it starts, 13:00 to 11:00, covers nothing, so at 12:00 the SMS
		// flashes.
		window(13, 0, 11, 0);
		sms();
		assertEquals(1, flashes());
	}

	@Test
	public void silentAndVibrateSettingsEachStopTheirMode() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		prefs.edit().putInt("smsblinkcount", 1).putBoolean("silent", true).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		sms();
		assertEquals(0, flashes());

		// The silent setting only blocks silent mode, so in vibrate mode the SMS still flashes
		// once.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		sms();
		assertEquals(1, flashes());

		// Cleared so that flashes() returns 0 at once unless this SMS opens a new camera.
		EventDetector.camera = null;
		prefs.edit().putBoolean("vibrate", true).commit();
		sms();
		assertEquals(0, flashes());
	}
}
