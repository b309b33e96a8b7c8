/*
 * Keeps serialized domain lists in the HPHOSTS table, each row tagged with a VERSION and a DATE
 * string from MyWOTCache.dateToString. The writers stamp DATE with the current time, except
 * updateDateCheckForFailed, which writes a backdated time. The readers pick the newest row by _ID,
 * or the highest VERSION, and cursorToDomain turns a result into a TATHpHosts. Most methods catch
 * any exception and return a sentinel (false, -1 or null) instead of throwing, so callers must
 * check results. The caller supplies the database handle, and nothing here opens or closes it.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class TATHpHostsDAO {

	private SQLiteDatabase db;
	public Context context;

	public TATHpHostsDAO(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}

	/**
	 * Adds a new row stamped with the current time rather than updating an existing one. Returns
	 * true unless insert throws.
	 */
	public Boolean insertDomains(String serialized_domains, int version) {
		ContentValues values = new ContentValues();
		MyWOTCache cache = new MyWOTCache(this.context);
		Date now = new Date();
		String date = cache.dateToString(now);

		values.put("DATE", date);
		values.put("SERIALIZED_DOMAINS",
				serialized_domains);
		values.put("VERSION", version);

		try {
			db.insert("HPHOSTS", null, values);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Rewrites the list, version and DATE of the row whose _ID equals id. Returns the number of
	 * rows changed, or -1 if the update throws.
	 */
	public int updateDomains(String serialized_domains, int version,
			String id) {
		ContentValues values = new ContentValues();
		MyWOTCache cache = new MyWOTCache(this.context);
		Date now = new Date();
		String date = cache.dateToString(now);
		values.put("DATE", date);
		values.put("SERIALIZED_DOMAINS",
				serialized_domains);
		values.put("VERSION", version);

		try {
			return db.update("HPHOSTS", values,
					"_ID =  ?",
					new String[] { id });
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Changes only DATE, leaving the list and VERSION as they were. Returns the number of rows
	 * changed, or -1 if the update throws.
	 */
	public int updateDateCheck(String id) {
		ContentValues values = new ContentValues();
		MyWOTCache cache = new MyWOTCache(this.context);
		Date now = new Date();
		String date = cache.dateToString(now);
		values.put("DATE", date);

		try {
			return db.update("HPHOSTS", values,
					"_ID =  ?",
					new String[] { id });
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Stamps DATE with the current time minus 11 hours 30 minutes instead of now. For example, a
	 * call at 20:00 stores 08:30 of the same day.
	 */
	public int updateDateCheckForFailed(String id) {
		ContentValues values = new ContentValues();
		MyWOTCache cache = new MyWOTCache(this.context);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, -11);
		cal.add(Calendar.MINUTE, -30);
		Date datefailed = cal.getTime();

		String date = cache.dateToString(datefailed);
		values.put("DATE", date);

		try {
			return db.update("HPHOSTS", values,
					"_ID =  ?",
					new String[] { id });
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * The query is limited to one row, so the result is 0 or 1. It shows whether the table holds
	 * any row, not how many; -1 means the query threw.
	 */
	public int getCountEntries() {
		try {
			Cursor cursor = db.query("HPHOSTS", null, null,
					null, null, null, "_ID DESC", "1");
			int count = cursor.getCount();
			cursor.close();
			return count;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns the highest _ID, which is the most recently inserted row. An empty table and a
	 * thrown exception both give -1.
	 */
	public int getCurrentIdInDB() {
		try {
			Cursor cursor = db.query("HPHOSTS", null, null,
					null, null, null, "_ID DESC", "1");
			int id;
			if (cursor.getCount() == 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();
			id = cursor.getInt(cursor
					.getColumnIndex("_ID"));
			cursor.close();
			return id;
		} catch (Exception e) {
		}
		return -1;

	}

	/**
	 * Orders by VERSION rather than _ID, so this is the highest version stored, not that of the
	 * latest row. It returns 0 on an empty table and -1 on an exception, letting callers tell the
	 * two apart.
	 */
	public int getLastVersionInDB() {
		try {
			Cursor cursor = db.query("HPHOSTS", null, null,
					null, null, null, "VERSION DESC",
					"1");
			int version = 0;
			if (cursor.getCount() == 0) {
				cursor.close();
				return 0;
			}
			cursor.moveToPosition(0);
			version = cursor.getInt(cursor
					.getColumnIndex("VERSION"));
			cursor.close();
			return version;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns the row with the highest _ID, or null when the table is empty or the query throws.
	 */
	public TATHpHosts getLastVersion() {
		try {
			Cursor cursor = db.query("HPHOSTS", null, null,
					null, null, null, "_ID DESC", "1");
			return cursorToDomain(cursor);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The int id is written into the where clause between quotes. Returns null when no row has
	 * that _ID.
	 */
	public TATHpHosts getCurrentValueindDB(int id) {
		try {
			Cursor cursor = db.query("HPHOSTS", null,
					"_ID = \"" + id + "\"", null,
					null, null, "_ID DESC", "1");
			return cursorToDomain(cursor);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads only the first row and closes the cursor on both paths, so callers must not touch it
	 * afterwards. An empty cursor gives null rather than an empty object.
	 */
	private TATHpHosts cursorToDomain(Cursor cursor) {

		TATHpHosts row = new TATHpHosts();

		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			row.setId(cursor.getInt(cursor
					.getColumnIndex("_ID")));
			row.setVersion(cursor.getInt(cursor
					.getColumnIndex("VERSION")));
			row.setDomain(cursor.getString(cursor
					.getColumnIndex("SERIALIZED_DOMAINS")));
			row.setDate(cursor.getString(cursor
					.getColumnIndex("DATE")));
			cursor.close();
		}
		return row;
	}
}
