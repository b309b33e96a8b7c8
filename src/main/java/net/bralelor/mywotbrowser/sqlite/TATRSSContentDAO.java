/*
 * Stores feed items in RSS_FEEDS_CONTENT, each linked to its feed by ID_RSS and flagged by
 * IS_READ. Insert, setRead and the removals let exceptions propagate. The lookups and counts catch
 * them and return null or -1 instead. Lists come back newest DATE first, built by
 * cursorToRSSContent.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TATRSSContentDAO {

	private SQLiteDatabase db;
	public Context context;

	public TATRSSContentDAO(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}

	/**
	 * Returns the new row id from insert. DATE is whatever the caller put on the row; no timestamp
	 * is added here.
	 */
	public long insertRSS(TATRSSContent row) {
		ContentValues values = new ContentValues();

		values.put("DATE", row.getDate());
		values.put("CONTENT", row.getContent());
		values.put("ID_RSS", row.getId_rss());
		values.put("IS_READ", row.getIsRead());

		return db.insert("RSS_FEEDS_CONTENT", null,
				values);
	}

	/**
	 * The argument is matched against ID_RSS, so this marks every item of one feed as read, not a
	 * single item. Returns the count changed.
	 */
	public int setRead(int id) {
		ContentValues values = new ContentValues();

		values.put("IS_READ", 1);
		return db.update("RSS_FEEDS_CONTENT", values,
				"ID_RSS = " + id, null);
	}

	public ArrayList<TATRSSContent> getByRSSId(int rssId) {
		try {
			Cursor cursor = db.query("RSS_FEEDS_CONTENT",
					null, "ID_RSS = \"" + rssId
							+ "\"", null, null, null, "DATE DESC", null);
			return cursorToRSSContent(cursor);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Counts the items of a feed whose DATE equals this exact string. A result of 0 means no such
	 * item is stored yet.
	 */
	public int getByDateIdRss(int id_rss, String date) {
		try {
			Cursor cursor = db.query("RSS_FEEDS_CONTENT",
					null, "ID_RSS = '" + id_rss
							+ "' AND DATE = ?",
					new String[] { String.valueOf(date) }, null, null, null, null);
			int numRows = cursor.getCount();
			cursor.close();
			return numRows;
		} catch (Exception e) {
		}
		return -1;
	}

	public int getTotal(int id_rss) {
		try {
			Cursor cursor = db.query("RSS_FEEDS_CONTENT",
					null, "ID_RSS = '" + id_rss + "'",
					null, null, null, null, null);
			int numRows = cursor.getCount();
			cursor.close();
			return numRows;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Only rows with IS_READ equal to 0 count as unread; any other value counts as read.
	 */
	public int getUnread(int id_rss) {
		try {
			Cursor cursor = db.query("RSS_FEEDS_CONTENT",
					null, "ID_RSS = '" + id_rss
							+ "' AND IS_READ ='0'", null, null, null, null, null);
			int numRows = cursor.getCount();
			cursor.close();
			return numRows;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns null, not an empty list, when nothing matches, so callers must null-check.
	 * moveToNext starts before the first row and visits each row once.
	 */
	private ArrayList<TATRSSContent> cursorToRSSContent(Cursor c) {
		ArrayList<TATRSSContent> rows = new ArrayList<TATRSSContent>();
		if (c.getCount() == 0) {
			c.close();
			return null;
		} else {
			while (c.moveToNext()) {
				TATRSSContent row = new TATRSSContent();
				row.setId(c.getInt(c.getColumnIndex("_ID")));
				row.setContent(c.getString(c
						.getColumnIndex("CONTENT")));
				row.setIsRead(c.getInt(c
						.getColumnIndex("IS_READ")));
				row.setDate(c.getString(c
						.getColumnIndex("DATE")));
				row.setId_rss(c.getInt(c
						.getColumnIndex("ID_RSS")));

				rows.add(row);
			}
			c.close();
		}
		return rows;
	}

	/**
	 * Deletes one item by its own _ID, not by feed.
	 */
	public int removeEntry(long id) {
		return db.delete("RSS_FEEDS_CONTENT",
				"_ID = \"" + id + "\"", null);
	}
	
	/**
	 * Deletes the items of every feed.
	 */
	public int removeAllEntry() {
		return db.delete("RSS_FEEDS_CONTENT",
				null, null);
	}
}
