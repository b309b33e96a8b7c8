/*
 * Adds a domain to the domain whitelist, or removes it, off the main thread, then reports the list
 * position to the listener on the main thread. The listener gets only the position, never the
 * action or the outcome. It is called the same way for removals, skipped inserts and unknown
 * action codes.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import net.bralelor.mywotbrowser.interfaces.OnDeleteDomainInterface;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteList;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListDAO;

public class ManageWhiteListAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Action codes for actionType; other values fall through the switch without touching the
     * database.
     */
    public static final int ACTION_REMOVE_DOMAIN    = 0;
    public static final int ACTION_INSERT_DOMAIN    = 1;

    private String domain;
    private int actionType;
    private int position;
    private OnDeleteDomainInterface listener;
    private Context context;

    public ManageWhiteListAsyncTask(Context c, int action, String d, int pos, final OnDeleteDomainInterface l) {
        context     = c;
        actionType  = action;
        domain      = d;
        position    = pos;
        listener    = l;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        TATSqlite tatSqlite = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase database = tatSqlite.open();
        TATWhiteListDAO whiteListDAO = new TATWhiteListDAO(context, database);

        switch (actionType){
            case ACTION_INSERT_DOMAIN:
                TATWhiteList isWhiteListed = whiteListDAO.getWOTWhiteListByDomainName(domain);

                // An insert happens only when no row exists or the found row has no date. A row
                // with a date counts as already whitelisted and is left unchanged, so repeating
                // the insert adds nothing.
                if(isWhiteListed == null || isWhiteListed.getDate() == null){
                    whiteListDAO.insertDomain(domain, 0);
                }

                break;

            case ACTION_REMOVE_DOMAIN:
                // Removal is keyed by the domain string, with no lookup first.
                whiteListDAO.removeDomain(domain);
                break;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.onDeleteDomainInterface(position);
    }

}
