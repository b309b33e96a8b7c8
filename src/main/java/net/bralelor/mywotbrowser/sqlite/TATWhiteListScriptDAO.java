/*
 * Keeps a second whitelist of domains in the WHISTELISTED_SCRIPT_DOMAINS table, with the same
 * columns as the plain domain whitelist, through a database handle the caller supplies. Inserts
 * and updates both write the current date as formatted by MyWOTCache, together with the
 * ALL_SUBDOMAINS flag. Lookups go by exact domain, or by a substring LIKE filter with optional
 * paging. The private converters build TATWhiteListScript objects from the rows and close each
 * cursor they are given. The list and single-row readers return null both when nothing matches and
 * when they catch an exception.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class TATWhiteListScriptDAO {
    private SQLiteDatabase db;
    public Context context;

    public TATWhiteListScriptDAO(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }

    /**
     * Returns false only if the insert throws. A repeated domain becomes an extra row, and
     * updateDomain can change existing rows in place instead.
     */
    public Boolean insertDomain(String domain,int allSubDomains){
        ContentValues values = new ContentValues();
        values.put("DATE", new MyWOTCache(context).dateToString(new Date()));
        values.put("DOMAIN", domain);
        values.put("ALL_SUBDOMAINS", allSubDomains);
        try {
            db.insert("WHISTELISTED_SCRIPT_DOMAINS", null, values);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Rewrites DATE and ALL_SUBDOMAINS on every row whose DOMAIN equals the argument and leaves
     * the domain text unchanged. It returns the number of rows changed, so 0 tells the caller that
     * no row exists to update.
     */
    public int updateDomain(String domain, int allSubDomains){
        ContentValues values = new ContentValues();
        values.put("DATE", new MyWOTCache(context).dateToString(new Date()));
        values.put("ALL_SUBDOMAINS", allSubDomains);

        return db.update("WHISTELISTED_SCRIPT_DOMAINS", values, "DOMAIN = ?", new String[]{String.valueOf(domain)});
    }

    public TATWhiteListScript getWOTWhiteListByDomainName(String domainName){
        TATWhiteListScript domain_object = null;
        try {
            // Ordering by descending _ID with limit "1" picks the newest row when a domain was
            // stored more than once.
            Cursor cursor = db.query("WHISTELISTED_SCRIPT_DOMAINS", null, "DOMAIN = ?", new String[]{String.valueOf(domainName)}, null, null,"_ID DESC" ,"1");
            domain_object =  cursorToDomain(cursor);
        }catch (Exception e){

        }
        return domain_object;
    }

    public ArrayList<TATWhiteListScript> getWOTWhiteListByFilter(String filter){
        ArrayList<TATWhiteListScript> domain_list = null;
        try {
            // The filter is wrapped in % on both sides, so it matches anywhere inside the domain.
            // Any % or _ the caller includes also acts as a LIKE wildcard.
            Cursor cursor = db.query("WHISTELISTED_SCRIPT_DOMAINS", null, "DOMAIN LIKE ?", new String[]{"%" + filter + "%"}, null, null,"DOMAIN ASC" ,null);
            domain_list =  cursorToDomainList(cursor);
        }catch (Exception e){

        }
        return domain_list;
    }

    public int totalCountByFilter(String filter){
        // This is the total the paged reader can reach for the same filter. Unlike the readers, it
        // lets query errors propagate.
        Cursor cursor = db.query("WHISTELISTED_SCRIPT_DOMAINS", null, "DOMAIN LIKE ?", new String[]{"%" + filter + "%"}, null, null,null ,null);
        int storedDomainCount =  cursor.getCount();
        cursor.close();
        return storedDomainCount;
    }
    public ArrayList<TATWhiteListScript> getWOTWhiteListByFilterOffsetLimit(String filter,int offset,int limit){
        ArrayList<TATWhiteListScript> domain_list = null;
        try {
            // The limit string "offset,count" tells SQLite to skip and then take. Offset 0 with
            // limit 25 gives "0,25", the first 25 matches in alphabetical order.
            Cursor cursor = db.query("WHISTELISTED_SCRIPT_DOMAINS", null, "DOMAIN LIKE ?", new String[]{"%" + filter + "%"}, null, null,
                    "DOMAIN ASC",String.valueOf(offset)+","+String.valueOf(limit));
            domain_list =  cursorToDomainList(cursor);
        }catch (Exception e){
        }
        return domain_list;
    }



    /**
     * moveToFirst moves off the initial before-first position. The cursor is closed whether or not
     * a row was found.
     */
    private TATWhiteListScript cursorToDomain(Cursor cursor) {
        TATWhiteListScript domain = new TATWhiteListScript();
        if (cursor.getCount() == 0) {
            domain = null;
        }else {
            cursor.moveToFirst();
            domain.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
            domain.setAllSubDomains(cursor.getInt(cursor.getColumnIndex("ALL_SUBDOMAINS")));
            domain.setDomain(cursor.getString(cursor.getColumnIndex("DOMAIN")));
            domain.setDate(cursor.getString(cursor.getColumnIndex("DATE")));
        }
        cursor.close();
        return domain;
    }

    /**
     * Each moveToNext advances one row, starting from before the first. When the cursor has no
     * rows the method returns null, not an empty list.
     */
    private ArrayList<TATWhiteListScript> cursorToDomainList(Cursor cursor) {
        ArrayList<TATWhiteListScript> domain_list = new ArrayList<>();
        if (cursor.getCount() == 0) {
            domain_list = null;
        }else {
            while (cursor.moveToNext()){
                TATWhiteListScript domain = new TATWhiteListScript();
                domain.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
                domain.setAllSubDomains(cursor.getInt(cursor.getColumnIndex("ALL_SUBDOMAINS")));
                domain.setDomain(cursor.getString(cursor.getColumnIndex("DOMAIN")));
                domain.setDate(cursor.getString(cursor.getColumnIndex("DATE")));
                domain_list.add(domain);
            }
        }
        cursor.close();
        return domain_list;
    }

    public int removeDomain(String domainName){
        // Removes all rows with exactly this domain and returns the count deleted.
        return db.delete("WHISTELISTED_SCRIPT_DOMAINS", "DOMAIN = ?", new String[]{String.valueOf(domainName)});
    }

}
