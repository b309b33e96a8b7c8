package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATWhiteList;

/**
 * Callback that receives TATWhiteList entries together with their total count.
 */
public interface OnGetWhiteListInterface {
	void onGetWhiteListInterface(ArrayList<TATWhiteList> whiteList,
			int totalCount);
}
