package net.bralelor.mywotbrowser.interfaces;

/**
 * Callback that receives a single String message argument.
 */
public interface OnImportMessage {
	void onImportMessage(String message );
}
