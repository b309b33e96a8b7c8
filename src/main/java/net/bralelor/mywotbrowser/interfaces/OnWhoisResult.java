package net.bralelor.mywotbrowser.interfaces;

/**
 * Callback that receives a String result and the number of the call that produced it.
 */
public interface OnWhoisResult {
	void onWhoisResut(String result, int call);
}
