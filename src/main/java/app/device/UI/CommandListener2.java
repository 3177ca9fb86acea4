/*
 * One callback per pick; Menu calls the nearest listener up its parent chain, after switching
 * screens.
 */
package app.device.UI;

/** Receives the items picked in a Menu or the commands of a Menu2 form. */
public interface CommandListener2 {
	void onCommand(MenuItem item);
}
