/*
 * Reads and writes rows of the TABS table through a database handle supplied by the caller. Most
 * queries filter on IS_PRIVATE, taken from WebViewActivity.anonymous_mod at call time, so normal
 * and anonymous tabs form two separate lists. getAllTabs, getTabIds, updateTabs, updateTabsTitle
 * and removeTabs ignore that flag. insertTabs creates a placeholder row, and updateTabs later
 * fills it with the title, URL, domain and serialized WebView state. Rows are read through
 * cursorToTab or cursorToTabs, which close the cursor and return null when nothing matched.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.utils.TATTools;

public class TATTabsDAO {
	
	/**
	 * The handle belongs to the caller; nothing here closes it.
	 */
	private SQLiteDatabase db;
	public Context context;
	

	public TATTabsDAO(Context contexte, SQLiteDatabase db) {
		this.context = contexte;	
		this.db = db;		   
	}
	
	
	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails. The empty list and empty
	 * domain satisfy the NOT NULL columns until updateTabs runs.
	 */
	public long insertTabs() {
				
		//A new empty tab always has an about:blank TITLE
		ContentValues value = new ContentValues();
		value.put(TATSqlite.COL_WEBBACK_FORWARD_LIST, "");
		value.put(TATSqlite.COL_IS_PRIVATE, WebViewActivity.anonymous_mod ? 1 : 0);
		value.put(TATSqlite.COL_TITLE, "about:blank");
		value.put(TATSqlite.COL_DOMAIN,	"");
		value.put(TATSqlite.COL_URL, "about:blank");	
		value.put(TATSqlite.COL_DATE, new MyWOTCache(context).dateToString(new Date()));										
		return db.insert(TATSqlite.TABLE_TABS, null, value);
	}
	
	
	public int countTabs() {
		int is_private = WebViewActivity.anonymous_mod ? 1 : 0;
		// The private flag is compared as a quoted string. SQLite converts it to a number against
		// the INTEGER column, so "1" matches 1.
		Cursor c = db.query(TATSqlite.TABLE_TABS, null, TATSqlite.COL_IS_PRIVATE + " = " + "\"" + is_private + "\"", null, null, null, null);
		int result = c.getCount();
		c.close();
		return result;				
	}
	
	public TATTabs getTabsById(long id) {
		int is_private = WebViewActivity.anonymous_mod ? 1 : 0;
		TATTabs result = null;
	
		try {
			// A limit of "1" returns at most one row. If the id belongs to the other mode, or any
			// exception is swallowed, the method returns null.
			Cursor c = db.query(TATSqlite.TABLE_TABS, null, TATSqlite.COL_ID_INT + " = " + "\"" + id + "\" AND " +
					TATSqlite.COL_IS_PRIVATE + " = " + "\"" + is_private + "\"" , null, null, null, null, "1");						
			result = cursorToTab(c);					
		}
		catch(Exception e) {
		}
		
		return result;				
	}		 	
	
	// When a webpage is saved or update, it always is there backforward list which is saved
	public int updateTabs(long tabsId, Bundle webViewBundle, String title, String url) {
		// A null title or URL is stored as "about:blank". Returns the number of rows updated, so 0
		// when tabsId no longer exists.
		ContentValues value = new ContentValues();	
				
		value.put(TATSqlite.COL_DATE, new MyWOTCache(context).dateToString(new Date()));
		if (title != null) value.put(TATSqlite.COL_TITLE, title);
		else value.put(TATSqlite.COL_TITLE,	"about:blank");
		
		if (url != null) value.put(TATSqlite.COL_URL, url);
		else value.put(TATSqlite.COL_URL, "about:blank");
		
		String domain = null;
		try {
			// A URISyntaxException leaves domain null, which then becomes "".
			domain = TATTools.getDomainName(url);
		}
		catch(URISyntaxException e) {}
		
		if (domain == null) domain = "";
		value.put(TATSqlite.COL_DOMAIN,	domain);
		
		String webBackForwardList_serialized = TATTools.serializeBundle(webViewBundle);
		
		// An empty string keeps the NOT NULL list column satisfied when serialization yields null.
		if (webBackForwardList_serialized == null) webBackForwardList_serialized = "";
		
        value.put(TATSqlite.COL_WEBBACK_FORWARD_LIST, webBackForwardList_serialized);
		// Matches on id alone, so it updates the tab whatever its private flag.
		return db.update(TATSqlite.TABLE_TABS, value, TATSqlite.COL_ID_INT + " = " +tabsId, null);				
	}
	
	public ArrayList<Integer> getTabIds() {
		ArrayList<Integer> tabIds = new ArrayList<Integer>();
		
		try{
			// Returns ids across both modes, or null when the table is empty or the query throws,
			// rather than an empty list.
			Cursor c = db.query(true, TATSqlite.TABLE_TABS, new String[]{TATSqlite.COL_ID_INT}, null, null, TATSqlite.COL_ID_INT, null, null, null);				
			if (c.getCount() == 0) {
				tabIds = null;
			}
			else {
                while (c.moveToNext()) {
                	tabIds.add(c.getInt(c.getColumnIndex(TATSqlite.COL_ID_INT)));	                    
                }
            }		
            c.close();
		}
		catch(Exception e) { tabIds = null; }
		
		return tabIds;				
	}	
	

	
	/**
	 * Targets the tab in WebViewActivity.currentTabsId. A null title is stored as "" here, not
	 * "about:blank" as in updateTabs.
	 */
	public int updateTabsTitle(String title) {
		ContentValues value = new ContentValues();	

		value.put(TATSqlite.COL_DATE, new MyWOTCache(context).dateToString(new Date()));
		if (title != null) value.put(TATSqlite.COL_TITLE, title);
		else value.put(TATSqlite.COL_TITLE,	"");		
		return db.update(TATSqlite.TABLE_TABS, value, TATSqlite.COL_ID_INT + " = " + WebViewActivity.currentTabsId, null);				
	}
	
	
	public ArrayList<TATTabs> getTabs() {
		int is_private = WebViewActivity.anonymous_mod ? 1 : 0;
		ArrayList<TATTabs> result = null;
		try {
			// Newest DATE first within the current mode; null when no tab matches or on error.
			Cursor c = db.query(TATSqlite.TABLE_TABS, null, TATSqlite.COL_IS_PRIVATE + " = " + "\"" + is_private + "\"", null, null, null, TATSqlite.COL_DATE + " DESC", null);				
			result = cursorToTabs(c);
		}
		catch(Exception e) {
		}	
		
		return result;					
	}
	

	public ArrayList<TATTabs> getAllTabs() {
		ArrayList<TATTabs> result = null;
		
		try {
			// Same ordering as getTabs, but covers normal and private tabs together.
			Cursor c = db.query(TATSqlite.TABLE_TABS, null, null, null, null, null, TATSqlite.COL_DATE + " DESC", null);				
			result = cursorToTabs(c);			
		}
		catch(Exception e) {
		}
		
		return result;					
	}
	
	
	public TATTabs getLastTabs() {
		int is_private = WebViewActivity.anonymous_mod ? 1 : 0;
		TATTabs result = null;
	
		try {
			// The newest tab of the current mode, or null.
			Cursor c = db.query(TATSqlite.TABLE_TABS, null, TATSqlite.COL_IS_PRIVATE + " = " + "\"" + is_private + "\"", null, null, null, TATSqlite.COL_DATE + " DESC", "1");						
			result = cursorToTab(c);					
		}
		catch(Exception e) {
		}
		
		return result;				
	}	

	
	public TATTabs getTabsAtStartingPage() {
		int is_private = WebViewActivity.anonymous_mod ? 1 : 0;
		TATTabs result = null;
	
		try {
			// LIKE with no wildcard matches a title equal to this text, ignoring ASCII case, and
			// keeps only the newest such tab.
			Cursor c = db.query(TATSqlite.TABLE_TABS, null, TATSqlite.COL_IS_PRIVATE + " = " + "\"" + is_private + "\"" + " AND " + TATSqlite.COL_TITLE + " LIKE " + "\"" + "Tap&Trust Browser" +  "\"", null, null, null, TATSqlite.COL_DATE + " DESC", "1");						
			result = cursorToTab(c);					
		}
		catch(Exception e) {
		}
		
		return result;				
	}			
	
	
	///////////////////////////////////////////////////////////////////////////////////////////
    //                         Convertir un curseur en un Tabss
    ///////////////////////////////////////////////////////////////////////////////////////////
    private TATTabs cursorToTab (Cursor c) {
    	// Reads only the first row and closes the cursor, so the caller must not use it
    	// afterwards.
    	TATTabs result = new TATTabs();    	    	
        if (c.getCount() == 0) {
        	result = null;
        }
        else {
        	c.moveToFirst();
        	result.setId(c.getInt(c.getColumnIndex(TATSqlite.COL_ID_INT)));    
        	result.setWebBackForwardList(c.getString(c.getColumnIndex(TATSqlite.COL_WEBBACK_FORWARD_LIST)));
        	result.setIsPrivate(c.getInt(c.getColumnIndex(TATSqlite.COL_IS_PRIVATE)));    	    	
        	result.setTitle(c.getString(c.getColumnIndex(TATSqlite.COL_TITLE)));
        	result.setDate(c.getString(c.getColumnIndex(TATSqlite.COL_DATE)));
        	result.setDomain(c.getString(c.getColumnIndex(TATSqlite.COL_DOMAIN)));
        	result.setUrl(c.getString(c.getColumnIndex(TATSqlite.COL_URL)));      	
        }         	
        c.close();
        return result;
    }	
	
	
	private ArrayList<TATTabs>  cursorToTabs (Cursor c) {
    	ArrayList<TATTabs> tabs_list = new ArrayList<TATTabs>();
    	
        if (c.getCount() == 0) {
        	tabs_list = null;
        }
        else {
        	TATTabs result = null;
        	
    		// A new cursor sits before the first row, so the first moveToNext lands on row 0.
    		while (c.moveToNext()) {
    			result = new TATTabs();    		
    			result.setId(c.getInt(c.getColumnIndex(TATSqlite.COL_ID_INT)));		
    			result.setWebBackForwardList(c.getString(c.getColumnIndex(TATSqlite.COL_WEBBACK_FORWARD_LIST)));
    			result.setTitle(c.getString(c.getColumnIndex(TATSqlite.COL_TITLE)));    		
    			result.setIsPrivate(c.getInt(c.getColumnIndex(TATSqlite.COL_IS_PRIVATE)));
    			result.setDate(c.getString(c.getColumnIndex(TATSqlite.COL_DATE)));
    			result.setDomain(c.getString(c.getColumnIndex(TATSqlite.COL_DOMAIN)));
    			result.setUrl(c.getString(c.getColumnIndex(TATSqlite.COL_URL)));        	
    			tabs_list.add(result);
    		}
        }         	
        c.close();
        return tabs_list;
    }		
	
	
	public int removeTabs(long id) {
		// Deletes by id whatever the tab's mode, and returns the number of rows removed.
		return db.delete(TATSqlite.TABLE_TABS, TATSqlite.COL_ID_INT + " = \"" + id + "\"", null);							
	}

	
	public int removeAllAnonymousTab() {
		// Removes every private tab, whatever the current mode.
		return db.delete(TATSqlite.TABLE_TABS, TATSqlite.COL_IS_PRIVATE + " = \"" + 1 + "\"", null);							
	}
	
	
	public int removeAllTabs() {
		// Removes only the tabs of the current mode: private ones in anonymous mode, otherwise
		// normal ones.
		return WebViewActivity.anonymous_mod ? db.delete(TATSqlite.TABLE_TABS, TATSqlite.COL_IS_PRIVATE + " = \"" + 1 + "\"", null) : db.delete(TATSqlite.TABLE_TABS, TATSqlite.COL_IS_PRIVATE + " = \"" + 0 + "\"", null);							
	}
	
}
