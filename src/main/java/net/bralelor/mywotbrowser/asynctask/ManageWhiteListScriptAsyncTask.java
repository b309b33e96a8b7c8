/*
 * Maintains the script whitelist off the main thread. A domain can be added alone, added with all
 * its subdomains, or removed, and the listener is then given the list position on the main thread.
 * Both insert actions first look the domain up; a row counts as present only when it has a date.
 * The value written for allSubDomains is 0 for a plain insert and 1 for a whole-domain insert.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import net.bralelor.mywotbrowser.interfaces.OnDeleteDomainInterface;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScript;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScriptDAO;

public class ManageWhiteListScriptAsyncTask extends AsyncTask<Void, Void, Void> {

    public static final int ACTION_REMOVE_DOMAIN            = 0;
    public static final int ACTION_INSERT_DOMAIN            = 1;
    /**
     * Unlike the plain insert, this action can also upgrade an existing row.
     */
    public static final int ACTION_INSERT_WHOLE_DOMAIN      = 2;

    private String domain;
    private int actionType;
    private int position;
    private OnDeleteDomainInterface listener;
    private Context context;

    public ManageWhiteListScriptAsyncTask(Context c, int action, String d, int pos, final OnDeleteDomainInterface l) {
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
        TATWhiteListScriptDAO whiteListScriptDAO = new TATWhiteListScriptDAO(context, database);

        switch (actionType){
            case ACTION_INSERT_DOMAIN:
                TATWhiteListScript isWhiteListed = whiteListScriptDAO.getWOTWhiteListByDomainName(domain);

                // A present row is never changed here, so a plain insert does not reset a row
                // already set to 1 back to 0.
                if(isWhiteListed == null || isWhiteListed.getDate() == null){
                    whiteListScriptDAO.insertDomain(domain, 0);
                }

                break;

            case ACTION_INSERT_WHOLE_DOMAIN:
                TATWhiteListScript isWhiteListed_2 = whiteListScriptDAO.getWOTWhiteListByDomainName(domain);

                // Cases: no row, or a row without a date, is inserted with 1. A dated row with
                // allSubDomains 0 is updated to 1. A dated row with any other value is left as it
                // is.
                if(isWhiteListed_2 == null || isWhiteListed_2.getDate() == null){
                    whiteListScriptDAO.insertDomain(domain, 1);
                }
                else if(isWhiteListed_2.getAllSubDomains() == 0){
                    whiteListScriptDAO.updateDomain(domain, 1);
                }

                break;

            case ACTION_REMOVE_DOMAIN:
                // Removal is keyed by the domain string and does not check allSubDomains.
                whiteListScriptDAO.removeDomain(domain);
                break;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Called for every action, including unknown codes, with only the position.
        listener.onDeleteDomainInterface(position);
    }

}
