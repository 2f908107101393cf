package com.solvalin.riskywars;

/**
 * Callbacks for Activity lifecycle
 */
public interface CallbackCreateDestroy {
	/**
	 * Received the onCreate message
	 */
	void onCreate();

	/**
	 * Received the onDestroy (for more info read {@link android.app.Activity#onDestroy()})
	 */
	void onDestroy();
}
