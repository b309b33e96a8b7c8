/*
 * Loads the stored items of one RSS feed off the main thread. It syncs from the network first when
 * nothing is stored, or when the newest stored item is more than ten minutes old. doInBackground
 * opens the shared database and reads through TATRSSContentDAO. It may run
 * RSSContentSyncClient.queryRSS and read again, leaving the result in a field. onPostExecute,
 * which AsyncTask runs on the main thread after doInBackground, hands that list to the listener,
 * which may receive null.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.bralelor.mywotbrowser.interfaces.OnGetRSSContentInterface;
import net.bralelor.mywotbrowser.rss.RSSContentSyncClient;
import net.bralelor.mywotbrowser.sqlite.TATRSSContent;
import net.bralelor.mywotbrowser.sqlite.TATRSSContentDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class GetRSSContentAsyncTask extends AsyncTask<Void, Void, Void> {
    private ArrayList<TATRSSContent> TATRSSContents;
    private OnGetRSSContentInterface listener;
    private Context context;
    private int rss_id;

    public GetRSSContentAsyncTask(Context c, int RSS_id, final OnGetRSSContentInterface l) {
        context     = c;
        listener    = l;
        rss_id      = RSS_id;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase database = tatSqlite.open();
        TATRSSContentDAO contentDAO = new TATRSSContentDAO(context, database);

        // A null result is treated as nothing stored for this feed: the branch below syncs once
        // and reads again, without checking the second read.
        TATRSSContents = contentDAO.getByRSSId(rss_id);
        if(TATRSSContents == null){
            RSSContentSyncClient rss_sync_client = new RSSContentSyncClient(context, rss_id);
            rss_sync_client.queryRSS();

            TATRSSContents = contentDAO.getByRSSId(rss_id);
        }else{
            // This call runs before any sync below, on the list that is stored at this moment.
            contentDAO.setRead(rss_id);

            // Only element 0's date is checked against the ten-minute cutoff.
            String last_rss_date= TATRSSContents.get(0).getDate();

            Locale user_locale;
            // getLocales() exists only from API 24 (N); older releases expose the single,
            // deprecated locale field instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                user_locale = context.getResources().getConfiguration().getLocales().get(0);
            else
                user_locale = context.getResources().getConfiguration().locale;

            // The pattern has to match how dates are stored as text; a mismatch throws
            // ParseException and skips the sync.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",user_locale);
            try {
                Date rss_date = dateformat.parse(last_rss_date);
                // Example: with the clock at 12:30:00 the cutoff is 12:20:00, so a newest item
                // dated 12:15:00 compares below it and triggers a sync, while 12:25:00 does not.
                Date ten_minutes = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10));

                if(rss_date.compareTo(ten_minutes) < 0){
                    // Older than 10 minutes: sync
                    RSSContentSyncClient rss_sync_client = new RSSContentSyncClient(context, rss_id);
                    rss_sync_client.queryRSS();
                }
                // Read again in both cases so the list reflects any rows the sync wrote.
                TATRSSContents = contentDAO.getByRSSId(rss_id);
            } catch (ParseException e) {
                // On a parse failure the list read at the top is kept and no sync happens.
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.onGetRSSContentInterface(TATRSSContents);
    }

}
