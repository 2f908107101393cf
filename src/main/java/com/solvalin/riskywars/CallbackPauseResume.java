package com.solvalin.riskywars;

/**
 * Callbacks for Pause/Resume messages received by the Activity
 */
public interface CallbackPauseResume {
	/**
	 * Received the onPause message
	 */
	void onPause();

	/**
	 * Received the onResume message
	 */
	void onResume();
}
