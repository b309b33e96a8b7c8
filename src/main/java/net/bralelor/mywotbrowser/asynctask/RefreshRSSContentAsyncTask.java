/*
 * Syncs a single feed by id and then returns its stored entries. doInBackground calls the sync
 * client first and only afterwards reads the entries for that id from the database. The listener
 * runs on the UI thread and receives the list as stored after the sync, or null when the DAO
 * returned null.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetRSSContentInterface;
import net.bralelor.mywotbrowser.rss.RSSContentSyncClient;
import net.bralelor.mywotbrowser.sqlite.TATRSSContent;
import net.bralelor.mywotbrowser.sqlite.TATRSSContentDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class RefreshRSSContentAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private OnGetRSSContentInterface listener;
    private ArrayList<TATRSSContent> TATRSSContents;
    /**
     * Feed id used both by the sync client and by the database lookup.
     */
    private int rss_Id;

    public RefreshRSSContentAsyncTask(Context context, int rss_Id, OnGetRSSContentInterface listener) {
        this.context = context;
        this.listener = listener;
        this.rss_Id = rss_Id;
    }

    @Override
    protected Void doInBackground(Void... params) {
        RSSContentSyncClient rssContentSyncClient = new RSSContentSyncClient(context, rss_Id);
        rssContentSyncClient.queryRSS();

        SQLiteDatabase db = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        TATRSSContents = new TATRSSContentDAO(context, db).getByRSSId(rss_Id);

        if (TATRSSContents == null) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Called on the UI thread with whatever doInBackground stored, including null.
        listener.onGetRSSContentInterface(TATRSSContents);
    }

}
