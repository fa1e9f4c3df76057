package com.bellevex.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Counts on from the time it is started with (HH:MM:SS under Constants.TIMER) until shouldStop
 * is set, and broadcasts each new second to com.bellevex.utilities.receiver.
 */
public class TimerService extends Service {

	public static volatile boolean shouldStop = false;

	// Only the latest start counts, so a quick Stop and Play leaves one counter running.
	private volatile Thread counter;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		String[] time = intent.getStringExtra(Constants.TIMER).split(":");
		final int start = Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]);
		counter = new Thread() {
			@Override
			public void run() {
				int elapsed = 0;
				while (!shouldStop && counter == this) {
					try {
						Thread.sleep(Constants.SLEEPING_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
					elapsed += Constants.SLEEPING_INTERVAL;
					if (elapsed % 1000 == 0 && !shouldStop && counter == this) {
						int seconds = start + elapsed / 1000;
						Intent tick = new Intent("com.bellevex.utilities.receiver");
						tick.putExtra(Constants.TIMER, String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
						sendBroadcast(tick);
					}
				}
				stopSelf(startId);
			}
		};
		counter.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
