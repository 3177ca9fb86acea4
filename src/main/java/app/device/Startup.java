/*
 * Drives app start-up on a background thread. run shows the canvas and starts a thread that waits
 * for the first screen, calls CMidlet.initServices once, then calls CMidlet.runStartupStep every
 * STEP_DELAY ms until MessageCanvas.exitEnabled turns true. The singleton holds the splash Dialog
 * made in step 0; step 3 repaints it, and while step 6 lets GuiResources download with this object
 * as listener, onProgress moves its bar.
 */
package app.device;

import app.device.IO.HttpClient;
import app.device.IO.HttpListener;
import app.device.UI.Dialog;
import app.device.UI.MessageCanvas;

/**
 * Runs the start-up off the event thread: initServices, then CMidlet.runStartupStep until the
 * session is reset. Its instance runs steps 0, 3 and 6: the start screen and
 * the GUI data check.
 */
public final class Startup implements HttpListener {
	private static final int STEP_DELAY = 150;
	private static Startup instance;
	/**
	 * Null until step 0 runs, which is why show and onProgress check it first.
	 */
	private Dialog splash;

	private Startup() {
	}

	/**
	 * Created on first call; synchronized so two threads cannot each create an instance.
	 */
	static synchronized Startup getInstance() {
		if (instance == null)
			instance = new Startup();
		return instance;
	}

	/** Shows the canvas and starts the start-up thread. */
	public static void run() {
		GameController.showCanvas();
		Threads.create(new Runnable() {
			public void run() {
				runSteps();
			}
		}).start();
	}

	private static void runSteps() {
		try {
			// initApp shows the settings screen right after Startup.run returns.
			while (GameController.getCurrentScreen() == null)
				Thread.sleep(50);
			CMidlet.initServices();
			// The last step resets the session, which enables exit.
			while (!MessageCanvas.exitEnabled) {
				CMidlet.runStartupStep();
				Thread.sleep(STEP_DELAY);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			CMidlet.resetSession();
		}
	}

	/** Step 0: the start screen with name and version, its wait icon and progress bar (0x60). */
	public void start() {
		splash = Dialog.create(DeviceInfo.appName + " " + DeviceInfo.appVersion, null, 0x63, null);
	}

	/** Step 3. */
	public void show() {
		if (splash != null)
			splash.requestRepaint();
	}

	/** Step 6: downloads the GUI data when the stored data is missing or of another version. */
	public void update() {
		GuiResources gui = GuiResources.getInstance();
		if (gui.needsUpdate())
			gui.load(this);
	}

	// GuiResources passes on only the progress of its download; its result needs no answer here.
	public void onFinished(HttpClient client, int code) {
	}

	public boolean onResponse(HttpClient client) {
		return true;
	}

	public boolean onProgress(HttpClient client, int done, int total) {
		if (splash != null)
			// GuiResources reports per chunk; the client's counts cover the whole download.
			splash.setProgress(client.bytesRead, client.contentLength);
		return true;
	}
}
