/*
 * Receives an ad fetch's result: its title, image URL and package, or a failure.
 */
package com.as.flashcall.sms;

public interface AdvListener {
	void onAdvLoaded(String advTitle, String imgUrl, String advPackage);

	void onAdvFailed();
}
