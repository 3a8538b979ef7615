/*
 * Drives periodic ticks. startTimer schedules a daemon java.util.Timer that sends the configured
 * message code to the handler after one interval and then every interval after that, until
 * stopTimer cancels it.
 */
package com.dalrafen.generaldownload;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends message what to the handler every interval ms until stopTimer
 */
public class DownloadTimer {

	private Handler mHandler;
	private int mWhat;
	private int mInterval;
	private Timer mTimer;

	public DownloadTimer(Handler handler, int what, int interval) {
		mHandler = handler;
		mWhat = what;
		mInterval = interval;
	}

	public void startTimer() {
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(mWhat);
			}
		}, mInterval, mInterval);
	}

	/**
	 * Does nothing if startTimer was never called.
	 */
	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
}
