/*
 * Drives AdvTypeChanger against ad descriptions served over HTTP from the test folder and checks
 * what its listener hears. Each load writes a description with serveAd and builds a new
 * AdvTypeChanger, which starts loading on construction. Its listener pushes one answer,
 * title|url|package or "failed", into a shared queue, and a null from the queue means no callback
 * came within three seconds.
 */
package com.as.flashcall.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class AdvTypeChangerTest extends AppTestBase {

	/**
	 * Shared by every load in a test; listeners only add to it, and listen takes one answer per
	 * load.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

	/** Loads the served ad once and returns the callback's answer, or null when none came. */
	private String load() throws InterruptedException {
		return listen(new AdvTypeChanger(app));
	}

	private String listen(AdvTypeChanger adv) throws InterruptedException {
		adv.setOnADVListener(new AdvListener() {
			@Override
			public void onAdvLoaded(String title, String url, String packageName) {
				answers.add(title + "|" + url + "|" + packageName);
			}

			@Override
			public void onAdvFailed() {
				answers.add("failed");
			}
		});
		return answers.poll(3, TimeUnit.SECONDS);
	}

	@Test
	public void loadedAdShowsImageAndTapOpensItsPackage() throws Exception {
		Files.copy(new File("stubs/adv/sample.png").toPath(), adFolder.getRoot().toPath().resolve("ad.png"));
		serveAd("Big|Sale=http://ads.example/ad.png=com.example.sale");
		MainActivity activity = open();
		ImageView ad = (ImageView) activity.findViewById(R.id.myOwnAd);
		waitFor(() -> ad.getDrawable() != null);
		assertEquals(320, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());

		ad.performClick();
		assertTrue(prefs.getBoolean("com.example.sale", false));
		assertEquals("market://details?id=com.example.sale",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void failedAdLoadsBanner() throws Exception {
		MainActivity activity = open();
		TextView banner = (TextView) activity.findViewById(R.id.adView);
		waitFor(() -> "Ad".contentEquals(banner.getText()));
		assertNull(((ImageView) activity.findViewById(R.id.myOwnAd)).getDrawable());
	}

	@Test
	public void descriptionFieldsAreParsed() throws Exception {
		// Line breaks and '|' in the title become spaces and a trailing space is added, so
		// "Big|Sale\n" gives "Big Sale ". Fields past the third are dropped, and missing ones come
		// back empty, as "Only|Title" shows.
		serveAd("Big|Sale\n=img.png=pkg.x=extra");
		assertEquals("Big Sale |img.png|pkg.x", load());
		serveAd("Only|Title");
		assertEquals("Only Title ||", load());
	}

	@Test
	public void listenerSetLateStillHearsTheAnswer() throws Exception {
		serveAd("Ad=a.png=pkg.a");
		AdvTypeChanger adv = new AdvTypeChanger(app);
		// The load starts in the constructor; waiting 500 ms before setting the listener checks
		// that an answer that arrived earlier is still delivered.
		Thread.sleep(500);
		assertEquals("Ad |a.png|pkg.a", listen(adv));
	}

	@Test
	public void showingsCountUpToLimitAndRestartOnNewImage() throws Exception {
		int limit = AdvTypeChanger.ADV_SHOWN_COUNT;
		// ADV_SHOWN_COUNT is a static field that outlives the test, so finally puts it back.
		AdvTypeChanger.ADV_SHOWN_COUNT = 2;
		try {
			serveAd("Ad=a.png=pkg.a");
			// With the limit at 2, three loads of the same image answer and the fourth gets no
			// callback at all; a new image URL starts the count again.
			for (int i = 0; i < 3; i++) {
				assertEquals("Ad |a.png|pkg.a", load());
			}
			assertNull(load());
			serveAd("Ad=b.png=pkg.a");
			assertEquals("Ad |b.png|pkg.a", load());
		} finally {
			AdvTypeChanger.ADV_SHOWN_COUNT = limit;
		}
	}

	@Test
	public void clickedOrInstalledPackageFails() throws Exception {
		serveAd("Ad=a.png=pkg.clicked");
		// A package already marked as clicked in the preferences, or one installed on the device,
		// makes the load fail.
		prefs.edit().putBoolean("pkg.clicked", true).commit();
		assertEquals("failed", load());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "pkg.installed";
		shadowOf(app.getPackageManager()).installPackage(installed);
		serveAd("Ad=a.png=pkg.installed");
		assertEquals("failed", load());
	}
}
