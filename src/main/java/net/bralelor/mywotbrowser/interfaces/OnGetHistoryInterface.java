package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATHistory;

/**
 * Callback that receives a list of TATHistory entries and an int pie.
 */
public interface OnGetHistoryInterface {
	void onGetHistoryInterface(ArrayList<TATHistory> history, int pie);
}
