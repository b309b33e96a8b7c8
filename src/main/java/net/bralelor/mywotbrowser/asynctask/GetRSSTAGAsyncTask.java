/*
 * Builds the list of RSS tags off the main thread, with an unread total on each, and delivers it
 * to the listener on the main thread. getByRSSTAG supplies the tag entries and getAllByTag the
 * feeds behind each tag. TATRSSContentDAO.getUnread supplies the count for each feed. Both DAOs
 * work on the one database opened at the start of doInBackground.
 */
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

public class GetRSSTAGAsyncTask extends AsyncTask<Void, Void, Void> {
    private ArrayList<TATRSS> TATRSSes;
    private OnGetRSSInterface listener;
    private Context context;

    public GetRSSTAGAsyncTask(Context c, final OnGetRSSInterface l) {
        context     = c;
        listener    = l;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase database = tatSqlite.open();

        TATRSSDAO rssDAO             = new TATRSSDAO(context, database);
        TATRSSes                     = rssDAO.getByRSSTAG();

        // A tag's unread count is that of the items of all its feeds.
        if (TATRSSes != null) {
            TATRSSContentDAO contentDAO = new TATRSSContentDAO(context, database);
            for (TATRSS tag : TATRSSes) {
                int unread = 0;
                // Example: a tag whose feeds report 3 and 2 unread gets setUnread(5); a tag whose
                // lookup returns no feeds gets 0.
                for (TATRSS feed : rssDAO.getAllByTag(tag.getTag())) {
                    unread += contentDAO.getUnread(feed.getId());
                }
                tag.setUnread(unread);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // When getByRSSTAG returned null no counts are computed and the listener receives null.
        listener.onGetRSSInterface(TATRSSes);
    }

}
