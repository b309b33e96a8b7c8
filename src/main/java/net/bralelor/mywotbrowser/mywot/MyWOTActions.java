/*
 * Checks a URL's domain against MyWOT reputation data and decides whether the embedded browser may
 * go on loading it. MyWOTCallService first looks for a cached rating row and, if it is fresh
 * enough, loads it into the rating fields; otherwise getRatingService fetches the data and
 * dealWithResponse parses and stores it. Both paths end in dealWithResult, which compares the
 * ratings with the user's thresholds. It then either opens a result screen that blocks the page or
 * calls actionToDo, which may hand the URL to an installed app. The rating, confidence and item
 * fields are instance state carried between these steps, so one instance serves one URL check.
 */
package net.bralelor.mywotbrowser.mywot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.activities.TATDisplayResultActivity;
import net.bralelor.mywotbrowser.activities.TATErrorActivity;
import net.bralelor.mywotbrowser.activities.TATManageAppsActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.app.TATLaunchApp;
import net.bralelor.mywotbrowser.interfaces.OnHistoryInterface;
import net.bralelor.mywotbrowser.sqlite.TATRatings;
import net.bralelor.mywotbrowser.sqlite.TATRatingsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteList;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListDAO;
import net.bralelor.mywotbrowser.utils.TATTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class MyWOTActions implements OnHistoryInterface {

    /**
     * Static and shared by all instances: category ids mapped to localized labels, filled once by
     * the first constructor call and looked up by id.
     */
    public static final Map<Integer, String> item_wot = new HashMap<>();
    private TATWebView webview;
    private Activity activity;
    private String url;
    private String domain;
    /**
     * The thresholds and the unknown-site flag are read from preferences in the constructor;
     * dealWithResult blocks a page whose ratings fall below min_child or min_trust.
     */
    private Boolean block_unknown;
    private int min_child;
    private int min_trust;
    /**
     * Category ids split by dealWithResponse: ids 401 to 499 go to item_child, and every other id
     * above 100 goes to item_trust.
     */
    private List<Integer> item_trust = new ArrayList<>();
    private List<Integer> item_child = new ArrayList<>();
    /**
     * Each rating and confidence holds -1 when the service gave no value for that part.
     */
    private int rating_child;
    private int rating_trust;
    private int conf_child;
    private int conf_trust;

    /**
     * Captures the URL, derives its domain and reads the blocking preferences; a
     * URISyntaxException from the domain lookup propagates to the caller.
     */
    public MyWOTActions(Activity activity, TATWebView webview, String url_decode) throws URISyntaxException {
        this.activity = activity;
        this.webview = webview;
        this.url = url_decode;
        this.domain = TATTools.getDomainName(url_decode);

        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        block_unknown = sharedpreferences.getBoolean("sp_block_unknown", false);
        // Both thresholds default to 60 when the user never set them, so for example a trust
        // rating of 59 counts as too low.
        min_child = sharedpreferences.getInt("sp_min_child", 60);
        min_trust = sharedpreferences.getInt("sp_min_trust", 60);
        // The map is filled only when empty, so later instances reuse the labels resolved through
        // the first activity passed in.
        if (item_wot.size() == 0) {
            item_wot.put(101, activity.getString(R.string.des_virus));
            item_wot.put(102, activity.getString(R.string.des_poor_customer));
            item_wot.put(103, activity.getString(R.string.des_phishing));
            item_wot.put(104, activity.getString(R.string.des_scam));
            item_wot.put(105, activity.getString(R.string.des_illegal));
            item_wot.put(201, activity.getString(R.string.des_misleading));
            item_wot.put(202, activity.getString(R.string.des_privacy));
            item_wot.put(203, activity.getString(R.string.des_suspicious));
            item_wot.put(204, activity.getString(R.string.des_discrimination));
            item_wot.put(205, activity.getString(R.string.des_spam));
            item_wot.put(206, activity.getString(R.string.des_unwanted_programs));
            item_wot.put(207, activity.getString(R.string.des_ads));
            item_wot.put(301, activity.getString(R.string.des_tracking));
            item_wot.put(302, activity.getString(R.string.des_medicine));
            item_wot.put(303, activity.getString(R.string.des_opinions));
            item_wot.put(304, activity.getString(R.string.des_other));
            item_wot.put(501, activity.getString(R.string.des_good));
            item_wot.put(401, activity.getString(R.string.des_adulte));
            item_wot.put(402, activity.getString(R.string.des_nudity));
            item_wot.put(403, activity.getString(R.string.des_shocking));
            item_wot.put(404, activity.getString(R.string.des_for_kids));
        }
    }

    public void MyWOTCallService() {

        // For twitter.com URLs the domain becomes a per-account hostname, so each profile is rated
        // and cached separately.
        domain = Twitter.getTwitterDomainFromUrl(url, domain);

        SQLiteDatabase db = TATSqlite.getInstance(activity.getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        // A cached row keyed by domain avoids a network call; with no row, the service is queried
        // and this method returns, because the response callback finishes the check.
        TATRatings cached = new TATRatingsDAO(activity.getApplicationContext(), db).getWOTRatingsByDomainName(domain);
        if (cached == null) {
            try {
                getRatingService();
            } catch (JSONException e) {
                errorWOT();
            }
            return;
        }

        Date dateOld = MyWOTCache.stringToDate(activity, cached.getDate());
        Calendar calendar = Calendar.getInstance();
        // The cache lifetime grows with trust confidence: above 50 keeps a row 720 hours (30
        // days), 31 to 50 keeps 360 hours, 16 to 30 keeps 120 hours, and 15 or less keeps 24
        // hours. Example: confidence 40 on a row saved 20 days ago is older than the 15-day
        // cutoff, so it is fetched again.
        if (cached.getTrustworthinessConfidence() > 50) {
            calendar.add(Calendar.HOUR_OF_DAY, -720);
        } else if (cached.getTrustworthinessConfidence() > 30 && cached.getTrustworthinessConfidence() <= 50) {
            calendar.add(Calendar.HOUR_OF_DAY, -360);
        } else if (cached.getTrustworthinessConfidence() > 15 && cached.getTrustworthinessConfidence() <= 30) {
            calendar.add(Calendar.HOUR_OF_DAY, -120);
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, -24);
        }
        Date date = new Date(calendar.getTimeInMillis());
        // A row saved before the cutoff is stale and refreshed from the service; otherwise the
        // fields are rebuilt from the stored values and the decision is made at once.
        if (dateOld.before(date)) {
            try {
                getRatingService();
            } catch (JSONException e) {
                errorWOT();
            }
        } else {
            this.item_trust = MyWOTCache.StringToListConversion(cached.getTrustworthinessItems());
            this.item_child = MyWOTCache.StringToListConversion(cached.getChildSafetyItems());
            this.rating_child = cached.getChildSafety();
            this.rating_trust = cached.getTrustworthiness();
            this.conf_child = cached.getChildSafetyConfidence();
            this.conf_trust = cached.getTrustworthinessConfidence();
            dealWithResult();
        }
    }

    private void getRatingService() throws JSONException {
        // MyWOTClient uses a synchronous HTTP client, so these callbacks run on the calling thread
        // before get returns.
        new MyWOTClient().get(domain, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Cleared so items from an earlier check do not carry over; dealWithResponse
                // clears them again before parsing.
                item_trust = new ArrayList<>();
                item_child = new ArrayList<>();
                dealWithResponse(response);
                dealWithResult();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On a failed request the page is marked -1, the toolbar icon shows an error and
                // an error screen opens with the URL; dealWithResult is not reached on this path.
                ImageView imgTrust = activity.findViewById(R.id.wot_rating_icon_bar);
                imgTrust.setImageResource(R.drawable.n_unknown_error);
                webview.setUrlIsSafe(-1);
                Intent i = new Intent(activity.getApplicationContext(), TATErrorActivity.class);
                Bundle b = new Bundle();
                b.putString("finalUrl_str", url);
                i.putExtras(b);
                activity.startActivity(i);
            }
        });
    }

    /**
     * Parses the JSONP body, fills the rating fields and writes them to the ratings table,
     * inserting a row for a new domain or updating the existing one. Parse errors are swallowed,
     * so a bad body still stores -1 ratings and empty item lists.
     */
    private void dealWithResponse(byte[] response) {
        String str_response = new String(response);
        rating_trust = -1;
        conf_trust = -1;
        rating_child = -1;
        conf_child = -1;
        item_child = new ArrayList<>();
        item_trust = new ArrayList<>();

        try {
            // The client requests callback=process, so the body arrives as process({...});
            // removing the prefix and the last character leaves the JSON object.
            str_response = str_response.replace("process(", "");
            str_response = str_response.substring(0, str_response.length() - 1);
            Iterator<?> keys;
            JSONObject resobj = new JSONObject(str_response);
            // get the keys of the main object in json
            keys = resobj.keys();
            // loop through the main keys
            while (keys.hasNext()) {
                // get the key as a string
                String domain = (String) keys.next();
                // check if the it has nested jsonobject
                if (resobj.get(domain) instanceof JSONObject) {
                    // The loop variable shadows the domain field, which is read below as
                    // this.domain. Each host object may hold arrays "0" and "4" of [rating,
                    // confidence] and a "categories" object.
                    JSONObject hostObject = new JSONObject(resobj.get(domain).toString());

                    JSONArray trust;
                    //Confidence & Reputation
                    try {
                        // Key "0" holds [rating, confidence] for trustworthiness; a missing or
                        // short array leaves both values at -1.
                        trust = hostObject.getJSONArray("0");
                        rating_trust = trust.getInt(0);
                        conf_trust = trust.getInt(1);
                    } catch (Exception e) {
                        rating_trust = -1;
                        conf_trust = -1;
                    }

                    JSONArray child;
                    //Child safety
                    try {
                        child = hostObject.getJSONArray("4");
                        rating_child = child.getInt(0);
                        conf_child = child.getInt(1);
                    } catch (Exception e) {
                        rating_child = -1;
                        conf_child = -1;
                    }

                    //Categories
                    Iterator<?> categoriesIterator = hostObject.getJSONObject("categories").keys();
                    // loop through the category ids
                    while (categoriesIterator.hasNext()) {
                        // Category ids arrive as string keys. Example: keys "101", "402" and "501"
                        // give item_trust [101, 501] and item_child [402], while ids of 100 or
                        // less are dropped; order follows the JSONObject key iteration.
                        int categoryId = Integer.valueOf((String) categoriesIterator.next());
                        if (categoryId > 100) {
                            if (categoryId > 400 && categoryId < 500) {
                                item_child.add(categoryId);
                            } else {
                                item_trust.add(categoryId);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // nothing to do
        }

        // The row is keyed by the queried domain, not by the host key found in the response.
        TATRatings ratings = new TATRatings(this.domain, rating_trust, rating_child, conf_trust, conf_child, MyWOTCache.listToStringConversion(item_trust), MyWOTCache.listToStringConversion(item_child));
        SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        if (new TATRatingsDAO(activity, db).getWOTRatingsByDomainName(ratings.getDomain()) == null) {
            new TATRatingsDAO(activity, db).insertDomain(ratings);
        } else {
            new TATRatingsDAO(activity, db).updateDomain(ratings);
        }
    }

    private void dealWithResult() {
        // Blocking needs a low rating and some evidence. A child rating counts only when known,
        // but an unknown trust rating of -1 is below any non-negative min_trust, so the second
        // clause then requires block_unknown or at least one known rating. Example with both
        // thresholds at 60: trust 45 and child -1 blocks; trust -1 and child -1 blocks only when
        // block_unknown is set; trust 80 and child 70 passes.
        if (((rating_child < min_child && rating_child != -1) || (rating_trust < min_trust)) && (block_unknown || (rating_child != -1 || rating_trust != -1))) {
            // Whitelist
            Map<String, String> tmpWhitelist = TATTools.loadMap(activity, "tempWhitelist");
            SQLiteDatabase db = TATSqlite.getInstance(activity.getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
            TATWhiteList tw = new TATWhiteListDAO(activity, db).getWOTWhiteListByDomainName(domain);
            // A low-rated domain still passes if it is in the permanent whitelist table, or in the
            // temporary whitelist with a stored millisecond time less than 300000 ms (five
            // minutes) ago.
            if (tw != null || (tmpWhitelist.containsKey(domain) && Long.valueOf(tmpWhitelist.get(domain)) + 300000 > System.currentTimeMillis())) {
                actionToDo();
            } else {
                // Blocked: the page is marked 0 and the result screen receives every rating,
                // confidence and item list; the casts rely on the item lists being created as
                // ArrayList here and in MyWOTCache.
                webview.setUrlIsSafe(0);
                Intent i = new Intent(activity, TATDisplayResultActivity.class);
                Bundle b = new Bundle();
                b.putInt("rating_child", rating_child);
                b.putInt("rating_trust", rating_trust);
                b.putInt("conf_trust", conf_trust);
                b.putInt("conf_child", conf_child);
                b.putString("service_url", url);
                b.putString("domain_string", domain);
                b.putIntegerArrayList("item_trust", (ArrayList<Integer>) item_trust);
                b.putIntegerArrayList("item_child", (ArrayList<Integer>) item_child);
                i.putExtras(b);
                activity.startActivity(i);
            }
        } else {
            actionToDo();
        }
        // Sent on both branches, so WebViewActivity receives the DO_ACTION message for WOT_LOADER
        // whatever the decision was.
        WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.WOT_LOADER, "0", -1L);
    }

    /**
     * Maps a 0 to 100 rating to one of five icons in steps of 20, e.g. 59 gives unsatisfactory and
     * 60 gives good. A value of -1 or any value outside 0 to 100 shows the unknown icon, and an
     * exception while setting the image shows the error icon.
     */
    public static void getCircle(int rating, ImageView imgTrust) {
        try {
            if (0 <= rating && rating < 20) {
                imgTrust.setImageResource(R.drawable.n_very_poor);
                return;
            } else if (20 <= rating && rating < 40) {
                imgTrust.setImageResource(R.drawable.n_poor);
                return;
            } else if (40 <= rating && rating < 60) {
                imgTrust.setImageResource(R.drawable.n_unsatisfactory);
                return;
            } else if (60 <= rating && rating < 80) {
                imgTrust.setImageResource(R.drawable.n_good);
                return;
            } else if (80 <= rating && rating <= 100) {
                imgTrust.setImageResource(R.drawable.n_excellent);
                return;
            }
        } catch (Exception e) {
            imgTrust.setImageResource(R.drawable.n_unknown_error);
            return;
        }
        imgTrust.setImageResource(R.drawable.n_unknown);
    }


    /**
     * Marks the page allowed (1). Then, if installed apps are set to open this URL, the
     * sp_other_apps preference is on (default true) and the URL is not the start page, it opens
     * the app screen and stops the web view loading.
     */
    private void actionToDo() {

        // Apps
        TATLaunchApp tl = new TATLaunchApp(activity, url);
        List<String> listOfApps = tl.getAutoAppsPackageName();
        Boolean other_apps = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).getBoolean("sp_other_apps", true);

        webview.setUrlIsSafe(1);
        if (listOfApps.size() > 0 && other_apps && !url.equals(WebViewActivity.url_start_page)) {
            Intent i = new Intent(activity, TATManageAppsActivity.class);
            i.putExtra("intent_url", url);
            activity.startActivity(i);
            webview.stopLoading();
        }
    }

    @Override
    public void onHistoryInterface(int interface_answer, int valid) {

    }

    private void displsayToast(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shown when starting a rating request raises JSONException before any callback runs.
     */
    private void errorWOT() {
        displsayToast(activity.getString(R.string.url_wot_error));
    }

}
