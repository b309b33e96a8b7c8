/*
 * Stores and reads whitelisted domains in the WHISTELISTED_DOMAINS SQLite table, using a database
 * handle the caller supplies. Each insert stamps the row with the current date as a string
 * formatted by MyWOTCache. Reads go either by exact domain or by a substring LIKE filter,
 * optionally paged with an offset and limit. Every read path turns rows into TATWhiteList objects
 * through the two private converters, which also close the cursor. The list and single-row readers
 * return null both for an empty result and for any exception they catch.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class TATWhiteListDAO {
    private SQLiteDatabase db;
    public Context context;

    public TATWhiteListDAO(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }

    /**
     * Returns false only when the insert call throws; otherwise it returns true. Inserting a
     * domain that is already present adds another row rather than replacing the first one.
     */
    public Boolean insertDomain(String domain,int allSubDomains){
        ContentValues values = new ContentValues();
        values.put("DATE", new MyWOTCache(context).dateToString(new Date()));
        values.put("DOMAIN", domain);
        values.put("ALL_SUBDOMAINS", allSubDomains);
        try {
            db.insert("WHISTELISTED_DOMAINS", null, values);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public TATWhiteList getWOTWhiteListByDomainName(String domainName){
        TATWhiteList domain_object = null;
        try {
            // When the same domain was stored more than once, ordering by _ID descending with
            // limit "1" returns the most recently inserted row.
            Cursor cursor = db.query("WHISTELISTED_DOMAINS", null, "DOMAIN = ?", new String[]{String.valueOf(domainName)}, null, null,"_ID DESC" ,"1");
            domain_object =  cursorToDomain(cursor);
        }catch (Exception e){

        }
        return domain_object;
    }

    public ArrayList<TATWhiteList> getWOTWhiteListByFilter(String filter){
        ArrayList<TATWhiteList> domain_list = null;
        try {
            // The pattern matches the filter anywhere in DOMAIN. For example, "ex" matches
            // "example.com" and "next.org". An empty filter becomes "%%", which matches every
            // non-null domain.
            Cursor cursor = db.query("WHISTELISTED_DOMAINS", null, "DOMAIN LIKE ?", new String[]{"%" + filter + "%"}, null, null,"DOMAIN ASC" ,null);
            domain_list =  cursorToDomainList(cursor);
        }catch (Exception e){

        }
        return domain_list;
    }

    public int totalCountByFilter(String filter){
        // This uses the same LIKE pattern as the filter readers, so the count agrees with the
        // total the pages can reach. There is no try/catch, so a query error reaches the caller.
        Cursor cursor = db.query("WHISTELISTED_DOMAINS", null, "DOMAIN LIKE ?", new String[]{"%" + filter + "%"}, null, null,null ,null);
        int storedDomainCount =  cursor.getCount();
        cursor.close();
        return storedDomainCount;
    }
    public ArrayList<TATWhiteList> getWOTWhiteListByFilterOffsetLimit(String filter,int offset,int limit){
        ArrayList<TATWhiteList> domain_list = null;
        try {
            // SQLite reads a limit of the form "offset,count" as skip-then-take. With offset 20
            // and limit 10 the string is "20,10", which returns rows 21 to 30 in DOMAIN order.
            Cursor cursor = db.query("WHISTELISTED_DOMAINS", null, "DOMAIN LIKE ?", new String[]{"%" + filter + "%"}, null, null,
                    "DOMAIN ASC",String.valueOf(offset)+","+String.valueOf(limit));
            domain_list =  cursorToDomainList(cursor);
        }catch (Exception e){
        }
        return domain_list;
    }

    public int getAllCount(){
        Cursor cursor = db.query("WHISTELISTED_DOMAINS", null, null, null, null, null,null);
        int storedDomainCount =  cursor.getCount();
        cursor.close();
        return storedDomainCount;
    }

    /**
     * A new cursor sits before the first row, so moveToFirst is needed before reading. The cursor
     * is closed in both branches, so the caller must not use it afterwards.
     */
    private TATWhiteList cursorToDomain(Cursor cursor) {
        TATWhiteList domain = new TATWhiteList();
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
     * The loop starts from the unread position, so the first moveToNext lands on row one. Zero
     * rows give null rather than an empty list.
     */
    private ArrayList<TATWhiteList> cursorToDomainList(Cursor cursor) {
        ArrayList<TATWhiteList> domain_list = new ArrayList<>();
        if (cursor.getCount() == 0) {
            domain_list = null;
        }else {
            while (cursor.moveToNext()){
                TATWhiteList domain = new TATWhiteList();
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
        // Deletes every row whose domain matches exactly, duplicates included, and returns how
        // many rows were removed; 0 means none matched.
        return db.delete("WHISTELISTED_DOMAINS", "DOMAIN = ?", new String[]{String.valueOf(domainName)});
    }

}
