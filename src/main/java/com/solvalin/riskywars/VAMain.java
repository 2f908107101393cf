/*
 * Runs the native main function on the thread executing it, blocking until it returns, then
 * handles a native-side exit unless Java started the exit.
 */
package com.solvalin.riskywars;

class VAMain implements Runnable {

    @Override
    public void run() {
        FirebaseCrashlyticsManager.logDebug("VAMain.run() : VAActivity.nativeRunMain() : BEGIN");

        NativeManager.callNativeRunMain();

        FirebaseCrashlyticsManager.logDebug("VAMain.run() : VAActivity.nativeRunMain() : END");

        if (!VAActivity.mExitCalledFromJava) {
            VAActivity.handleNativeExit();
        }
    }
}
