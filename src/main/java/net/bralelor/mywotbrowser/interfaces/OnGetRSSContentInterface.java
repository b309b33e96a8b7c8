/*
 * Callback that hands a list of TATRSSContent results to its receiver.
 */
package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATRSSContent;

public interface OnGetRSSContentInterface {
	void onGetRSSContentInterface(ArrayList<TATRSSContent> result);
}
