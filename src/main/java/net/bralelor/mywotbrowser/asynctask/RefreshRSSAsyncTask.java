/*
 * Refreshes every feed stored under a given tag and annotates each one with its entry counts. In
 * the background it loads the tagged feeds from the SQLite database, runs a sync for each feed,
 * then counts that feed's stored entries and its unread ones. The annotated list goes to the
 * listener on the UI thread, or null if the tag lookup returned null.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetRSSInterface;
import net.bralelor.mywotbrowser.rss.RSSContentSyncClient;
import net.bralelor.mywotbrowser.sqlite.TATRSS;
import net.bralelor.mywotbrowser.sqlite.TATRSSContent;
import net.bralelor.mywotbrowser.sqlite.TATRSSContentDAO;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class RefreshRSSAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private OnGetRSSInterface listener;
    /**
     * Filled in doInBackground and read in onPostExecute; it stays null if getAllByTag returned
     * null.
     */
    private ArrayList<TATRSS> TATRSSes;
    private String tag;

    public RefreshRSSAsyncTask(Context context, String tag, OnGetRSSInterface listener) {
        this.context = context;
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDatabase db = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        TATRSSDAO rssDAO = new TATRSSDAO(context, db);
        TATRSSes = rssDAO.getAllByTag(tag);
        if (TATRSSes != null) {
            for (TATRSS feed : TATRSSes) {
                RSSContentSyncClient rssSyncClient = new RSSContentSyncClient(context, feed.getId());
                // The sync call runs before the entries are read, so the counts come from the
                // database after it returns.
                rssSyncClient.queryRSS();

                ArrayList<TATRSSContent> RSSContents = new TATRSSContentDAO(context, db).getByRSSId(feed.getId());

                // When no entry list comes back, the feed keeps whatever unread and total values
                // it already had.
                if (RSSContents != null) {
                    int total = RSSContents.size();
                    int unread = 0;

                    for (TATRSSContent RSSContent : RSSContents) {
                        // An entry counts as unread when getIsRead() is 0; with five entries of
                        // which two are 0, unread is 2 and total is 5.
                        if (RSSContent.getIsRead() == 0) {
                            unread++;
                        }
                    }

                    feed.setUnread(unread);
                    feed.setTotal(total);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        listener.onGetRSSInterface(TATRSSes);
    }

}
