/*
 * Keeps one ShakeManager and at most one ShakeThread. setHandler and setSearchTime affect only the
 * next search that shaking starts. stopShaking kills the current thread and clears the slot so a
 * new search can start.
 */
package com.welteren.gcd10000.core.shake;

import android.os.Handler;

/**
 * Runs one LAN search (ShakeThread) at a time; its replies go to the handler set here.
 */
public class ShakeManager {
	private static ShakeManager manager = null;
	private ShakeThread shakeThread;
	private Handler handler;
	private long searchTime = 10000;

	private ShakeManager() {
	}

	public static synchronized ShakeManager getInstance() {
		if (manager == null) {
			manager = new ShakeManager();
		}
		return manager;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSearchTime(long searchTime) {
		this.searchTime = searchTime;
	}

	/** Starts a search unless one runs; returns whether it started one. */
	public synchronized boolean shaking() {
		// The field is cleared only in stopShaking, even after a thread ends on its own, so
		// shaking returns false until stopShaking has been called.
		if (shakeThread != null) {
			return false;
		}
		shakeThread = new ShakeThread(handler);
		shakeThread.setHandler(handler);
		shakeThread.setSearchTime(searchTime);
		shakeThread.start();
		return true;
	}

	public synchronized void stopShaking() {
		if (shakeThread != null) {
			shakeThread.killThread();
			shakeThread = null;
		}
	}
}
