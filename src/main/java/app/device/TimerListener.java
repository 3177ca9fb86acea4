/*
 * Single-method callback; the ticking Timer is passed so one listener can tell timers apart.
 */
package app.device;

import java.util.Timer;

/** Receives the ticks of a timer scheduled through ThrottledTimerTask. */
public interface TimerListener {
	void onTimer(Timer timer);
}
