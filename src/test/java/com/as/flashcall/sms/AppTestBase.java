/*
 * Common Robolectric setup: each test gets the application, its default preferences, a device that
 * reports a camera flash, and a local HTTP server that serves a temporary folder and is set as the
 * JVM's HTTP proxy. Tests write ad descriptions into that folder, open MainActivity through
 * open(), and poll with waitFor while background threads work. stopHost stops the server and
 * clears the proxy settings.
 */
package com.as.flashcall.sms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the tests: a device with a camera flash, and the stand-in ad server serving
 * a folder that holds no ad until a test puts one there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule
	public TemporaryFolder adFolder = new TemporaryFolder();

	Application app;
	SharedPreferences prefs;
	private AdServer server;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// MainActivityTest turns this off to reach the dialog for devices without a flash.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		server = new AdServer(adFolder.getRoot());
		server.useAsProxy();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Serves this description at http://ads.example/adv/com.as.flashcall.sms.txt. */
	void serveAd(String description) throws Exception {
		File file = new File(adFolder.getRoot(), "adv/" + app.getPackageName() + ".txt");
		// A new temporary folder has no adv folder, so the first write needs it made.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), description.getBytes("UTF-8"));
	}

	MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper and lets other threads work until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 2000 rounds of 10 ms looper time and 5 ms real sleep give background threads at least 10
		// s before the test fails.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		fail("timed out");
	}
}
