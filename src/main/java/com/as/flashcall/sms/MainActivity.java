/*
 * Builds a settings screen whose switches, seek bars and time window are saved to the default
 * shared preferences as soon as each one changes. onCreate reads the stored values into the views
 * and attaches listeners, and every switch except the test toggle goes through onCheckedChanged,
 * which maps the view id to a preference key. The test toggle starts the inner FlashBlink task,
 * which opens the camera and alternates torch and off, sleeping blinkSpeedValue milliseconds per
 * step, until its isflash flag is cleared. The sincehour_ to tomin_ fields are shared by the label
 * and the picker dialog, so the dialog reopens on the last times set.
 */
package com.as.flashcall.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

public class MainActivity extends Activity implements
		OnCheckedChangeListener {

	/**
	 * Holds the time-window dialog so its Set button can close it after a valid save; it is
	 * replaced each time the label is tapped.
	 */
	AlertDialog alert1;

	boolean onbackpressed=false;

	/**
	 * Delay in milliseconds for each on or off half of a blink, read live by the running task, so
	 * a new seek bar value applies from the next sleep.
	 */
	int blinkSpeedValue = 100;

	/**
	 * The most recent blink task; null until the test toggle is first checked.
	 */
	FlashBlink task = null;

	ToggleButton testToggle = null;

	private InterstitialAd interstitial;
	/**
	 * Time window in 24-hour form, overwritten on every Set tap before the window is validated.
	 */
	int sincehour_;
	int sinceMinute_;
	int tohour_;
	int tomin_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		
		 // The listener either shows its own image with a store link, or on failure loads the
		 // AdView banner; both callbacks post their view work through runOnUiThread.
		 final AdvTypeChanger adv= new AdvTypeChanger(this.getApplicationContext());
			adv.setOnADVListener(new AdvListener() {
				
				@Override
				public void onAdvLoaded(String title, final String url, final String packageName) {

					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// Any failure finding the view or loading the image is swallowed,
							// leaving the image empty.
							try{
								ImageView v=(ImageView)findViewById(R.id.myOwnAd);
								v.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										adv.setAdvClicked();

										
										// Tries the market scheme first; if no app handles it, the
										// same package id is opened as a web page.
										Uri uri = Uri.parse("market://details?id=" + packageName);
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
										try {
										    startActivity(goToMarket);
										} catch (ActivityNotFoundException e) {
										    startActivity(new Intent(Intent.ACTION_VIEW,
										        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
										}
										
									}
								});

							    Picasso.with(MainActivity.this)
							    .load(url)
							    .into(v);
							}
							catch(Exception e){
							}
						}
					});
					
				}
				
				@Override
				public void onAdvFailed() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

								AdView	adView = (AdView) findViewById(R.id.adView);
								AdRequest adRequest = new AdRequest.Builder().build();
								
								// Start loading the ad in the background.
								adView.loadAd(adRequest);
							
						}
					});
					
				}
			});
			
			LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout_);
			// Fades the whole layout in from fully transparent over 1.5 seconds.
			Animation anim = new AlphaAnimation(0.0f,1.0f);
			anim.setDuration(1500);
			main_layout.setAnimation(anim);
		
		// The dialog is not cancelable, so only OK dismisses it, and OK finishes the activity; the
		// setup below still runs meanwhile.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Sorry!");
			builder.setMessage("App is incompatible with your device!");

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface paramDialogInterface,
								int paramInt) {
							finish();
						}
					});

			builder.show();
		}

		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// The listener is attached before setChecked, so restoring a value that differs from the
		// layout's state also fires onCheckedChanged and writes it back.
		Switch incomingSms = (Switch) findViewById(R.id.incomingSMS);
		incomingSms.setOnCheckedChangeListener(this);
		incomingSms.setChecked(sp.getBoolean("incomingsms", true));

		Switch incoming = (Switch) findViewById(R.id.incoming);
		incoming.setOnCheckedChangeListener(this);
		incoming.setChecked(sp.getBoolean("incoming", true));

		
		 disableTextView = (TextView) findViewById(R.id.disableTextView);

		final TextView smsBlinkCountText = (TextView) findViewById(R.id.smsBlinkCountText);
		smsBlinkCountText.setText(sp.getInt("smsblinkcount", 5) + "");

		Switch vibrateSwitch = (Switch) findViewById(R.id.vibrateSwitch);
		vibrateSwitch.setOnCheckedChangeListener(this);
		vibrateSwitch.setChecked(sp.getBoolean("vibrate", false));

		Switch silentSwitch = (Switch) findViewById(R.id.silentSwitch);
		silentSwitch.setOnCheckedChangeListener(this);
		silentSwitch.setChecked(sp.getBoolean("silent", false));

		testToggle = (ToggleButton) findViewById(R.id.testToggle);
		testToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each check frees the last task's camera and starts a fresh task. Unchecking only
				// clears the flag, and the loop stops after its current sleep.
				if (isChecked) {
					try {
						// Throws and is ignored when no task exists yet or its camera never
						// opened.
						task.camera.release();
					} catch (Exception e) {
					}
					task = new FlashBlink();
					task.isflash = true;
					task.execute();

				} else {
					task.isflash = false;
				}
			}
		});

		Switch timelimitswitch = (Switch) findViewById(R.id.timeLimitSwitch);
		timelimitswitch.setOnCheckedChangeListener(this);
		timelimitswitch.setChecked(sp.getBoolean("timelimit", false));

		
		// While the time limit is off the label is disabled, so taps on it do not open the picker
		// dialog.
		disableTextView.setEnabled(sp.getBoolean("timelimit", false));
		
		// Defaults give a window of 09:00 to 14:00 when nothing is stored.
		sincehour_=sp.getInt("sincehour", 9);
		 sinceMinute_ =sp.getInt("sincemin", 0);
		 tohour_=sp.getInt("tohour", 14);
		 tomin_ = sp.getInt("tomin", 0);
		
		// Values under 10 get a leading zero, so hour 9 and minute 0 show as 09:00 while 14 stays
		// 14.
		disableTextView.setText(""+(sincehour_>=10?sincehour_:"0"+sincehour_)+":"+(sinceMinute_>=10?sinceMinute_:"0"+sinceMinute_)+" | " +
				(tohour_>=10?tohour_:"0"+tohour_)+":"+(tomin_>=10?tomin_:"0"+tomin_));
		
		disableTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v1) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						MainActivity.this);
				View v = getLayoutInflater().inflate(R.layout.temp_disable_dialog, null);


				final TimePicker disableSince=(TimePicker)v.findViewById(R.id.timesince);
				disableSince.setIs24HourView(true);
				// The pickers start from the fields, not from preferences, so they show the last
				// times set in this session.
				disableSince.setCurrentHour(sincehour_);
				disableSince.setCurrentMinute(sinceMinute_);
				

				final TimePicker disableto=(TimePicker)v.findViewById(R.id.timeto);
				disableto.setIs24HourView(true);
				
				disableto.setCurrentHour(tohour_);
				disableto.setCurrentMinute(tomin_);
				Button set =(Button)v.findViewById(R.id.disabletimeset);
				set.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {

						
						int sinceHour = disableSince.getCurrentHour();
						int sinceMinute = disableSince.getCurrentMinute();

						int toHour = disableto.getCurrentHour();
						int tomin = disableto.getCurrentMinute();
						
						sincehour_=sinceHour;
						sinceMinute_=sinceMinute;
						tohour_=toHour;
						tomin_=tomin;
						
						
						disableTextView.setText(""+(sinceHour>=10?sinceHour:"0"+sinceHour)+":"+(sinceMinute>=10?sinceMinute:"0"+sinceMinute)+" | " +
								(toHour>=10?toHour:"0"+toHour)+":"+(tomin>=10?tomin:"0"+tomin));
					
						

						// Saves only when the end is more than five minutes after the start on the
						// same day: 09:00 to 14:00 gives 840 - 540 = 300 and is saved, while 22:00
						// to 06:00 gives 360 - 1320, which is negative, so only the Error toast is
						// shown and the dialog stays open.
						if((toHour*60+tomin)- (sinceHour*60+sinceMinute)>5){

							SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());

							SharedPreferences.Editor ed = sp.edit();
					
							ed.putInt("sincehour", sinceHour);
							ed.putInt("sincemin", sinceMinute);
							
							ed.putInt("tohour", toHour);
							ed.putInt("tomin", tomin);
							// commit writes synchronously before the dialog closes.
							ed.commit();
							alert1.cancel();
						
							
						}
						else{
							Toast.makeText(getApplicationContext(), "Error",Toast.LENGTH_SHORT).show();
						
						}
					}
					
				});

				

				alert.setView(v);

				alert1 = alert.create();
				alert1.show();
			}
		});

		final SeekBar blinkspeed = (SeekBar) findViewById(R.id.blinkSpeedSeekBar);

		blinkSpeedValue = sp.getInt("speed", blinkspeed.getMax() + 50
				- sp.getInt("speed", 100));

		// The stored value is a delay, so the bar runs backwards: with a max of 500, a stored 100
		// puts the thumb at 450, and more progress means a shorter delay.
		blinkspeed.setProgress(blinkspeed.getMax() + 50 - blinkSpeedValue);

		blinkspeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sp.edit();

				// Updates the field the running task reads and stores the same value, so a blink
				// in progress speeds up or slows down at once.
				blinkSpeedValue = seekBar.getMax() + 50 - seekBar.getProgress();

				editor.putInt("speed",
						seekBar.getMax() + 50 - seekBar.getProgress());

				editor.commit();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		SeekBar smsBlinkCount = (SeekBar) findViewById(R.id.smsCountSeekBar);
		// The progress value is the blink count itself, with 5 used when nothing is stored.
		smsBlinkCount.setProgress(sp.getInt("smsblinkcount", 5));

		smsBlinkCount.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = sp.edit();

				editor.putInt("smsblinkcount", seekBar.getProgress());

				editor.commit();

				smsBlinkCountText.setText("" + seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// The label follows the thumb while dragging; the count is saved only when the
				// thumb is released.
				smsBlinkCountText.setText("" + seekBar.getProgress());

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item shows the about dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
		View view = getLayoutInflater().inflate(R.layout.about, null);

		Button btn = (Button) view.findViewById(R.id.more_apps);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Uri uri = Uri.parse("market://developer?id=ExampleDeveloper");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
				    startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
				    startActivity(new Intent(Intent.ACTION_VIEW,
				        Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
				}
			}
		});
		
		alert.setView(view);

		alert.show();
		// The about dialog is already shown, so the superclass result only decides whether the
		// selection counts as handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = sp.edit();

		// Each switch id maps to one boolean key, committed synchronously; an id not listed is
		// ignored.
		switch (buttonView.getId()) {

		case R.id.incoming:

			editor.putBoolean("incoming", isChecked);
			editor.commit();

			break;

		case R.id.incomingSMS:

			editor.putBoolean("incomingsms", isChecked);
			editor.commit();

			break;

		case R.id.silentSwitch:

			editor.putBoolean("silent", isChecked);
			editor.commit();

			break;

		case R.id.vibrateSwitch:

			editor.putBoolean("vibrate", isChecked);
			editor.commit();

			break;

		case R.id.timeLimitSwitch:

			editor.putBoolean("timelimit", isChecked);
			editor.commit();

			// Keeps the label's enabled state in step with the time limit switch, as set in
			// onCreate.
			disableTextView.setEnabled(isChecked);

			break;

		}
	}

	TextView disableTextView;

	/**
	 * Opens the camera on the UI thread, blinks on a background thread, and turns the light off
	 * and frees the camera when the loop ends.
	 */
	class FlashBlink extends AsyncTask<Void, Void, Void> {

		Camera camera;
		Parameters p;
		/**
		 * Cleared from the UI thread by the test toggle or from inside the loop on a camera error.
		 */
		boolean isflash = true;
		int count = 0;

		@Override
		protected void onPreExecute() {

			try {
				// If opening fails, camera and p stay null; the loop's first setFlashMode then
				// throws, clears isflash, and the task ends after one sleep.
				camera = Camera.open();
				p = camera.getParameters();
			} catch (Exception e) {
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Alternate torch on and off until isflash is cleared.
			while (isflash) {
				// Even counts turn the torch on and odd counts turn it off, so one full blink
				// takes twice blinkSpeedValue, for example 200 ms at a delay of 100.
				if (count % 2 == 0) {

					try {

						p.setFlashMode(Parameters.FLASH_MODE_TORCH);
						camera.setParameters(p);

					} catch (Exception e) {
						// Any camera error stops the loop at its next check, after the sleep
						// below.
						isflash = false;

					}
					try {
						Thread.sleep(blinkSpeedValue);
					} catch (InterruptedException e) {
					}
				} else {

					try {
						p.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(p);

					} catch (Exception e) {
						isflash = false;

					}

					try {
						Thread.sleep(blinkSpeedValue);
					} catch (InterruptedException e) {
					}

				}

				count += 1;
			}

			// Leaves the light off and frees the camera once the loop exits, whether it was
			// stopped by the toggle or by an error.
			try {
				p.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);

			} catch (Exception e) {

			}

			try {
				camera.release();
			} catch (Exception e) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the loop and repeats the same off and release steps,
			// with any exception ignored.
			try {
				p.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);

			} catch (Exception e) {

			}

			try {
				camera.release();
			} catch (Exception e) {

			}
			super.onPostExecute(result);

		}

	}


@Override
public void onBackPressed() {
	
	// When bar.show() returns true the back press is taken by it; only on false does the default
	// back action run.
	RateBar bar= new RateBar(MainActivity.this);
	
	if(!bar.show())
	
           super.onBackPressed();
	
}


	@Override
	protected void onPause() {
		super.onPause();
		
	}
	@Override
	protected void onStop() {

		try {
			// Turns the light off and frees the camera of the last task at once; any failure, such
			// as no task yet, is ignored.
			task.p.setFlashMode(Parameters.FLASH_MODE_OFF);
			task.camera.setParameters(task.p);
			task.camera.release();
		} catch (Exception e) {

		}
		try {
			// Unchecking fires the toggle listener, which clears isflash, so the background loop
			// ends after its current sleep.
			testToggle.setChecked(false);
		} catch (Exception e) {

		}
		super.onStop();

		
	}

	
}
