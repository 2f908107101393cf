package com.solvalin.riskywars;

import android.content.Intent;

/**
 * Callback methods for onActivityResult
 */
public interface CallbackActivityResult {
	/**
	 * Received the result from the {@link android.app.Activity#onActivityResult(int, int, Intent)} result
	 * @param requestCode Activity request code
	 * @param resultCode Activity result code
	 * @param data Activity data
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
