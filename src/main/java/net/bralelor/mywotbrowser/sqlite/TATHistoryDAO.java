/*
 * Records visited pages in the WEBVIEW_HISTORY table, each row stamped with the current time and
 * the id of the active tab. It reads them back per tab, by URL substring, or as a top-ten visit
 * count. Reads pass their cursor to cursorToHistory, cursorToHistoryList or
 * cursorToHistoryCountList, which copy the columns into TATHistory objects and close it. Queries
 * sort by the DATE text descending, so offset 0 is the newest visit. The list and single-row reads
 * return null for an empty result or a thrown exception.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class TATHistoryDAO {

	/**
	 * Open database handle from the caller; nothing here closes it.
	 */
	private SQLiteDatabase db;
	/**
	 * Only used to build a MyWOTCache for the insert timestamp.
	 */
	public Context context;
	
	public TATHistoryDAO(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}
	
	/**
	 * A page without a domain is not stored and 0 is returned instead of a row id. The tab id
	 * comes from WebViewActivity.currentTabsId at insert time, not from the History object.
	 */
	public long insertHistory(History history)
	{
		
		ContentValues values = new ContentValues();
		if (history.getDomain() == null){
			return 0;
		}else{

			values.put("DATE", new MyWOTCache(context).dateToString(new Date()));				
			values.put("DOMAIN", history.getDomain());
			values.put("TITLE", history.getTitle());
			values.put("TABS_ID", WebViewActivity.currentTabsId);
			values.put("URL", history.getUrl());

			
			return db.insert("WEBVIEW_HISTORY", null, values);
		}
		
		
	}
	
	/**
	 * Newest row across all tabs, or null when the history is empty.
	 */
	public TATHistory getLastHistory() {
		
		
		TATHistory history = null;
		try{
			Cursor c = db.query("WEBVIEW_HISTORY", null, null, null, null, null, "DATE DESC", "1");
			
			history =  cursorToHistory(c);
		}catch(Exception e){
			
		}
		return history;
	}
	
	public ArrayList<TATHistory> mostVisited() {
		
		ArrayList<TATHistory> list = null;
		try{
			// Groups rows by URL and keeps the ten URLs with the most visits. SQLite fills each
			// group's other columns from one of its rows, and the count is exposed as COUNT_ENTRY
			// for cursorToHistoryCountList.
			String sql ="SELECT *, count(URL) as COUNT_ENTRY FROM WEBVIEW_HISTORY GROUP BY URL ORDER BY count(URL) DESC LIMIT 10;";
			Cursor c = db.rawQuery(sql, null); 
			
			list =  cursorToHistoryCountList(c);
		}catch(Exception e){
			list = null;
		}
		return list;
	}
	
	/**
	 * Filters on URL only, like the getWOTHistoryByFilter methods, so it counts the rows they page
	 * through, with repeat visits counted separately.
	 */
	public int totalCountByFilter(String filter)
	{
		Cursor c = db.query("WEBVIEW_HISTORY", null, "URL" + 
												" LIKE ?", new String[]{"%" + filter + "%"}, null, null, null, null);
		int result = c.getCount();
		c.close();
		return result; 
	}	
	
	/**
	 * Distinct domains over all tabs; null when the history is empty or the query throws.
	 */
	public ArrayList<String> getUniqDomains()
	{
		ArrayList<String> listOfDomains = new ArrayList<String>();

		try{
			
			
			Cursor c = db.query(true,
                    "WEBVIEW_HISTORY", 
                    new String[]{"DOMAIN"}, 
                    null,
                    null,
                    "DOMAIN", 
                    null, null, null); 
						

			if (c.getCount() == 0){
				listOfDomains = null;
			}else{
				while (c.moveToNext()){
					listOfDomains.add(c.getString(c.getColumnIndex("DOMAIN")));
				}
			}
			c.close();

		}
		catch(Exception e){
			listOfDomains = null;
		}
		return listOfDomains;
	}
	
	
	/**
	 * Position counts back from the tab's newest visit: 0 is the latest, and 2 becomes LIMIT
	 * "2,1", the third newest.
	 */
	public TATHistory getHistoryByPositionByTabs(long position, long tabs_id) {
		TATHistory history = null;
		try{
			
			Cursor c = db.query("WEBVIEW_HISTORY", null, "TABS_ID = \"" + tabs_id + "\"", null, null, null, "DATE DESC", String.valueOf(position)+",1");
			history =  cursorToHistory(c);
		}catch(Exception e){}
		return history;
	}	
	
	/**
	 * Returns the tab's row count, or 0 if the query throws.
	 */
	public int getCountEntry(long tabs_id)
	{
		int count=0;
		try{
			Cursor c = db.query("WEBVIEW_HISTORY", null, "TABS_ID = \"" + tabs_id + "\"", null, null, null, "DATE ASC", null);
			count =  cursorCountToHistory(c);
		}catch(Exception e){}
		return count;
	}
	
	public TATHistory getLasHistoryByTabsId(long id) 
	{
		TATHistory history = null;
		try{
			Cursor c = db.query("WEBVIEW_HISTORY", null, "TABS_ID = \"" + id + "\"", null, null, null, "DATE DESC", "1");
			
			history =  cursorToHistory(c); 
		}catch(Exception e){}
		return history;
	}
	
	
	public TATHistory getBeforeLastHistoryByTabsId(long id) 
	{
		TATHistory history = null;
		try{
			// LIMIT "1,1" skips the tab's newest row and returns the one before it, or null when
			// the tab has fewer than two rows.
			Cursor c = db.query("WEBVIEW_HISTORY", null, "TABS_ID = \"" + id + "\"", null, null, null, "DATE DESC", "1,1");
			
			history =  cursorToHistory(c);
		}catch(Exception e){}
		return history;
	}
	

	public ArrayList<TATHistory> getWOTHistoryByFilterOffsetLimit(String filter, int offset, int limit) 
	{
		ArrayList<TATHistory> list = null;
		
		try
		{
			
			String limit_s = String.valueOf(limit);
			// Skips offset matches and returns up to limit more, newest first; e.g. offset 10 and
			// limit 10 give matches 11 to 20.
			Cursor c = db.query("WEBVIEW_HISTORY", null, "URL" + 
					" LIKE ?", new String[]{"%" + filter + "%"}, null, null, "DATE DESC", String.valueOf(offset)+","+limit_s);

			list = cursorToHistoryList(c);
		}
		catch(Exception e)
		{
			list = null;
		}
		return list;
	}	
	public ArrayList<TATHistory> getWOTHistoryByFilterLimited(String filter, int limit) 
	{
		
		ArrayList<TATHistory> list = null;
		
		try
		{
			String limit_s = String.valueOf(limit);
			// Same filter without an offset: the limit newest matching rows, repeats of a URL
			// included.
			Cursor c = db.query("WEBVIEW_HISTORY", null, "URL" + 
					" LIKE ?", new String[]{"%" + filter + "%"}, null, null, "DATE DESC", limit_s);

			list = cursorToHistoryList(c);

			
		}
		catch(Exception e)
		{
			list = null;
		}
		return list;
	}	
	
	public ArrayList<TATHistory> getWOTHistoryByFilterLimitedUniq(String filter, int limit) 
	{
		
		ArrayList<TATHistory> list = null;
		
		try
		{
			String limit_s = String.valueOf(limit);
			// Grouping by URL keeps one row per URL, so the limit counts distinct addresses rather
			// than visits.
			Cursor c = db.query("WEBVIEW_HISTORY", null, "URL" + 
					" LIKE ?", new String[]{"%" + filter + "%"}, "URL", null, "DATE DESC", limit_s);

			list = cursorToHistoryList(c);

			
		}
		catch(Exception e)
		{
			list = null;
		}
		return list;
	}		

	
	public ArrayList<TATHistory> getWOTHistoryByFilter(String filter) 
	{
		
		ArrayList<TATHistory> list = null;
		
		try
		{
			// No limit: every matching visit, newest first, or null when none match.
			Cursor c = db.query("WEBVIEW_HISTORY", null, "URL" + 
					" LIKE ?", new String[]{"%" + filter + "%"}, null, null, "DATE DESC", null);
			

			
			list = cursorToHistoryList(c);
		}
		catch(Exception e)
		{
			list = null;
		}
		return list;
	}
	
	/**
	 * Runs the same query as getLastHistory.
	 */
	public TATHistory getHistory() {
		
		
		TATHistory history = null;
		try{
			Cursor c = db.query("WEBVIEW_HISTORY", null, null, null, null, null, "DATE DESC", "1");
			
			
			history =  cursorToHistory(c);
		}catch(Exception e){
			
		}
		return history;
	}
	
	/**
	 * Reads only the first row, relying on the callers' limit of one; null for zero rows; closes
	 * the cursor either way.
	 */
	private TATHistory cursorToHistory(Cursor c) {
				

	
		TATHistory history = new TATHistory();

		if (c.getCount() == 0){
			history = null;
		}else{
		 //Since there can only be one result, we'll move to first row and return the value
			c.moveToFirst();
			
			history.setId(c.getInt(c.getColumnIndex("_ID")));
			history.setTitle(c.getString(c.getColumnIndex("TITLE")));
			history.setUrl(c.getString(c.getColumnIndex("URL")));
			history.setTabId(c.getInt(c.getColumnIndex("TABS_ID")));
			history.setDomain(c.getString(c.getColumnIndex("DOMAIN")));		
			history.setDate(c.getString(c.getColumnIndex("DATE")));

		}
		c.close();
	
		return history;
	}
	
	private int cursorCountToHistory(Cursor c) {

		int result = c.getCount();
		
		c.close();
		return result;
	}
	
	/**
	 * Same mapping as cursorToHistoryList plus COUNT_ENTRY, which only the mostVisited query
	 * provides.
	 */
	private ArrayList<TATHistory> cursorToHistoryCountList(Cursor c) {

		
		ArrayList<TATHistory> webViewHistories = new ArrayList<TATHistory>();

		if (c.getCount() == 0){
			webViewHistories = null;
		}else{
			while (c.moveToNext()) {
				TATHistory history = new TATHistory();
				
				history.setId(c.getInt(c.getColumnIndex("_ID")));				
				history.setTitle(c.getString(c.getColumnIndex("TITLE")));
				history.setUrl(c.getString(c.getColumnIndex("URL")));
				history.setTabId(c.getInt(c.getColumnIndex("TABS_ID")));				
				history.setDomain(c.getString(c.getColumnIndex("DOMAIN")));
				history.setDate(c.getString(c.getColumnIndex("DATE")));	
				history.setCountEntries(c.getInt(c.getColumnIndex("COUNT_ENTRY")));	
				webViewHistories.add(history);
			}
		}
		c.close();

		return webViewHistories;
	}
	
	/**
	 * Returns null rather than an empty list when there are no rows, and closes the cursor.
	 */
	private ArrayList<TATHistory> cursorToHistoryList(Cursor c) {

		
		ArrayList<TATHistory> webViewHistories = new ArrayList<TATHistory>();

		if (c.getCount() == 0){
			webViewHistories = null;
		}else{
			while (c.moveToNext()) {
				TATHistory history = new TATHistory();
				
				history.setId(c.getInt(c.getColumnIndex("_ID")));				
				history.setTitle(c.getString(c.getColumnIndex("TITLE")));
				history.setUrl(c.getString(c.getColumnIndex("URL")));
				history.setTabId(c.getInt(c.getColumnIndex("TABS_ID")));				
				history.setDomain(c.getString(c.getColumnIndex("DOMAIN")));
				history.setDate(c.getString(c.getColumnIndex("DATE")));	
				webViewHistories.add(history);
			}
		}
		c.close();

		return webViewHistories;
	}
	//completely delete ID
	public int removeEntry(long id)
	{
		// Deletes one visit by _ID and returns how many rows were removed.
		return db.delete("WEBVIEW_HISTORY",
				 "_ID = \""   +   id + "\"",
				 null) ;
	}
	public int removeAllEntry()
	{
		// A null WHERE clause clears the history of every tab.
		return db.delete("WEBVIEW_HISTORY",null,null) ;
	}
	
	
}
