package net.bralelor.mywotbrowser.interfaces;

/**
 * Callback that receives a single String message argument named what.
 */
public interface OnImportMessage {
	void onImportMessage(String what );
}
