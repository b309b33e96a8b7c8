/*
 * Fetches one page of domain whitelist entries that match a filter, together with the filter's
 * total match count, off the main thread. It hands both to the listener on the main thread. The
 * constructor only stores arguments. All database work happens in doInBackground, which fills the
 * two result fields that onPostExecute reads.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetWhiteListInterface;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteList;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListDAO;

public class GetWhiteListAsyncTask extends AsyncTask<Void, Void, Void> {
    private String filter;
    private int offset;
    private int limit;
    private int totalCount;
    private ArrayList<TATWhiteList> whiteLists;
    private OnGetWhiteListInterface listener;
    private Context context;

    public GetWhiteListAsyncTask(Context c, String f, int off, int lim, final OnGetWhiteListInterface l) {
        context     = c;
        filter      = f;
        listener    = l;

        limit       = lim;
        offset      = off;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase database = tatSqlite.open();
        TATWhiteListDAO whiteListDAO = new TATWhiteListDAO(context, database);

        // offset and limit are passed through unchanged to the page query. The count below gets
        // only the filter, so it does not depend on which page was requested.
        whiteLists = whiteListDAO.getWOTWhiteListByFilterOffsetLimit(filter, offset, limit);
        totalCount = whiteListDAO.totalCountByFilter(filter);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The list and the count come from two separate DAO calls on the same filter.
        listener.onGetWhiteListInterface(whiteLists, totalCount);
    }

}
