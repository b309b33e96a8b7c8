/*
 * Callback that passes one position to a delete handler.
 */
package net.bralelor.mywotbrowser.interfaces;

public interface OnDeleteDomainInterface {
	void onDeleteDomainInterface(int position);
}
