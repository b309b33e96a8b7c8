/*
 * Callback that hands a list of TATRSS entries to its receiver.
 */
package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATRSS;

public interface OnGetRSSInterface {
	void onGetRSSInterface(ArrayList<TATRSS> rss);
}
