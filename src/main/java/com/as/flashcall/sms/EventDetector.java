/*
 * Responds to SMS-received and phone-state broadcasts by blinking the camera flash through a Blink
 * AsyncTask. Each broadcast rereads preferences for blink speed, ringer-mode options, per-event
 * switches and a daily time window inside which no flash runs. A ringing call starts a blink that
 * runs until an IDLE or OFFHOOK broadcast clears its loop flag and releases the camera. An SMS
 * starts a blink that stops itself after a set number of flashes. The static camera field is
 * shared between the receiver and the task so that one can release what the other opened.
 */
package com.as.flashcall.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

public class EventDetector extends BroadcastReceiver {
	boolean istaskRunning = false;
	/**
	 * Static so that the camera opened by a task can still be released when a later broadcast
	 * arrives.
	 */
	public static Camera camera = null;
	Blink blink = null;
	/**
	 * Milliseconds the torch stays on, and then off, in each blink cycle.
	 */
	int blinkSpeed = 100;
	boolean enableFlashOnSilent = false;
	boolean enableFlashOnVibrate = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Getting Shared Options
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Read before anything else, because Blink sleeps for blinkSpeed on every step.
		blinkSpeed = sp.getInt("speed", 100);

		enableFlashOnSilent = sp.getBoolean("silent", false);
		enableFlashOnVibrate = sp.getBoolean("vibrate", false);

		// Checking Phone Mode
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			if (enableFlashOnSilent)
				return;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (enableFlashOnVibrate)
				return;
			break;
		}

		Log.d("dim", "recieved");
		Log.d("dim", intent.getAction());

		if (intent.getAction()
				.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
			Log.d("dim", "sms");

			if (sp.getBoolean("incomingsms", true)) {
				if (sp.getBoolean("timelimit", false)) {
					int sincehour_ = sp.getInt("sincehour", 9);
					int sincemin_ = sp.getInt("sincemin", 0);

					int tohour_ = sp.getInt("tohour", 14);
					int tomin_ = sp.getInt("tomin", 0);

					Time t = new Time();
					t.setToNow();

					// Both sides are minutes since midnight, and the bounds are inclusive: with
					// the default 9:00 to 14:00 the range is 540 to 840, so at 10:30 (630) no
					// flash runs. A range whose start is later than its end matches no time.
					if (((t.hour * 60) + t.minute) >= ((sincehour_ * 60) + sincemin_)
							&& ((t.hour * 60) + t.minute) <= ((tohour_ * 60) + tomin_)) {
						try {
							camera.release();
						} catch (Exception ex) {

						}
						return;
					}
				}

				blink = new Blink();
				// The count defaults to 5 flashes.
				blink.setFlashCount(sp.getInt("smsblinkcount", 5));
				blink.setSmsMode(true);
				blink.execute();
			}

		} else {

			if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
					TelephonyManager.EXTRA_STATE_RINGING)) {
				if (sp.getBoolean("incoming", true)) {
					if (sp.getBoolean("timelimit", false)) {

						int sincehour_ = sp.getInt("sincehour", 9);
						int sincemin_ = sp.getInt("sincemin", 0);

						int tohour_ = sp.getInt("tohour", 14);
						int tomin_ = sp.getInt("tomin", 0);

						Time t = new Time();
						t.setToNow();

						if (((t.hour * 60) + t.minute) >= ((sincehour_ * 60) + sincemin_)
								&& ((t.hour * 60) + t.minute) <= ((tohour_ * 60) + tomin_)) {
							try {
								camera.release();
							} catch (Exception ex) {

							}
							return;
						}
					}

					// Any camera still held is released and cleared first, so that Camera.open in
					// the new task can get the device.
					if (camera == null) {
						blink = new Blink();
						blink.execute();
						Log.d("dim", "execute");
					} else {
						try {
							camera.release();
							camera = null;

							blink = new Blink();
							blink.execute();
						} catch (Exception ex) {

						}
					}

				}
			}
			if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
					TelephonyManager.EXTRA_STATE_IDLE)) {
				// Clearing isflash ends the loop in doInBackground after its current step, and the
				// task then turns the torch off and releases the camera itself.
				if (blink != null)
					blink.isflash = false;
				try {
					camera.release();
				} catch (Exception ex) {
				}
				camera = null;
			}

			if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
					TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				if (blink != null) {
					Log.d("dim", "off realase");
					blink.isflash = false;
				}
				try {
					camera.release();
				} catch (Exception ex) {
				}
				camera = null;
			}

		}

	}

	/**
	 * Opens the camera on the UI thread, then toggles the torch on a background thread until
	 * isflash is cleared or a camera call fails.
	 */
	class Blink extends AsyncTask<Void, Void, Void> {
		int count = 0;
		private int flashCount = 3;
		private boolean smsMode = false;

		public void setSmsMode(boolean isActive) {
			smsMode = isActive;
		}

		public void setFlashCount(int count) {
			flashCount = count;
		}

		boolean isflash = true;
		/**
		 * Counts torch-on steps; it is compared with flashCount only in SMS mode.
		 */
		int alreadyFlashedcount = 0;
		Camera.Parameters param = null;

		@Override
		protected void onPreExecute() {
			try {
				// If the open fails, param stays null, and the first step of doInBackground then
				// fails and ends the loop.
				camera = Camera.open();
				param = camera.getParameters();
			} catch (Exception ex) {
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... par) {
			while (isflash) {

				// The check comes before the step, so the loop still finishes the pass it is in.
				// With flashCount 5, the on-steps at count 0, 2, 4, 6 and 8 bring the tally to 5;
				// at count 9 the flag is cleared, the torch is switched off, and the loop exits.
				if (smsMode)
					if (alreadyFlashedcount >= flashCount)
						isflash = false;

				// Even counts switch the torch on and odd counts switch it off, each followed by a
				// blinkSpeed sleep, so one full blink lasts two sleeps.
				if (count % 2 == 0) {

					try {
						param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

						camera.setParameters(param);
						alreadyFlashedcount += 1;
					} catch (Exception e) {
						Log.d("dim", "%==0 erore");

						isflash = false;
					}
					try {
						Thread.sleep(blinkSpeed);
					} catch (InterruptedException e) {

					}
				} else {

					try {
						param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

						camera.setParameters(param);

					} catch (Exception e) {
						Log.d("dim", "%==1 erore");

						isflash = false;
					}
					try {
						Thread.sleep(blinkSpeed);
					} catch (InterruptedException e) {

					}
				}
				count += 1;
			}

			// The torch is switched off and the camera released here, and again in onPostExecute;
			// errors from the repeated calls are swallowed.
			try {
				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(param);
			} catch (Exception ex) {

			}

			try {
				camera.release();
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(param);
			} catch (Exception ex) {

			}

			try {
				camera.release();
			} catch (Exception ex) {
			}
			super.onPostExecute(result);
		}

	}
}
