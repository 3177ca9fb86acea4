/*
 * One callback that hands the listener both the closing Dialog and its result code.
 */
package app.device.UI;

/** Receives the soft-key action that closed a Dialog (0 when a notice was dismissed). */
public interface AlertListener {
	void onDialogResult(Dialog dialog, int result);
}
