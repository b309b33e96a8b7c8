package net.bralelor.mywotbrowser.interfaces;

/**
 * Callback that receives a String result and an int item index.
 */
public interface OnWhoisResult {
	void onWhoisResut(String result, int item);
}
