/*
 * Plays short tone sequences on a background thread. start and stop gate playback through the
 * started flag, and play is refused while it is false. Each play stores the sequence and starts a
 * new thread. The thread field marks which run is current: run keeps going only while thread still
 * equals itself, so setting the field to null or starting a new play ends the old loop at its next
 * step.
 */
package app.device.AUDIO;

import app.device.CMidlet;
import app.device.Settings;
import app.device.Threads;

import javax.microedition.media.Manager;

/**
 * Sound through MMAPI tones: each sound is a tone sequence (note, ms pairs; note -1 a rest) played
 * with Manager.playTone on its own thread at Settings.volume, while the program runs.
 * Audio.getInstance() is this singleton.
 */
public final class Audio implements Runnable {
	/** Sounds by mode: 0 guidance, 1 samples, 2 lane. */
	private static final int[][] SOUNDS = {
		{ 72, 150, 76, 150, 79, 300 },
		{ 60, 120, 64, 120, 67, 120, 72, 240 },
		{ 84, 80, -1, 80, 84, 80 }
	};
	private static Audio instance;
	private boolean started;
	private int mode;
	private int[] sequence;
	private volatile Thread thread;

	public static Audio getInstance() {
		if (instance == null)
			instance = new Audio();
		return instance;
	}

	/** Start-up step 4: sound may play from now on. */
	public static void start() {
		getInstance().started = true;
	}

	/** Device (re)initialisation: silence until start. */
	public static void stop() {
		getInstance().started = false;
		getInstance().stopAll();
	}

	/** Bit 0: tones (MIDP's Manager.playTone). */
	public int getCapability() {
		return 1;
	}

	public boolean isSupported() {
		return (getCapability() & 1) != 0;
	}

	public void stopAll() {
		// No interrupt is sent, so the tone or sleep in progress finishes before the loop sees the
		// change.
		thread = null;
	}

	/** Item 302: stops the sound that plays, else plays the current one. */
	public void togglePlayback() {
		if (thread != null)
			stopAll();
		else
			playTest();
	}

	public void playTest() {
		play(SOUNDS[mode]);
	}

	/** Debug tests 981-983: choose the sound and play it. */
	public void setMode(int m) {
		mode = m;
		playTest();
	}

	private synchronized void play(int[] seq) {
		if (!started)
			return;
		// Replacing thread makes any earlier run stop at its next loop check, so only the newest
		// sound goes on.
		sequence = seq;
		thread = Threads.create(this);
		thread.start();
	}

	public void run() {
		Thread self = Thread.currentThread();
		// The sequence is read once, so a later play cannot switch sounds under a running loop.
		int[] seq = sequence;
		try {
			// Playback also ends once CMidlet.instance is null. Example: mode 2 plays note 84 for
			// 80 ms, rests 80 ms, then plays 84 for 80 ms.
			for (int i = 0; i + 1 < seq.length && thread == self && CMidlet.instance != null; i += 2) {
				if (seq[i] >= 0)
					Manager.playTone(seq[i], seq[i + 1], Settings.volume);
				Thread.sleep(seq[i + 1]);
			}
		} catch (Throwable t) {
		}
		// The field is cleared only if no newer play has taken over, so a later sound is not cut
		// off.
		if (thread == self)
			thread = null;
	}
}
