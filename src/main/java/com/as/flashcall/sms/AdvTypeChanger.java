/*
 * Downloads a text ad description named after this app's own package, parses it into title, image
 * URL and package, and reports one outcome to an AdvListener. Shared preferences carry state
 * across runs: the last image URL, how often that URL has been reported, and a clicked flag keyed
 * by ad package. Setting the listener is the only thing that starts the fetch, so it must come
 * first.
 */
package com.as.flashcall.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches one ad description per package name on a thread started once the listener is set, then
 * reports the result once through the listener.
 */
public class AdvTypeChanger {

	private String advTitle = "";
	private String imgUrl = "";
	private String advPackage = "";
	private Context context;
	private AdvListener listener;
	/**
	 * Cap on how many runs in a row may report the same image URL as loaded.
	 */
	public static int ADV_SHOWN_COUNT = 200;
	private static String EXTRA_IMAGE_URL = "image.url";
	private static String EXTRA_ADV_SHOWN_COUNT = "image.shown.count";
	public AdvTypeChanger(Context context) {
		this.context = context;
	}

	/**
	 * Stores true under a key equal to advPackage; any later run that fetches the same package
	 * then reports onAdvFailed.
	 */
	public void setAdvClicked() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(advPackage, true);
		ed.commit();
	}

	/**
	 * The listener is stored before start because the thread reads it; a Thread can be started
	 * only once, so a second call throws IllegalThreadStateException.
	 */
	public void setOnADVListener(AdvListener listener) {
		this.listener = listener;
		checkAdv.start();
	}

	private Thread checkAdv = new Thread(new Runnable() {
		public void run() {
			// Loading Adv
			String spec = "http://ads.example/adv/"
					+ context.getPackageName() + ".txt";
			try {

				URL checkURL = new URL(spec);
				URLConnection conn = checkURL.openConnection();
				InputStream is = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined with no separator, so a field may span several lines of the
				// file.
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				r.close();
				// Example: "Big|Sale=pic.png=com.foo.bar" gives advTitle "Big Sale " (each piece
				// followed by a space), imgUrl "pic.png" and advPackage "com.foo.bar"; fields past
				// the third are ignored.
				String[] allFields = total.toString().split("\\=");

				for (int i = 0; i < allFields.length; i++) {
					if (i == 0) {
						String[] title = allFields[0].split("\\|");
						for (int j = 0; j < title.length; j++) {
							advTitle += title[j] + " ";
						}
					}
					if (i == 1) {
						imgUrl = allFields[1];
					}
					if (i == 2) {
						advPackage = allFields[2];
					}
				}
				// loaded

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Read before the new URL is written below, so it holds the value saved by the
				// previous run.
				String oldImgUrl = sp.getString(EXTRA_IMAGE_URL, "http");
				
				SharedPreferences.Editor ed = sp.edit();
				ed.putString(EXTRA_IMAGE_URL, imgUrl);
				ed.commit();
				
				if (sp.getBoolean(advPackage, false)) {
					listener.onAdvFailed();
					return;
				} else {
					if (oldImgUrl.equals(imgUrl)) {
						// With a stored count of 199 the count becomes 200 and a result is
						// reported; at 200 this branch is skipped and no callback is made.
						int shownCount = sp.getInt(EXTRA_ADV_SHOWN_COUNT, 0);
						if (shownCount < ADV_SHOWN_COUNT) {
							shownCount += 1;
							
							SharedPreferences.Editor ed1 = sp.edit();
							ed1.putInt(EXTRA_ADV_SHOWN_COUNT, shownCount);
							ed1.putString(EXTRA_IMAGE_URL, imgUrl);
							ed1.commit();
							if (!isPackageInstalled(advPackage,
									context)) {
								listener.onAdvLoaded(advTitle,
										imgUrl,
										advPackage);								
							} else
								listener.onAdvFailed();
						}
					} else {
						// A different image URL restarts the count at 0, and this run is reported
						// without counting.
						SharedPreferences.Editor ed1 = sp.edit();
						ed1.putInt(EXTRA_ADV_SHOWN_COUNT, 0);
						ed1.commit();
						if (!isPackageInstalled(advPackage, context))
							listener.onAdvLoaded(advTitle,
									imgUrl, advPackage);
						else
							listener.onAdvFailed();
					}
				}
			} catch (Exception e) {
				// Network, parsing and preference errors all end here; like every callback in this
				// class, it runs on the background thread.
				listener.onAdvFailed();
			}
		}
	});

	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
