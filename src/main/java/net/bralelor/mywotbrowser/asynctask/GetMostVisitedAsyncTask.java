package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetMostVisitedInterface;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

/**
 * Asynchronous task, get most visited histories.
 */
public class GetMostVisitedAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The activity of current context.
     */
    private Context context;
    /**
     * The interface called after execution of the asynchronous task.
     */
    private OnGetMostVisitedInterface listener;

    /**
     * Set on the background thread and passed to the listener unchanged.
     */
    private ArrayList<TATHistory> wotHistories;

    /**
     * GetMostVisitedAsyncTask constructor.
     *  @param context        The context of current activity.
     * @param listener       The interface called after execution of the asynchronous task.
     */
    public GetMostVisitedAsyncTask(Context context, OnGetMostVisitedInterface listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Same database name and version 7 as the other tasks.
        TATSqlite tatSqlite = TATSqlite.getInstance(this.context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase db = tatSqlite.open();
        // No filter or paging here.
        this.wotHistories = new TATHistoryDAO(this.context, db).mostVisited();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread once the query has finished.
        listener.onGetMostVisitedInterface(this.wotHistories);
    }
}
