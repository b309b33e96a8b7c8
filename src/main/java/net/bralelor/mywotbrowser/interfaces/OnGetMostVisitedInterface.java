/*
 * Callback that hands a list of TATHistory entries to its receiver.
 */
package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATHistory;

public interface OnGetMostVisitedInterface {
    void onGetMostVisitedInterface(ArrayList<TATHistory> mostvisitedData);
}
