/*
 * Wraps a TimerListener in a TimerTask that drops runs arriving too soon after the previous one,
 * with helpers that schedule it once or at a fixed rate on a given or a new Timer. One lock guards
 * the callback and the run timestamps, so runs never overlap.
 */
package app.device;

import java.util.Timer;
import java.util.TimerTask;

public final class ThrottledTimerTask extends TimerTask {

	TimerListener callback;
	Timer timer;
	int periodMs;
	int lastRunEnd;
	Object lock;

	private ThrottledTimerTask(TimerListener cb, Timer timer, int period) {
		lock = new Object();
		callback = cb;
		this.timer = timer;
		periodMs = period;
	}

	// Skips runs that come too soon after the previous one.
	public final void run() {
		synchronized (lock) {
			// A run needs half a period since the last start and, for periods of 400 ms or more,
			// 50 ms since the last end; with a 1000 ms period, a catch-up run 300 ms after the
			// previous start is skipped. A zero timestamp means no run has happened yet.
			if ((lastRunStart == 0 || (Util.currentMillis() - lastRunStart >= (periodMs / 2)))
					&& (periodMs < 400 || lastRunEnd == 0 || (Util.currentMillis() - lastRunEnd >= 50))) {
				lastRunStart = Util.currentMillis();
				try {
				if (callback != null) {
					callback.onTimer(timer);
					}
				} catch (Throwable e) {
				}
				lastRunEnd = Util.currentMillis();
			}
		}
	}

	private static Timer scheduleTask(Timer timer,TimerListener cb, int delayMs, int period) {
		TimerTask timerTask = new ThrottledTimerTask(cb,timer,period);
		// A period of zero or less schedules a single run.
		if (period > 0) {
			timer.scheduleAtFixedRate(timerTask, delayMs, period);
		} else {
			timer.schedule(timerTask, delayMs);
		}
		return timer;
	}
	
	public static Timer scheduleOnce(Timer timer,TimerListener cb,int delayMs) {
		return scheduleTask(timer, cb, delayMs, 0);
	}
	
	public static Timer scheduleRepeating(TimerListener cb, int delayMs, int period) {
		return scheduleTask(new Timer(), cb, delayMs, period);
	}
	
	public static Timer scheduleDelayed(TimerListener cb, int delayMs) {
		return scheduleOnce(new Timer(), cb, delayMs);
	}
	
	int lastRunStart;

}
