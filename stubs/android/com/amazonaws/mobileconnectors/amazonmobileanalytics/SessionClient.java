/*
 * Stand-in for Amazon Mobile Analytics' SessionClient (not the library's real code): keeps whether
 * the session is paused, in memory only.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {

    private boolean mPaused;

    public synchronized void pauseSession() {
        mPaused = true;
    }

    public synchronized void resumeSession() {
        mPaused = false;
    }
}
