package app.device.AUDIO;

import app.device.Settings;
import app.device.Threads;

import javax.microedition.media.Manager;

/**
 * Sound through MMAPI tones: each sound is a tone sequence (note, ms pairs) played with
 * Manager.playTone on its own thread at Settings.volume. Audio.getPlayer() is this singleton.
 */
public final class Audio implements Runnable {
	/** Test sequences by mode: 0 guidance, 1 samples, 2 lane. */
	private static final int[][] TESTS = {
		{ 72, 150, 76, 150, 79, 300 },
		{ 60, 120, 64, 120, 67, 120, 72, 240 },
		{ 84, 80, -1, 80, 84, 80 }
	};
	private static Audio instance;
	private boolean started;
	private boolean muted;
	private int mode;
	private int[] sequence;
	private volatile Thread thread;

	public static Audio getInstance() {
		if (instance == null)
			instance = new Audio();
		return instance;
	}

	public static Audio getPlayer() {
		return getInstance();
	}

	public static void start() {
		getInstance().started = true;
	}

	public static void stop() {
		getInstance().stopAll();
	}

	/** Bit 0: tones. */
	public int getCapability() {
		return 1;
	}

	public boolean isSupported() {
		return (getCapability() & 1) != 0;
	}

	public void stopAll() {
		thread = null;
	}

	/** Item 302: sound on or off. */
	public void togglePlayback() {
		muted = !muted;
		if (muted)
			stopAll();
	}

	public void playTest() {
		play(TESTS[mode]);
	}

	/** Debug tests 981-983: choose the sound kind and play it. */
	public void setMode(int m) {
		mode = m;
		playTest();
	}

	private synchronized void play(int[] seq) {
		if (muted)
			return;
		sequence = seq;
		thread = Threads.create(this);
		thread.start();
	}

	public void run() {
		Thread self = Thread.currentThread();
		int[] seq = sequence;
		for (int i = 0; i + 1 < seq.length && thread == self; i += 2) {
			try {
				if (seq[i] >= 0)
					Manager.playTone(seq[i], seq[i + 1], Settings.volume);
				Thread.sleep(seq[i + 1]);
			} catch (Throwable t) {
				return;
			}
		}
	}
}
