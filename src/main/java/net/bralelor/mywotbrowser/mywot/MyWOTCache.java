/*
 * Converts cached rating data between the forms stored in the database and the forms used in code:
 * category id lists to and from comma-separated strings, and timestamps to and from "yyyy-MM-dd
 * HH:mm:ss" text in the device's first locale. MyWOTActions uses the list helpers for rating rows
 * and stringToDate to age a cached row. Instance methods read the locale through the stored
 * context, while the static ones take an activity.
 */
package net.bralelor.mywotbrowser.mywot;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
Conversion helpers for cached MyWOT ratings:
 * item lists to and from comma separated strings
 * dates to and from strings
 */
public class MyWOTCache {
    private Context context;

    public MyWOTCache(Context context) {
        this.context = context;
    }

    /**
     * Joins ids with commas, e.g. [101, 204] gives "101,204" and an empty list gives ""; the
     * trailing comma the loop leaves is cut off.
     */
    static String listToStringConversion(List<Integer> itemsList) {
        String items = "";
        for (Integer i : itemsList) {
            items = items + i + ",";
        }
        if (items.length() > 0 && (items.charAt(items.length() - 1) == ','))
            items = items.substring(0, items.length() - 1);
        return items;
    }

    /**
     * Inverse of listToStringConversion: null or "" gives an empty ArrayList, and a non-numeric
     * piece throws NumberFormatException.
     */
    public static List<Integer> StringToListConversion(String itemsString) {
        List<Integer> items = new ArrayList<>();
        if (itemsString != null && itemsString.length() != 0) {
            String[] itemsArray = itemsString.split(",");
            for (String string : itemsArray) {
                items.add(Integer.valueOf(string));
            }
        }
        return items;
    }

    public String dateToString(Date date) {
        Locale user_locale;
        // From API 24 the locale list replaces the single locale field, and its first entry is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            user_locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            user_locale = context.getResources().getConfiguration().locale;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", user_locale);
        return dateFormat.format(date);
    }

    public static Date stringToDate(Activity activity, String stringDate) {
        Locale user_locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            user_locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            user_locale = activity.getResources().getConfiguration().locale;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", user_locale);
        // Stays null when the text does not match the pattern, so callers receive null for bad
        // input.
        Date date = null;
        try {
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
        }
        return date;
    }

    public Date stringToShortDate(String stringDate) {
        Locale user_locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            user_locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            user_locale = context.getResources().getConfiguration().locale;
        }
        // Parses a date only, so the result falls at midnight in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", user_locale);
        Date date = null;
        try {
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
        }
        return date;
    }
}
