/*
 * Callback that hands a list of TATHistory entries for a search query.
 */
package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATHistory;

public interface OnHistoryQuerySearchInterface {
    void onHistoryQuerySearchInterface(ArrayList<TATHistory> historyData);
}
