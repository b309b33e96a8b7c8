package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetHistoryInterface;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

/**
 * Asynchronous task, get All histories filter by a name, a URL or a domain name.
 */
public class GetHistoryAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The filter to apply when the asynchronous task is performed the histories.
     */
    private String filter;
    /**
     * The activity of current context.
     */
    private Context context;
    /**
     * The interface called after execution of the asynchronous task.
     */
    private OnGetHistoryInterface listener;
    /**
     * The limit of TATHistory(s) to get.
     */
    private int limit;
    /**
     * The offset of TATHistory(s) to get.
     */
    private int offset;

    /**
     * The total count of all histories.
     */
    private int totalCount;

    /**
     * Filled on the background thread, then read in onPostExecute on the UI thread.
     */
    private ArrayList<TATHistory> webViewHistories;

    /**
     * GetHistoryAsyncTask constructor.
     *
     * @param context  The context of current activity.
     * @param filter   The filter to apply when the task is performed the histories.
     * @param listener The interface called after execution of the asynchronous task.
     */
    public GetHistoryAsyncTask(Context context, String filter, int offset, int limit, OnGetHistoryInterface listener) {
        this.context = context;
        this.filter = filter;
        this.listener = listener;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Same database name and version 7 as the other tasks.
        TATSqlite tatSqlite = TATSqlite.getInstance(this.context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase db = tatSqlite.open();
        // offset and limit select one page. The total counts every match of the filter, so the
        // caller can tell whether more pages exist. Example: with 45 matches, offset 20 and limit
        // 20, 20 rows are returned and the total is 45.
        this.webViewHistories = new TATHistoryDAO(this.context, db).getWOTHistoryByFilterOffsetLimit(filter, offset, limit);
        this.totalCount = new TATHistoryDAO(this.context, db).totalCountByFilter(filter);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after the background query.
        listener.onGetHistoryInterface(this.webViewHistories, this.totalCount);
    }
}
