package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetRSSInterface;
import net.bralelor.mywotbrowser.sqlite.TATRSS;
import net.bralelor.mywotbrowser.sqlite.TATRSSContentDAO;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

/**
 * Asynchronous task, get the RSS feeds of a tag with their total and unread counts.
 */
public class GetRSSAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The activity of current context.
     */
    private Context context;
    /**
     * The interface called after execution of the asynchronous task.
     */
    private OnGetRSSInterface listener;
    /**
     * The tag.
     */
    private String tag;

    /**
     * Set on the background thread. Each feed gets its counts before the list reaches the UI
     * thread.
     */
    private ArrayList<TATRSS> TATRSSes;

    /**
     * GetRSSAsyncTask constructor.
     *
     * @param context  The context of current activity.
     * @param tag      The tag of the feeds to get.
     * @param listener The interface called after execution of the asynchronous task.
     */
    public GetRSSAsyncTask(Context context, String tag, OnGetRSSInterface listener) {
        this.context = context;
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Same database name and version 7 as the other tasks.
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase db = tatSqlite.open();
        this.TATRSSes = new TATRSSDAO(this.context, db).getAllByTag(tag);

        // A null result skips the counting, and the listener then receives null.
        if(this.TATRSSes != null){
            for (TATRSS rss : TATRSSes) {
                // Two queries per feed, so the cost grows with the number of feeds in the tag.
                int total = new TATRSSContentDAO(this.context, db).getTotal(rss.getId());
                int unread = new TATRSSContentDAO(this.context, db).getUnread(rss.getId());

                rss.setTotal(total);
                rss.setUnread(unread);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread.
        listener.onGetRSSInterface(this.TATRSSes);
    }
}
