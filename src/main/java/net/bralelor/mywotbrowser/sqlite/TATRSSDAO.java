/*
 * Manages subscribed feeds in RSS_FEEDS: URL, TITLE, DOMAIN, TAG, COUNT, and a DATE set at insert
 * time through MyWOTCache.dateToString. Reads go through three mappers: cursorToRSS for lists,
 * cursorToSingleRSS for one row, and cursorToRSSCount for the grouped tag query. For the grouped
 * query, the count field holds feeds per tag instead of the stored COUNT column. removeEntry also
 * deletes the feed's items in RSS_FEEDS_CONTENT, the two tables being linked by ID_RSS.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class TATRSSDAO {

	private SQLiteDatabase db;
	public Context context;

	public TATRSSDAO(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}

	/**
	 * A row without a URL is not stored, and 0 is returned. Otherwise the result is the id
	 * returned by insert.
	 */
	public long insertRSS(TATRSS row) {
		long insertId = 0;

		if (row.getUrl() == null) {
			insertId = 0;
		} else {

			ContentValues values = new ContentValues();
			MyWOTCache cache = new MyWOTCache(this.context);
			Date now = new Date();
			String date = cache.dateToString(now);

			values.put("DATE", date);
			values.put("DOMAIN", row.getDomain());
			values.put("TITLE", row.getTitle());
			values.put("TAG", row.getTag());
			values.put("URL", row.getUrl());
			values.put("COUNT", row.getCount());

			insertId = db.insert("RSS_FEEDS", null,
					values);
		}

		return insertId;
	}

	/**
	 * Rewrites only TAG and TITLE; URL, DOMAIN, DATE and COUNT keep their stored values.
	 */
	public int updateRSS(TATRSS row) {
		ContentValues values = new ContentValues();

		values.put("TAG", row.getTag());
		values.put("TITLE", row.getTitle());
		return db.update("RSS_FEEDS", values,
				"_ID = " + row.getId(), null);
	}

	/**
	 * Renames a tag on every feed that carries it and returns how many feeds changed.
	 */
	public int updateTAGs(String oldTag, String newTag) {
		ContentValues values = new ContentValues();

		values.put("TAG", newTag);

		return db.update("RSS_FEEDS", values,
				"TAG = ?", new String[] { String.valueOf(oldTag) });
	}

	/**
	 * Sorted by DOMAIN. Returns null both when no feed exists and when the query throws.
	 */
	public ArrayList<TATRSS> getAll() {
		try {
			Cursor cursor = db.query("RSS_FEEDS", null,
					null, null, null, null, "DOMAIN ASC", null);
			return cursorToRSS(cursor);
		} catch (Exception e) {
		}
		return null;
	}

	public ArrayList<TATRSS> getAllByTag(String tag) {
		try {
			Cursor cursor = db.query("RSS_FEEDS", null,
					"TAG = ?", new String[] { String.valueOf(tag) },
					null, null, "TITLE ASC", null);
			return cursorToRSS(cursor);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Yields one row per distinct TAG in alphabetical order, with COUNT_ENTRY holding how many
	 * feeds share it. For example, three feeds tagged "news" give one row with COUNT_ENTRY 3. Its
	 * other columns come from one feed of that group.
	 */
	public ArrayList<TATRSS> getByRSSTAG() {
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT *, count(TAG) as COUNT_ENTRY FROM RSS_FEEDS GROUP BY TAG ORDER BY TAG ASC ;",
							null);

			return cursorToRSSCount(cursor);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * If several feeds share the URL, only the first row returned is used; null when none match.
	 */
	public TATRSS getByURL(String url) {
		try {
			Cursor cursor = db.query("RSS_FEEDS", null,
					"URL = ?", new String[] { String.valueOf(url) },
					null, null, "DOMAIN ASC", null);
			return cursorToSingleRSS(cursor);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Unlike the other lookups, this one does not catch exceptions.
	 */
	public TATRSS getByID(int id) {
		Cursor cursor = db.query("RSS_FEEDS", null,
				"_ID = \"" + id + "\"", null, null,
				null, null, null);
		return cursorToSingleRSS(cursor);
	}

	/**
	 * Returns null instead of an empty list when the cursor has no rows. COUNT is read as stored.
	 */
	private ArrayList<TATRSS> cursorToRSS(Cursor c) {
		ArrayList<TATRSS> rows = new ArrayList<TATRSS>();
		if (c.getCount() == 0) {
			c.close();
			return null;
		} else {
			while (c.moveToNext()) {
				TATRSS row = new TATRSS();
				row.setId(c.getInt(c.getColumnIndex("_ID")));
				row.setTitle(c.getString(c
						.getColumnIndex("TITLE")));
				row.setUrl(c.getString(c
						.getColumnIndex("URL")));
				row.setTag(c.getString(c
						.getColumnIndex("TAG")));
				row.setDomain(c.getString(c
						.getColumnIndex("DOMAIN")));
				row.setDate(c.getString(c
						.getColumnIndex("DATE")));
				row.setCount(c.getInt(c
						.getColumnIndex("COUNT")));

				rows.add(row);
			}
			c.close();
		}
		return rows;
	}

	/**
	 * Same mapping as cursorToRSS, except the count comes from the COUNT_ENTRY alias produced by
	 * getByRSSTAG.
	 */
	private ArrayList<TATRSS> cursorToRSSCount(Cursor c) {
		ArrayList<TATRSS> rows = new ArrayList<TATRSS>();
		if (c.getCount() == 0) {
			c.close();
			return null;
		} else {
			while (c.moveToNext()) {
				TATRSS row = new TATRSS();
				row.setId(c.getInt(c.getColumnIndex("_ID")));
				row.setTitle(c.getString(c
						.getColumnIndex("TITLE")));
				row.setUrl(c.getString(c
						.getColumnIndex("URL")));
				row.setTag(c.getString(c
						.getColumnIndex("TAG")));
				row.setDomain(c.getString(c
						.getColumnIndex("DOMAIN")));
				row.setDate(c.getString(c
						.getColumnIndex("DATE")));

				row.setCount(c.getInt(c
						.getColumnIndex("COUNT_ENTRY")));

				rows.add(row);
			}
			c.close();
		}
		return rows;
	}

	/**
	 * Maps only the first row and closes the cursor; null for an empty result.
	 */
	private TATRSS cursorToSingleRSS(Cursor c) {
		TATRSS row;
		if (c.getCount() == 0) {
			c.close();
			return null;
		} else {
			c.moveToFirst();
			row = new TATRSS();
			row.setId(c.getInt(c.getColumnIndex("_ID")));
			row.setTitle(c.getString(c
					.getColumnIndex("TITLE")));
			row.setUrl(c.getString(c.getColumnIndex("URL")));
			row.setTag(c.getString(c.getColumnIndex("TAG")));
			row.setDomain(c.getString(c
					.getColumnIndex("DOMAIN")));
			row.setDate(c.getString(c
					.getColumnIndex("DATE")));
			row.setCount(c.getInt(c
					.getColumnIndex("COUNT")));
			c.close();
		}
		return row;
	}

	/**
	 * Deletes the feed's items before the feed itself. The return value counts only feed rows
	 * removed, not item rows.
	 */
	public int removeEntry(long id) {
		db.delete("RSS_FEEDS_CONTENT",
				"ID_RSS = \"" + id + "\"", null);
		return db.delete("RSS_FEEDS",
				"_ID = \"" + id + "\"", null);
	}
	
	/**
	 * Deletes every feed but does not touch RSS_FEEDS_CONTENT; the items table has its own
	 * removeAllEntry.
	 */
	public int removeAllEntry() {
		return db.delete("RSS_FEEDS",
				null, null);
	}
}
