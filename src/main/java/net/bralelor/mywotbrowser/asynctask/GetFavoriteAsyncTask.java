package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetFavoriteInterface;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

/**
 * Asynchronous task, get All my favorites filter by a name, a URL or a domain name.
 */
public class GetFavoriteAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The filter to apply when the asynchronous task is performed the favorites.
     */
    private String filter;
    /**
     * The index filter to apply when the asynchronous task is performed the favorites.
     * Negative: the text filter is used instead.
     */
    private int index;
    /**
     * The activity of current context.
     */
    private Context context;
    /**
     * The interface called after execution of the asynchronous task.
     */
    private OnGetFavoriteInterface listener;
    /**
     * The limit of TATFavorite(s) to get.
     */
    private int limit;
    /**
     * The offset of TATFavorite(s) to get.
     */
    private int offset;

    /**
     * The total count of all favorites.
     */
    private int totalCount;

    /**
     * Filled on the background thread, then read in onPostExecute on the UI thread.
     */
    private ArrayList<TATFavorite> TATFavorites;

    /**
     * GetFavoriteAsyncTask constructor.
     *
     * @param context  The context of current activity.
     * @param filter   The filter to apply when the task is performed the favorites.
     * @param listener The interface called after execution of the asynchronous task.
     */
    public GetFavoriteAsyncTask(Context context, String filter, int offset, int index, int limit, OnGetFavoriteInterface listener) {
        this.context = context;
        this.filter = filter;
        this.listener = listener;
        this.limit = limit;
        this.offset = offset;
        this.index = index;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Every task opens the database with the same name and version 7. These arguments must
        // stay the same everywhere.
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase db = tatSqlite.open();
            // A non-negative index selects by index and ignores the text filter. A negative index
            // uses the filter. In both branches the total counts every match, whatever the offset
            // and limit.
            if (index >= 0) {
                this.TATFavorites = new TATFavoriteDAO(this.context, db).getWOTFavoriteByIndex(index, offset, limit);
                this.totalCount = new TATFavoriteDAO(this.context, db).totalCountByIndex(index);
            } else {
                this.TATFavorites = new TATFavoriteDAO(this.context, db).getWOTFavoriteByFilter(filter, offset, limit);
                this.totalCount = new TATFavoriteDAO(this.context, db).totalCountByFilter(filter);
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread once the background work has finished.
        listener.onGetFavoriteInterface(this.TATFavorites, this.totalCount);
    }
}
