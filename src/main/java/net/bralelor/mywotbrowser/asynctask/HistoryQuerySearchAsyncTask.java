/*
 * Looks up history entries matching a query string off the main thread and passes the list to the
 * listener on the main thread. The DAO is created once per run on the shared database and is not
 * kept after doInBackground returns.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class HistoryQuerySearchAsyncTask extends AsyncTask<Void, Void, Void> {
    private ArrayList<TATHistory> lastHistories;

    private OnHistoryQuerySearchInterface listener;
    private Context context;
    private String query;

    public HistoryQuerySearchAsyncTask(Context c, String q, final OnHistoryQuerySearchInterface l) {
        context     = c;
        query       = q;
        listener    = l;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase database = tatSqlite.open();

        // The literal 5 is passed as the limit argument of the lookup, together with the unchanged
        // query text.
        lastHistories               = new TATHistoryDAO(context, database).getWOTHistoryByFilterLimitedUniq(query, 5);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The listener receives whatever the DAO returned, null included.
        listener.onHistoryQuerySearchInterface(lastHistories);
    }
}
