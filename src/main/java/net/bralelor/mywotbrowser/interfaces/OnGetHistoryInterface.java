package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATHistory;

/**
 * Callback that receives a list of TATHistory entries and their total count.
 */
public interface OnGetHistoryInterface {
	void onGetHistoryInterface(ArrayList<TATHistory> history, int totalCount);
}
