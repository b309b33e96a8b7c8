package net.bralelor.mywotbrowser.interfaces;

/**
 * Callback that receives a position and a what code from its caller.
 */
public interface OnHistoryInterface {
	void onHistoryInterface(int positon, int what);
}
