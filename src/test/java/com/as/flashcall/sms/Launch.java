/*
 * Starts MainActivity in Robolectric with a camera flash present and the local server serving
 * stubs/ as the HTTP proxy. It waits for the ad image, then prints the title and one line per view
 * under R.id.scroll. It asserts nothing and is meant to be read by a person.
 */
package com.as.flashcall.sms;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, with the stand-in ad server serving stubs/, and prints
 * what the settings screen shows. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		AdServer server = new AdServer(new File("stubs"));
		server.useAsProxy();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView ad = (ImageView) activity.findViewById(R.id.myOwnAd);
		// Gives the ad download up to 100 rounds of 50 ms real sleep and 250 ms looper time, about
		// 5 s, to set an image; the views are printed even if none came.
		for (int i = 0; i < 100 && ad.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		System.out.println(activity.getTitle());
		print(activity.findViewById(R.id.scroll), "");
		server.stop();
	}

	private static void print(View view, String indent) {
		// Every view in the tree needs an id, because getResourceEntryName throws
		// Resources.NotFoundException for one without.
		String line = indent + view.getResources().getResourceEntryName(view.getId());
		// CompoundButton must come before TextView because it is a TextView subclass; the other
		// order would print switches without their state.
		if (view instanceof CompoundButton) {
			line += ": \"" + ((TextView) view).getText() + "\" " + (((CompoundButton) view).isChecked() ? "on" : "off");
		} else if (view instanceof TextView) {
			line += ": \"" + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)");
		} else if (view instanceof ProgressBar) {
			line += ": " + ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax();
		} else if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			line += image.getDrawable() == null ? ": no image" : ": shows the ad's image, "
					+ image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight();
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
