package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATWhiteListScript;

/**
 * Callback that receives TATWhiteListScript entries together with their total count.
 */
public interface OnGetWhiteListScriptInterface {
	void onGetWhiteListScriptInterface(ArrayList<TATWhiteListScript> whiteList,
			int totalCount);
}
