/*
 * Stores bookmarks and bookmark folders as rows of one FAVORITES table. A folder is a row with
 * IS_FOLDER set, its name kept in DOMAIN, and each entry points at its parent through FOLDER_ID.
 * Inserts stamp the current time into DATE through MyWOTCache, and the single-row lookups sort by
 * DATE descending with a limit of one, so the newest of several matching rows wins. Each read
 * hands its cursor to cursorToFavorite or cursorToFavoriteList, which copy the columns into
 * TATFavorite objects and close the cursor. An empty result comes back as null rather than as an
 * empty list.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.favorites.Favorite;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class TATFavoriteDAO {
	
	/**
	 * Open database handle supplied by the caller; this class never opens or closes it.
	 */
	private SQLiteDatabase db;
	/**
	 * Only used to build a MyWOTCache that formats the insert timestamp.
	 */
	public Context context;
	
	public TATFavoriteDAO(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails; no _ID
	 * is put here, so the database assigns it.
	 */
	public long insertFavorite(Favorite favorite)
	{
		ContentValues values = new ContentValues();
		values.put("DATE", new MyWOTCache(context).dateToString(new Date()));				
		values.put("DOMAIN", favorite.getDomain());
		values.put("TITLE", favorite.getTitle());
		values.put("URL", favorite.getUrl());
		values.put("FOLDER_ID", favorite.getFolderId());
		values.put("IS_FOLDER", favorite.isFolder());

		
		return db.insert("FAVORITES", null, values);
	}	

	/**
	 * Changes one row by _ID and returns the number of rows updated, 0 when no row has that id.
	 */
	public long updateFavoriteTitle(String title, long faveId)
	{
		ContentValues values = new ContentValues();
		values.put("TITLE", title);
		
		return db.update(
			"FAVORITES", 
		             values,
		             "_ID = " + faveId, 
		             null);
	}
	//rename domain by ID
	public long updateFavoriteDomain(String domain, long faveId)
	{
		ContentValues values = new ContentValues();
		values.put("DOMAIN", domain);

		return db.update(
			"FAVORITES", 
		             values,
		             "_ID = " + faveId, 
		             null);
	}
	
	/**
	 * Rewrites FOLDER_ID for this row only, so a moved folder's children still point at the
	 * folder's own _ID and move with it.
	 */
	public long updateFavoriteFolderID(long folderId, long faveId)
	{
		ContentValues values = new ContentValues();
		values.put("FOLDER_ID", folderId);

		return db.update(
			"FAVORITES", 
		             values,
		             "_ID = " + faveId, 
		             null);
	}
	
	/**
	 * Counts both bookmarks and subfolders directly inside folder index. Unlike
	 * getWOTFavoriteByIndex at the root, rows whose FOLDER_ID is NULL are not counted when index
	 * is 0.
	 */
	public int totalCountByIndex(int index)
	{
		Cursor c = null;
		String whereClause = "FOLDER_ID = \"" + index + "\"";
		c = db.query("FAVORITES", null, whereClause, null, null, null, null, null);
		
		int result = c.getCount();
		c.close();

		
		return result; 
	}
	
	
	/**
	 * Returns the row with this _ID, or null when none matches or the query throws.
	 */
	public TATFavorite getFavoriteyById(long id) {
		TATFavorite favorite = null;
		try{
			Cursor c = db.query("FAVORITES", null, "_ID = \"" + id + "\"", null, null, null, "DATE DESC", "1");
			
			
			favorite =  cursorToFavorite(c);
		}catch(Exception e){
			
		}
		return favorite;
	}
	
	
	/**
	 * Same lookup as getFavoriteyById, but only folder rows match, so a bookmark id yields null.
	 */
	public TATFavorite getFavoriteyFolderById(long id) {
		TATFavorite favorite = null;
		try{
			Cursor c = db.query("FAVORITES", null, "_ID = \"" + id + "\" AND IS_FOLDER = 1", null, null, null, "DATE DESC", "1");
			
			
			favorite =  cursorToFavorite(c);
		}catch(Exception e){
			
		}
		return favorite;
	}
	
	
	/**
	 * Looks a folder up by the name stored in DOMAIN across all parents; when names repeat, the
	 * most recently dated folder is returned.
	 */
	public TATFavorite getFavoriteyFolderByName(String folderName) {
		TATFavorite favorite = null;
		try{
			Cursor c = db.query("FAVORITES", null, "DOMAIN = ? AND IS_FOLDER = 1", new String[]{String.valueOf(folderName)}, null, null, "DATE DESC", "1");
			
			
			favorite =  cursorToFavorite(c);
		}catch(Exception e){
			
		}
		return favorite;
	}
	
	
	/**
	 * Narrows the name lookup to folders directly inside currentFolderID, so the same name can
	 * exist under different parents.
	 */
	public TATFavorite getFavoriteyFolderByNameByFolderID(String folderName, int currentFolderID) {
		TATFavorite favorite = null;
		try{
			Cursor c = db.query("FAVORITES", null, "DOMAIN = ? AND IS_FOLDER = \"1\" AND FOLDER_ID = \""+currentFolderID+"\"", new String[]{String.valueOf(folderName)}, null, null, "DATE DESC", "1");
			
			
			favorite =  cursorToFavorite(c);
		}catch(Exception e){
			
		}
		return favorite;
	}
	
	/**
	 * Finds a bookmark, never a folder, with exactly this URL directly inside currentFolderID, or
	 * null.
	 */
	public TATFavorite getFavoriteByURLByFolderId(String URL, int currentFolderID) {
		TATFavorite favorite = null;
		try{
			Cursor c = db.query("FAVORITES", null, "URL = ? AND IS_FOLDER != \"1\" AND FOLDER_ID = \""+currentFolderID+"\"", new String[]{String.valueOf(URL)}, null, null, "DATE DESC", "1");
			
			
			favorite =  cursorToFavorite(c);
		}catch(Exception e){
			
		}
		return favorite;
	}
	
	
	
	/**
	 * The flag picks the match: for a folder only domain is compared with DOMAIN, for a bookmark
	 * only url is compared with URL, and the other argument is ignored.
	 */
	public TATFavorite getFavoriteURLDOMAIN(String url, String domain, boolean isFolder) {
		TATFavorite favorite = null;
		try{
			Cursor c;
			if (isFolder){
				c = db.query("FAVORITES", null, "DOMAIN = ? AND IS_FOLDER = \"1\"", new String[]{String.valueOf(domain)}, null, null, "DATE DESC", "1");
			}
			else{
				c = db.query("FAVORITES", null, "URL = ? AND IS_FOLDER != \"1\"", new String[]{String.valueOf(url)}, null, null, "DATE DESC", "1");
			}
			
			
			favorite =  cursorToFavorite(c);
		}catch(Exception e){
			
		}
		return favorite;
	}
	
	/**
	 * Lists each distinct DOMAIN over bookmarks and folders alike; returns null when the table is
	 * empty or the query throws, never an empty list.
	 */
	public ArrayList<String> getUniqDomains()
	{
		ArrayList<String> listOfDomains = new ArrayList<String>();

		try{
			Cursor c = db.query(true,
                    "FAVORITES", 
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
	 * Lists distinct folder names, which folder rows keep in DOMAIN; null when there are no
	 * folders.
	 */
	public ArrayList<String> getFavoriteFolder() 
	{
		ArrayList<String> listOfDomains = new ArrayList<String>();

		try{
			Cursor c = db.query(true,
		                    "FAVORITES", 
		                    new String[]{"DOMAIN"}, 
		                    "IS_FOLDER = ?",
		                    new String[] {"1"},
		                    "DOMAIN", 
		                    null, null, null); 
					
			
			if (c.getCount() == 0){
				listOfDomains = null;
			}else{
				while (c.moveToNext()) {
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
	 * Matches the URL in any folder and also among folder rows; the newest dated match is
	 * returned.
	 */
	public TATFavorite getFavoriteyByURL(String url) {
		
		
		
		TATFavorite favorite = null;
		try{
			Cursor c = db.query("FAVORITES", null, "URL = ?", new String[]{String.valueOf(url)}, null, null, "DATE DESC", "1");
			
			
			favorite =  cursorToFavorite(c);
		}catch(Exception e){
			
		}
		return favorite;
	}
	
	
	/**
	 * Uses the same WHERE clause as getWOTFavoriteByFilter, so this count equals the total that
	 * its pages are drawn from. Wrapping the filter in % gives a substring match, e.g. "wiki"
	 * matches any URL or title containing it.
	 */
	public int totalCountByFilter(String filter)
	{
		Cursor c = db.query("FAVORITES", null, "( URL" + 
												" LIKE ? OR TITLE" + 
												" LIKE ?) AND IS_FOLDER = 0", new String[]{"%" + filter + "%", "%" + filter + "%"}, null, null, null, null);
		int result = c.getCount();
		c.close();
		return result; 
	}
	
	/* search in url and title*/
	public ArrayList<TATFavorite> getWOTFavoriteByFilter(String filter, int offset, int limit) 
	{
		ArrayList<TATFavorite> list = null;
		
		try
		{
			// The limit string "offset,limit" is SQLite's LIMIT offset,count form, so offset 20
			// and limit 10 return rows 21 to 30 in title order.
			Cursor c = db.query("FAVORITES", null, 
								"( URL" + 
								" LIKE ? OR TITLE" + 
								" LIKE ?) AND IS_FOLDER = 0", 
								new String[]{"%" + filter + "%", "%" + filter + "%"}, null, null, "TITLE" + 
								" COLLATE NOCASE ASC, DOMAIN COLLATE NOCASE ASC", 
								String.valueOf(offset)+","+String.valueOf(limit));
			

			
			list = cursorToFavoriteList(c);
		}
		catch(Exception e)
		{
			list = null;
		}
		return list;
	}
	
	
	// /TATFavorite Folders
	public ArrayList<TATFavorite> getWOTFavoriteByIndex(int index, int offset, int limit) 
	{
		

		ArrayList<TATFavorite> list = null;

		try
		{
			Cursor c = null;
			// A positive index selects that folder's children; 0 or below is treated as the root.
			if (index > 0){
				String whereClause = "FOLDER_ID = \"" + index + "\"";
				// IS_FOLDER DESC puts 1 ahead of 0, so folders list before bookmarks, each group
				// then sorted by title and domain ignoring case.
				c = db.query("FAVORITES", null, whereClause, null, null, null,
						"IS_FOLDER DESC, TITLE" + 
						" COLLATE NOCASE ASC, DOMAIN COLLATE NOCASE ASC", String.valueOf(offset)+","+String.valueOf(limit));
			}else{
				// the root folder also holds entries without a folder id
				String whereClause =  "FOLDER_ID = \"" + index + "\"  OR FOLDER_ID IS NULL";
				c = db.query("FAVORITES", null, whereClause, null, null, null, 
						"IS_FOLDER DESC, " + 
						"TITLE COLLATE NOCASE ASC, " + 
						"DOMAIN COLLATE NOCASE ASC", String.valueOf(offset)+","+String.valueOf(limit));
			}
				
			
			

			list = cursorToFavoriteList(c);
		}
		catch(Exception e)
		{
			list = null;
		}
		return list;
	}
	
	/**
	 * Reads only the first row, relying on the callers' limit of one; returns null for zero rows
	 * and closes the cursor in both cases.
	 */
	private TATFavorite cursorToFavorite(Cursor c) {
				

	
		TATFavorite favorite = new TATFavorite();

		if (c.getCount() == 0){
			favorite = null;
		}else{
		 //Since there can only be one result, we'll move to first row and return the value
			c.moveToFirst();
			
			favorite.setId(c.getInt(c.getColumnIndex("_ID")));
			favorite.setTitle(c.getString(c.getColumnIndex("TITLE")));
			favorite.setUrl(c.getString(c.getColumnIndex("URL")));
			favorite.setDomain(c.getString(c.getColumnIndex("DOMAIN")));
			
			favorite.setDate(c.getString(c.getColumnIndex("DATE")));
			
			favorite.setFolderId(c.getInt(c.getColumnIndex("FOLDER_ID")));
			
			favorite.setIsFolder(c.getInt(c.getColumnIndex("IS_FOLDER")));
			


		}
		c.close();
	
		return favorite;
	}
	
	
	/**
	 * Returns the row count and closes the cursor.
	 */
	private int cursorCountToFavorite(Cursor c) {

		int result = c.getCount();
		
		c.close();
		return result;
	}
	
	/**
	 * Walks every row starting before the first, so the cursor must not have been moved yet;
	 * returns null instead of an empty list when there are no rows, and closes the cursor.
	 */
	private ArrayList<TATFavorite> cursorToFavoriteList(Cursor c) {

		
		ArrayList<TATFavorite> TATFavorites = new ArrayList<TATFavorite>();

		if (c.getCount() == 0)
		{
			TATFavorites = null;
		}
		else 
		{
			while (c.moveToNext()) {
				TATFavorite favorite = new TATFavorite();
				
				favorite.setId(c.getInt(c.getColumnIndex("_ID")));
				favorite.setTitle(c.getString(c.getColumnIndex("TITLE")));
				favorite.setUrl(c.getString(c.getColumnIndex("URL")));
				favorite.setDomain(c.getString(c.getColumnIndex("DOMAIN")));
				
				favorite.setDate(c.getString(c.getColumnIndex("DATE")));
				favorite.setFolderId(c.getInt(c.getColumnIndex("FOLDER_ID")));
				favorite.setIsFolder(c.getInt(c.getColumnIndex("IS_FOLDER")));
				TATFavorites.add(favorite);

			}
			
		}
		c.close();
		return TATFavorites;
	}
	
	
	//completely delete ID
	public int removeEntry(int id)
	{
		// Deletes one row by _ID and returns how many rows went; a folder removed this way leaves
		// its children's FOLDER_ID unchanged.
		return db.delete("FAVORITES",
				 "_ID = \""   +   id + "\"",
				 null) ;
	}

	//completely delete folderID
	public int removeFolderId(int id)
	{
		// Deletes the folder row and its direct children in one statement, e.g. id 5 removes row 5
		// and every row with FOLDER_ID 5; entries inside subfolders of those children are not
		// matched.
		return db.delete("FAVORITES",
				 "FOLDER_ID = \""   +   id + "\" OR _ID = \""   +   id + "\"",
				 null) ;
	}
	
	public int removeAllEntry()
	{
		// A null WHERE clause deletes every row, bookmarks and folders alike, and returns the
		// count.
		return db.delete("FAVORITES",
						 null, // The columns for WHERE
						 null) ;
	}
	
	public int removeStartPage()
	{
		// Removes every row, in any folder, whose URL equals the start page held in
		// WebViewActivity.url_start_page.
		return db.delete("FAVORITES",
				 "URL = \""   +   WebViewActivity.url_start_page + "\"",
				 null) ;
	}

}
