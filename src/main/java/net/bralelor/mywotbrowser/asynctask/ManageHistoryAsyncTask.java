/*
 * Inserts or removes a browsing-history row off the main thread, then tells the listener which
 * list position and action were handled. On insert it first reads the last history row of the
 * current tab, using the static WebViewActivity.currentTabsId. It deletes that row when it has the
 * same URL, so reloading a page replaces its entry instead of stacking duplicates. A null History
 * skips all database work, but the listener is still called.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.interfaces.OnHistoryInterface;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class ManageHistoryAsyncTask extends AsyncTask<Void, Void, Void> {

    public static final int ACTION_REMOVE_ID    = 0;
    public static final int ACTION_INSERT_URL   = 1;

    private History history;
    private int actionType;
    private int position;
    private OnHistoryInterface listener;
    private Context context;

    public ManageHistoryAsyncTask(Context c, int action, History h, int pos, final OnHistoryInterface l) {
        context     = c;
        actionType  = action;
        history     = h;
        position    = pos;
        listener    = l;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase database = tatSqlite.open();
        TATHistoryDAO historyDAO = new TATHistoryDAO(context, database);

        if(history != null) {
            switch (actionType) {
                case ACTION_INSERT_URL:
                    // currentTabsId is read when the task runs, so the tab checked is whichever is
                    // current then, not when the task was created.
                    TATHistory lastHistory = historyDAO.getLasHistoryByTabsId(WebViewActivity.currentTabsId);
                    if(lastHistory != null)
                        if (lastHistory.getUrl().equals(history.getUrl())) {
                            historyDAO.removeEntry(lastHistory.getId());
                        }

                    historyDAO.insertHistory(history);
                    break;

                case ACTION_REMOVE_ID:
                    // Removal uses the id carried by the History object, not its URL.
                    historyDAO.removeEntry(history.getId());
                    break;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.onHistoryInterface(position, actionType);
    }
}
