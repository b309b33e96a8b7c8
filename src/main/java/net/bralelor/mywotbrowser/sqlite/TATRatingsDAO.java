package net.bralelor.mywotbrowser.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;

import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class TATRatingsDAO {

	private SQLiteDatabase db;
	public Context context;

	public TATRatingsDAO(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}

	/**
	 * A null domain returns false without touching the database. Each call adds a row and never
	 * replaces one, so two calls for one domain leave two rows; lookups then return the later one.
	 */
	public Boolean insertDomain(TATRatings row) {
		if (row.getDomain() == null) {
			return false;
		} else {
			ContentValues values = new ContentValues();
			MyWOTCache cache = new MyWOTCache(this.context);
			Date now = new Date();
			String date = cache.dateToString(now);

			values.put("DATE", date);
			values.put("DOMAIN", row.getDomain());
			values.put("TRUSTWORTHINESS",
					row.getTrustworthiness());
			values.put("CHILD_SAFETY",
					row.getChildSafety());
			values.put("TRUSTWORTHINESS_CONFIDENCE",
					row.getTrustworthinessConfidence());
			values.put("CHILD_SAFETY_CONFIDENCE",
					row.getChildSafetyConfidence());
			values.put("TRUSTWORTHINESS_ITEMS",
					row.getTrustworthinessItems());
			values.put("CHILD_SAFETY_ITEMS",
					row.getChildSafetyItems());
			try {
				db.insert("WOT_RATINGS", null, values);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Matches on DOMAIN or its www. twin, as getWOTRatingsByDomainName does, and rewrites every
	 * column, including DATE. Returns 0 when neither is stored.
	 */
	public int updateDomain(TATRatings row) {
		ContentValues values = new ContentValues();
		MyWOTCache cache = new MyWOTCache(this.context);
		Date now = new Date();
		String date = cache.dateToString(now);
		values.put("DATE", date);
		values.put("DOMAIN", row.getDomain());
		values.put("TRUSTWORTHINESS",
				row.getTrustworthiness());
		values.put("CHILD_SAFETY",
				row.getChildSafety());
		values.put("TRUSTWORTHINESS_CONFIDENCE",
				row.getTrustworthinessConfidence());
		values.put("CHILD_SAFETY_CONFIDENCE",
				row.getChildSafetyConfidence());
		values.put("TRUSTWORTHINESS_ITEMS",
				row.getTrustworthinessItems());
		values.put("CHILD_SAFETY_ITEMS",
				row.getChildSafetyItems());

		String domain = String.valueOf(row.getDomain());
		return db.update("WOT_RATINGS", values,
				"DOMAIN = ? OR DOMAIN = ?",
				new String[] { domain, domain.startsWith("www.") ? domain.replace("www.", "") : "www." + domain });
	}

	public TATRatings getWOTRatingsByDomainName(String domain) {
		if (domain == null)
			return null;
		else {
			try {
				String domainConverted = null;
				if (domain.startsWith("www.")) {
					domainConverted = domain.replace("www.", "");
				} else {
					domainConverted = "www." + domain;
				}

				Cursor cursor = db.query("WOT_RATINGS", null,
						"DOMAIN = ? OR DOMAIN = ?",
						new String[] { domain, domainConverted }, null,
						null, "_ID DESC", "1");
				return cursorToDomain(cursor);
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * Maps only the first row and closes the cursor; an empty cursor gives null.
	 */
	private TATRatings cursorToDomain(Cursor cursor) {

		TATRatings row = new TATRatings();

		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			row.setId(cursor.getInt(cursor
					.getColumnIndex("_ID")));
			row.setTrustworthiness(cursor.getInt(cursor
					.getColumnIndex("TRUSTWORTHINESS")));
			row.setChildSafety(cursor.getInt(cursor
					.getColumnIndex("CHILD_SAFETY")));
			row.setTrustworthinessConfidence(cursor
					.getInt(cursor
							.getColumnIndex("TRUSTWORTHINESS_CONFIDENCE")));
			row.setChildSafetyConfidence(cursor
					.getInt(cursor
							.getColumnIndex("CHILD_SAFETY_CONFIDENCE")));
			row.setTrustworthinessItems(cursor.getString(cursor
					.getColumnIndex("TRUSTWORTHINESS_ITEMS")));
			row.setChildSafetyItems(cursor
					.getString(cursor
							.getColumnIndex("CHILD_SAFETY_ITEMS")));
			row.setDomain(cursor.getString(cursor
					.getColumnIndex("DOMAIN")));
			row.setDate(cursor.getString(cursor
					.getColumnIndex("DATE")));
			cursor.close();
		}
		return row;
	}

	/**
	 * The cutoff is now minus hoursToRemove. For example, 24 at 10:00 deletes rows dated up to
	 * 10:00 the day before. A negative value moves the cutoff into the future. Returns the number
	 * of rows deleted.
	 */
	public int removeDomain(int hoursToRemove){
		Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hoursToRemove * -1);
        
        Date now = new Date(calendar.getTimeInMillis());
        
        MyWOTCache cache = new MyWOTCache(this.context);
        String date = cache.dateToString(now);
        
        return db.delete("WOT_RATINGS", "DATE <= \"" + date + "\"", null);
	}
}
