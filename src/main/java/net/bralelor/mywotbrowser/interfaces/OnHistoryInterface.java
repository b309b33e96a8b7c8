package net.bralelor.mywotbrowser.interfaces;

/**
 * Callback that receives a position and an action code from its caller.
 */
public interface OnHistoryInterface {
	void onHistoryInterface(int position, int action);
}
