/*
 * Fetches one filtered page of the script whitelist through TATWhiteListScriptDAO off the main
 * thread. It also fetches the total number of entries matching that filter. doInBackground stores
 * both results in fields. onPostExecute, run by AsyncTask on the main thread afterwards, passes
 * them together to the listener.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.interfaces.OnGetWhiteListScriptInterface;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScript;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScriptDAO;

public class GetWhiteListScriptAsyncTask extends AsyncTask<Void, Void, Void> {
    private String filter;
    private int offset;
    private int limit;
    private int totalCount;
    private ArrayList<TATWhiteListScript> whiteListScripts;
    private OnGetWhiteListScriptInterface listener;
    private Context context;

    public GetWhiteListScriptAsyncTask(Context c, String f, int off, int lim, final OnGetWhiteListScriptInterface l) {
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
        TATWhiteListScriptDAO whiteListScriptDAO = new TATWhiteListScriptDAO(context, database);

        // offset and limit go to the page query only; the count query sees just the filter, so it
        // stays the same whichever page is requested.
        whiteListScripts = whiteListScriptDAO.getWOTWhiteListByFilterOffsetLimit(filter, offset, limit);
        totalCount = whiteListScriptDAO.totalCountByFilter(filter);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The listener gets whatever the DAO calls returned, including a null list.
        listener.onGetWhiteListScriptInterface(whiteListScripts, totalCount);
    }

}
