/*
 * Shows a dialog-styled screen for one domain with its two reputation ratings, confidence levels
 * and item lists, and lets the user act on that domain: leave it, whitelist it permanently or
 * temporarily, allow or block the script domains it loads, read scorecard comments, translate the
 * page, inject a script or start a WhoisQuery. onCreate opens the shared SQLite database and sets
 * the layout. onStart reads the launching intent's extras, themes the views, decides which buttons
 * appear from the ratings and the user's thresholds, and attaches the click handlers. Actions go
 * back to the browser through WebViewActivity.sendResult, tagged with webviewId. The ratings view,
 * comment list and script list are switched by toggling visibility, with show_script_button and
 * commentLoaded carrying state between switches.
 */
package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.asynctask.ManageWhiteListAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnDeleteDomainInterface;
import net.bralelor.mywotbrowser.interfaces.ScorecardParametersInterface;
import net.bralelor.mywotbrowser.mywot.MyWOTActions;
import net.bralelor.mywotbrowser.mywot.Twitter;
import net.bralelor.mywotbrowser.mywot.WhoisQuery;
import net.bralelor.mywotbrowser.rss.RSSScorecardClient;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteList;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListDAO;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScript;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScriptDAO;
import net.bralelor.mywotbrowser.utils.TATTools;
import net.bralelor.mywotbrowser.whitelist.WhiteListScriptAction;
import net.bralelor.mywotbrowser.whitelist.WhiteListScriptActionAdapter;

import org.json.JSONException;

/**
 * Lint's UseSparseArrays check would flag the Integer-keyed HashMap below; it is silenced for the
 * whole class.
 */
@SuppressLint("UseSparseArrays")
public class TATDisplayResultActivity extends AppCompatActivity implements ScorecardParametersInterface, OnDeleteDomainInterface{
	
	/**
	 * Id of the web view that opened this screen, read from the extras with -1 as default, and
	 * passed with every sendResult so that web view carries out the action.
	 */
	private long webviewId;
	/**
	 * Application context, not the activity, used for the database, DAOs and colour lookups.
	 */
	private Context context; 
	/**
	 * Opened once in onCreate and shared by every DAO created here, including the one built per
	 * row in drawButtons.
	 */
	SQLiteDatabase db;
	/**
	 * Set to this in onCreate so anonymous listeners and async helpers can reach the activity.
	 */
	protected Activity activity;
	/**
	 * True when the domain's script-whitelist entry has getAllSubDomains() == 1; set only when
	 * extras are present and flipped by the allow-all button.
	 */
	private Boolean allAllowed;
	/**
	 * Keeps the RSS feed from being queried more than once; it survives later onStart calls.
	 */
	private boolean commentLoaded = false;
	/**
	 * Page address sent back for loading; null when WOT is disabled, and the whole button decision
	 * block is skipped while it is null.
	 */
	private String service_url;
	private String domain_string;
	/**
	 * Cleared when the quit button is shown, so returning to the ratings view keeps the page tools
	 * hidden.
	 */
	private Boolean show_script_button = true;
	/**
	 * Script domains shown in the script list; may be null, in which case drawButtons draws
	 * nothing.
	 */
	private ArrayList<String> domainScriptList;
	/**
	 * Maps each item code to the font colour used for its bullet in drawResult.
	 */
	private static final Map<Integer, String> item_wot_color = new HashMap<Integer, String>(); 

	static {
	    // Codes 101 to 105 share one colour, 201 to 207 another, 301 to 304 a third; 401 to 404
	    // and 501 reuse those colours individually.
	    item_wot_color.put(101, "#d62d20");
		item_wot_color.put(102, "#d62d20");
		item_wot_color.put(103, "#d62d20");
		item_wot_color.put(104, "#d62d20");
		item_wot_color.put(105, "#d62d20");
		item_wot_color.put(201, "#FF9800");
		item_wot_color.put(202, "#FF9800");
		item_wot_color.put(203, "#FF9800");
		item_wot_color.put(204, "#FF9800");
		item_wot_color.put(205, "#FF9800");
		item_wot_color.put(206, "#FF9800");
		item_wot_color.put(207, "#FF9800");
		item_wot_color.put(301, "#767575");
		item_wot_color.put(302, "#767575");
		item_wot_color.put(303, "#767575");
		item_wot_color.put(304, "#767575");
		item_wot_color.put(501, "#008744");
		item_wot_color.put(401, "#d62d20");
		item_wot_color.put(402, "#FF9800");
		item_wot_color.put(403, "#d62d20");
		item_wot_color.put(404, "#008744");
	}
	/**
	 * Address of the current page, used as the source for translation and for the whois domain.
	 */
	private String translate_url;
		  
	/**
	 * Opens the database before setContentView so DAOs can be used from onStart, which always
	 * follows onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = getApplicationContext();
		db = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
		
		setContentView(R.layout.dialog_display_result_activity);
		LinearLayout wot_dialog_container = findViewById(R.id.wot_dialog_container);
		if (WebViewActivity.userAppTheme.equals("LIGHT")) {
			wot_dialog_container.setBackgroundResource(R.drawable.shape_alert_dialog);
		}else{
			wot_dialog_container.setBackgroundResource(R.drawable.shape_alert_dialog_dark);
		}
        TableLayout wotContainer = findViewById(R.id.wot_layout);
        // Tapping the rating table closes the screen.
        wotContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // A transparent window background lets the rounded container look like a floating dialog
        // over the browser.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		activity = this;
	}
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	}
	  
	/**
	 * Runs on every start, not only on creation, so extras are re-read, views re-themed and
	 * listeners re-attached each time the screen returns to the foreground.
	 */
	@Override
	protected void onStart() {
        super.onStart();
        SharedPreferences sharedpreferences = getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        //Intent we receive with data
    	Bundle bundle = this.getIntent().getExtras();
		final LinearLayout url_form = findViewById(R.id.url_form);
		final FancyButton button_show_comment = findViewById(R.id.button_show_comment);
		final FancyButton button_add_whitelist = findViewById(R.id.button_add_fav);
		final FancyButton button_valid_url = findViewById(R.id.button_valid_url);
		final FancyButton button_quit_url = findViewById(R.id.button_quit_url);
		final LinearLayout buttons_action_container = findViewById(R.id.buttons_action_container);
		final FancyButton button_show_rating = findViewById(R.id.button_show_rating);
		final FancyButton button_add_fav_temp = findViewById(R.id.button_add_fav_temp);
		final FancyButton button_domain_scripts = findViewById(R.id.button_domain_scripts);
		final FancyButton button_domain_analyze = findViewById(R.id.button_domain_analyze);
		final FancyButton button_domain_whois = findViewById(R.id.button_domain_whois);
		FancyButton button_javascript = findViewById(R.id.button_js_console);
		FancyButton button_site_translate = findViewById(R.id.button_site_translate);
		// The "sp_tracking" preference, true by default; when false the script list and analyze
		// buttons are hidden below.
		boolean block_script = sharedpreferences.getBoolean("sp_tracking", true);
		TextView trustworthiness_title = findViewById(R.id.trustworthiness_title);
		TextView child_safety_title = findViewById(R.id.child_safety_title);
		TextView wot_items_trust = findViewById(R.id.wot_items_trust);
		TextView wot_items_child = findViewById(R.id.wot_items_child);
		TextView domain_script_title = findViewById(R.id.domain_script_title);
		final FancyButton script_all_domain_whitelist = findViewById(R.id.script_all_domain_whitelist);
		TextView wot_title = findViewById(R.id.wot_title);
		TextView domain_script_url = findViewById(R.id.domain_script_url);
		// The light theme gives each button its own colour with a matching pressed shade; the dark
		// theme uses teal, dark red and blue gray instead.
		if (WebViewActivity.userAppTheme.equals("LIGHT")) {
			wot_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_item_title));
			child_safety_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_item_title));
			trustworthiness_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_item_title));
			wot_items_trust.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_item_title));
			wot_items_child.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_item_title));
			domain_script_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_item_title));
			domain_script_url.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_item_title));
			
			button_valid_url.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
			button_valid_url.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green_p));
			button_valid_url.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
			
			button_quit_url.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
			button_quit_url.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_p));
			button_quit_url.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.red));

			button_show_rating.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
			button_show_rating.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green_p));
			button_show_rating.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
									
			button_show_comment.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
			button_show_comment.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_p));
			button_show_comment.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
			
			button_domain_scripts.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.indigo));
			button_domain_scripts.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.indigo_p));
			button_domain_scripts.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.indigo));
			
			button_domain_analyze.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.purple));
			button_domain_analyze.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.purple_p));
			button_domain_analyze.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.purple));

			button_domain_whois.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.tab));
			button_domain_whois.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.tab_p));
			button_domain_whois.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.tab));

			button_site_translate.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
			button_site_translate.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_p));
			button_site_translate.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));

			button_javascript.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.brown));
			button_javascript.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.brown_p));
			button_javascript.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.brown));

		} else {
			wot_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
			child_safety_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
			trustworthiness_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
			wot_items_trust.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
			wot_items_child.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
			domain_script_title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
			domain_script_url.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));

			button_valid_url.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
			button_valid_url.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal_p));
			button_valid_url.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));

			button_quit_url.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_red));
			button_quit_url.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_red_p));
			button_quit_url.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_red));
			
			button_show_rating.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
			button_show_rating.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal_p));
			button_show_rating.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
									
			button_show_comment.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
			button_show_comment.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal_p));
			button_show_comment.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
			
			button_domain_scripts.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));
			button_domain_scripts.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray_p));
			button_domain_scripts.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));
			
			button_domain_analyze.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));
			button_domain_analyze.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray_p));
			button_domain_analyze.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));

			button_domain_whois.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));
			button_domain_whois.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray_p));
			button_domain_whois.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));

			button_site_translate.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));
			button_site_translate.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray_p));
			button_site_translate.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));

			button_javascript.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));
			button_javascript.setFocusBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray_p));
			button_javascript.setBorderColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_gray));
			
		}
		if (!block_script) {
			button_domain_scripts.setVisibility(View.GONE);
			button_domain_analyze.setVisibility(View.GONE);
		}

		// Without extras none of the fields below are set and only the listeners are attached.
		if (bundle != null) {
			boolean wot_disabled = bundle.getBoolean("wot_disabled");
			domain_string = bundle.getString("domain_string");
			translate_url = bundle.getString("translate_url");
			domainScriptList = bundle.getStringArrayList("domainScriptList");
			webviewId = bundle.getLong("webviewId", -1);
			// This look-up uses domain_string as received, before drawResult may convert it.
			TATWhiteListScriptDAO whiteListScriptDAO = new TATWhiteListScriptDAO(context, db);
			TATWhiteListScript tatWhiteListScript = whiteListScriptDAO.getWOTWhiteListByDomainName(domain_string);
			// An entry stored with 1 means all scripts are allowed, so the button offers the
			// reverse action; label and icon always change together.
			if (tatWhiteListScript != null && tatWhiteListScript.getAllSubDomains() == 1) {
				script_all_domain_whitelist.setText(getString(R.string.disallow_all));
				allAllowed = true;
				script_all_domain_whitelist.setIconResource("\uf05e");
			} else {
				allAllowed = false;
				script_all_domain_whitelist.setText(getString(R.string.allow_all));
				script_all_domain_whitelist.setIconResource("\uf00c");
			}
			// The title is set here for both paths; drawResult sets it again on the rating path.
			String title = Twitter.decodehostnameToScreenName(domain_string);
			wot_title.setText(title);
			
			// With WOT disabled the screen opens straight on the script list and all
			// rating-related controls are hidden.
			if (wot_disabled) {
				drawButtons(domainScriptList);
				button_domain_scripts.setVisibility(View.GONE);
				button_domain_analyze.setVisibility(View.GONE);
				button_domain_whois.setVisibility(View.GONE);
				button_site_translate.setVisibility(View.GONE);
				button_javascript.setVisibility(View.GONE);
				findViewById(R.id.wot_layout).setVisibility(View.GONE);
				buttons_action_container.setVisibility(View.GONE);
				button_show_rating.setVisibility(View.GONE);
				findViewById(R.id.script_list_item_container).setVisibility(View.VISIBLE);
				findViewById(R.id.loadingPanel).setVisibility(View.GONE);
				button_quit_url.setVisibility(View.GONE);
				button_add_whitelist.setVisibility(View.GONE);
				button_add_fav_temp.setVisibility(View.GONE);
			}else{
				// Ratings arrive in the extras; -1 in both ratings is treated below as an unknown
				// domain.
				int rating_child = bundle.getInt("rating_child");
				int rating_trust = bundle.getInt("rating_trust");
				int conf_trust = bundle.getInt("conf_trust");
				int conf_child = bundle.getInt("conf_child");
				service_url = bundle.getString("service_url");
	            List<Integer> item_trust = bundle.getIntegerArrayList("item_trust");
	            List<Integer> item_child = bundle.getIntegerArrayList("item_child");
				drawResult(rating_child, rating_trust, conf_trust, conf_child, item_trust, item_child);
				// Removes the intent's data URI; the extras are untouched, so a later onStart
				// still reads them.
				getIntent().setData(null);
				TableLayout containerWOTRatings = findViewById(R.id.wot_layout);
				containerWOTRatings.setClickable(true);
				// The continue button stays hidden on this path until onDeleteDomainInterface
				// shows it.
				button_valid_url.setVisibility(View.GONE);
				// Defaults: unknown domains are not blocked and both minimum ratings are 60.
				boolean block_unknown = sharedpreferences.getBoolean("sp_block_unknown", false);
				int min_child = sharedpreferences.getInt("sp_min_child", 60);
				int min_trust = sharedpreferences.getInt("sp_min_trust", 60);
				if (service_url != null) {
					// Example with defaults: trust 45, child 80 gives 45 < 60 and child != -1, so
					// the quit branch runs; trust 70, child -1 gives neither part true and the
					// else branch runs. A trust of -1 counts as below the minimum, so both ratings
					// -1 reach the quit branch only when block_unknown is true.
					if (((rating_child < min_child && rating_child != -1) || (rating_trust < min_trust)) && (block_unknown || rating_child != -1 || rating_trust != -1)) {
						button_quit_url.setVisibility(View.VISIBLE);
						// Remembered so the show-rating handler does not bring the tools back.
						show_script_button = false;
						button_quit_url.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
						button_domain_scripts.setVisibility(View.GONE);
						button_domain_analyze.setVisibility(View.GONE);
						button_domain_whois.setVisibility(View.GONE);
						button_site_translate.setVisibility(View.GONE);
						button_javascript.setVisibility(View.GONE);
					}else{
						// A domain that passes both thresholds needs no whitelist buttons.
						button_quit_url.setVisibility(View.GONE);
						button_add_whitelist.setVisibility(View.GONE);
						button_add_fav_temp.setVisibility(View.GONE);
						show_script_button = true;
					}
					// Both ratings unknown: without block_unknown both decision buttons are
					// hidden, otherwise quit is shown and the tools are hidden.
					if (rating_child == -1 && rating_trust == -1) {
						if (!block_unknown) {
							button_valid_url.setVisibility(View.GONE);
							button_quit_url.setVisibility(View.GONE);
						}else{
							button_valid_url.setVisibility(View.GONE);
							button_quit_url.setVisibility(View.VISIBLE);
							button_valid_url.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
							button_domain_scripts.setVisibility(View.GONE);
							button_domain_analyze.setVisibility(View.GONE);
							button_domain_whois.setVisibility(View.GONE);
							button_site_translate.setVisibility(View.GONE);
							button_javascript.setVisibility(View.GONE);
						}
					}
					// A whitelist entry with a date hides the add and quit buttons, whichever
					// branch ran above.
					TATWhiteListDAO whiteListDAO = new TATWhiteListDAO(context, db);
					TATWhiteList tatWhiteList = whiteListDAO.getWOTWhiteListByDomainName(domain_string);
					if (tatWhiteList != null && tatWhiteList.getDate() != null) {
						button_add_whitelist.setVisibility(View.GONE);
						button_add_fav_temp.setVisibility(View.GONE);
						button_quit_url.setVisibility(View.GONE);
					}
					button_add_whitelist.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Runs on the thread pool, passing this activity as its listener; the
							// buttons are hidden at once so the domain cannot be inserted twice
							// from this screen.
							new ManageWhiteListAsyncTask(activity, ManageWhiteListAsyncTask.ACTION_INSERT_DOMAIN, domain_string, 0, TATDisplayResultActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							button_add_whitelist.setVisibility(View.GONE);
							button_add_fav_temp.setVisibility(View.GONE);
						}
					});
					button_add_fav_temp.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The temporary whitelist is a saved string map from domain to the
							// insertion time in milliseconds; the page is then reloaded in its web
							// view and the screen closes.
							Map<String, String> tmpWhitelist = TATTools.loadMap(activity, "tempWhitelist");
							tmpWhitelist.put(domain_string, String.valueOf(System.currentTimeMillis()));
							TATTools.saveMap(activity, "tempWhitelist", tmpWhitelist);
							WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, service_url, webviewId);
							finish();
						}
					});

				}
			}
		}
		// Hides the ratings and tools, shows the loading panel and the back-to-ratings button,
		// then fetches or reshows the comment list.
		button_show_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.wot_layout).setVisibility(View.GONE);
				buttons_action_container.setVisibility(View.GONE);
				button_domain_scripts.setVisibility(View.GONE);
				button_domain_analyze.setVisibility(View.GONE);
				button_domain_whois.setVisibility(View.GONE);
				button_site_translate.setVisibility(View.GONE);
				button_javascript.setVisibility(View.GONE);
				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
				button_show_rating.setVisibility(View.VISIBLE);
				if (url_form != null) {
					url_form.setVisibility(View.GONE);
				}
				// The RSS feed is queried only on the first click for each activity instance.
				// Later clicks show the already filled list container instead of fetching it
				// again. The system property "scorecard.url", when set, replaces the scorecard address.
				if (!commentLoaded) {
					RSSScorecardClient rssScorecardClient = new RSSScorecardClient(activity);
					rssScorecardClient.queryRSS(System.getProperty("scorecard.url", "https://www.mywot.com/en/scorecard/")+domain_string+"/feed");
					commentLoaded = true;
					// The back-to-ratings button is made unclickable right after the first query
					// starts.
					button_show_rating.setClickable(false);
				}else{
					findViewById(R.id.rss_list_item_container).setVisibility(View.VISIBLE);
					findViewById(R.id.loadingPanel).setVisibility(View.GONE);
					button_show_rating.setVisibility(View.VISIBLE);
				}
			}
		});
		// Opens the JavaScript console fragment in a separate activity; this screen stays open
		// underneath.
		button_javascript.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
				Bundle b = new Bundle();
				b.putString("fragment_tag", "JAVASCRIPT");
				b.putString("fragment_title", "Javascript console");
	            intent.putExtras(b);
				startActivity(intent);
			}
		});
		// Toggles the allow-all state of the current domain in the script whitelist, then redraws
		// the list so each row's disabled flag follows allAllowed.
		script_all_domain_whitelist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allAllowed) {
					script_all_domain_whitelist.setText(getString(R.string.allow_all));
					allAllowed = false;
					new TATWhiteListScriptDAO(context, db).removeDomain(domain_string);
					script_all_domain_whitelist.setIconResource("\uf00c");
				} else {
					allAllowed = true;
					// Stored with 1, the value onStart checks through getAllSubDomains to restore
					// the label.
					new TATWhiteListScriptDAO(context, db).insertDomain(domain_string, 1);
					script_all_domain_whitelist.setText(getString(R.string.disallow_all));
					script_all_domain_whitelist.setIconResource("\uf05e");
				}
				drawButtons(domainScriptList);
			}
		});
		// The list is built synchronously from domainScriptList before the views are switched to
		// it.
		button_domain_scripts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
				drawButtons(domainScriptList);
				button_domain_scripts.setVisibility(View.GONE);
				button_domain_analyze.setVisibility(View.GONE);
				button_domain_whois.setVisibility(View.GONE);
				button_site_translate.setVisibility(View.GONE);
				button_javascript.setVisibility(View.GONE);
				findViewById(R.id.wot_layout).setVisibility(View.GONE);
				buttons_action_container.setVisibility(View.GONE);
				button_show_rating.setVisibility(View.VISIBLE);
				findViewById(R.id.script_list_item_container).setVisibility(View.VISIBLE);
				findViewById(R.id.loadingPanel).setVisibility(View.GONE);
			}
		});
		button_site_translate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when no page address was passed.
				if (translate_url != null) {
					// Switches the browser's top bar before asking it to load the translated page.
					WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.TOP_BAR_SWITCH, "0", webviewId);
					String url, to;
					Locale DEFAULT_LOCALE;
					// getLocales exists only from API 24; older versions read the deprecated
					// locale field.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						DEFAULT_LOCALE =getResources().getConfiguration().getLocales().get(0);
					} else {
						DEFAULT_LOCALE =getResources().getConfiguration().locale;
					}
					// The page is translated into the user's language.
					to = DEFAULT_LOCALE.getLanguage();
					// hl gets the full locale, e.g. fr_FR, tl only its language, e.g. fr;
					// Uri.encode escapes ':', '/', '?' and '&' so the page address stays one query
					// value.
					url = "https://translate.google.com/translate?hl="
							+ DEFAULT_LOCALE.toString()
							+ "&sl=auto&tl=" + to
							+ "&u=" + Uri.encode(translate_url);


					WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, url, webviewId);
					finish();
				}
			}
		});
		// Marks the add-on view as shown, switches the top bar and asks the web view to inject
		// pageXurl.js, then closes.
		button_domain_analyze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.addonIsDisplayed = true;
				WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.TOP_BAR_SWITCH, "0", webviewId);
				WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.INJECT_SCRIPT, "pageXurl.js", webviewId);
				finish();
			}
		});
		button_domain_whois.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The button stays disabled until WhoisQuery shows a result and enables it again.
                button_domain_whois.setEnabled(false);
                button_domain_whois.setClickable(false);
				WebViewActivity.addonIsDisplayed = true;
                // The domain comes from TATTools.getTopPrivateDomain on translate_url; a
                // URISyntaxException or a null result falls back to domain_string.
                String topPrivateDomain = null;
                try {
                    topPrivateDomain = TATTools.getTopPrivateDomain(translate_url);
                } catch (URISyntaxException e) {
                    // do nothing
                }
                if(topPrivateDomain == null){
                    topPrivateDomain = domain_string;
                }
                try {
                    new WhoisQuery(activity, topPrivateDomain, webviewId).getWhoisService();
                } catch (JSONException ignored) { /*ignored*/ }
            }
		});
		// Restores the ratings view and hides both lists, the loading panel and this button; the
		// page tools return only if show_script_button is still true.
		button_show_rating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (url_form != null) {
					url_form.setVisibility(View.VISIBLE);
				}
				findViewById(R.id.wot_layout).setVisibility(View.VISIBLE);
				if (show_script_button) {
					button_domain_scripts.setVisibility(View.VISIBLE);
					button_domain_analyze.setVisibility(View.VISIBLE);
					button_domain_whois.setVisibility(View.VISIBLE);
					button_site_translate.setVisibility(View.VISIBLE);
					button_javascript.setVisibility(View.VISIBLE);
				}
				findViewById(R.id.rss_list_item_container).setVisibility(View.GONE);
				findViewById(R.id.script_list_item_container).setVisibility(View.GONE);
				findViewById(R.id.loadingPanel).setVisibility(View.GONE);
				button_show_rating.setVisibility(View.GONE);
				buttons_action_container.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	protected void onPause() {
	   super.onPause();
	}

	/**
	 * Switches from the quit button to a continue button that loads service_url in the web view
	 * and closes the screen.
	 */
	@Override
	public void onDeleteDomainInterface(int id) {
		final FancyButton button_valid_url = findViewById(R.id.button_valid_url);
		final FancyButton button_quit_url = findViewById(R.id.button_quit_url);
		button_valid_url.setVisibility(View.VISIBLE);
		button_quit_url.setVisibility(View.GONE);
		button_valid_url.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, service_url, webviewId);
				finish();
			}
		});
	}

	/**
	 * A null list leaves the list view with whatever adapter it had before.
	 */
	private void drawButtons(ArrayList<String> domainScriptList){
		if (domainScriptList != null) {

			ArrayList<WhiteListScriptAction> whiteListScriptActions = new ArrayList<>();
			TATWhiteListScriptDAO whiteListScriptDAO;
			for (String domain_script : domainScriptList) {
				WhiteListScriptAction whiteListScriptAction = new WhiteListScriptAction();
				whiteListScriptAction.setDomain(domain_script);
				// Every row gets the same disabled flag, so while all scripts are allowed
				// individual rows are shown as disabled.
				whiteListScriptAction.setIsDisabled(allAllowed);
				whiteListScriptDAO = new TATWhiteListScriptDAO(context, db);
				// A row counts as whitelisted whenever any entry exists for its domain, whatever
				// its allSubDomains value.
				TATWhiteListScript tatWhiteListScript = whiteListScriptDAO.getWOTWhiteListByDomainName(domain_script);
				if (tatWhiteListScript != null) {
					whiteListScriptAction.setWhitelisted(true);
				} else {
					whiteListScriptAction.setWhitelisted(false);
				}
				whiteListScriptActions.add(whiteListScriptAction);
			}
			ListView script_listview = findViewById(R.id.script_list_item);
			// A new adapter replaces the old one on each call, so repeated toggles redraw the
			// whole list.
			script_listview.setAdapter(new WhiteListScriptActionAdapter(this, whiteListScriptActions));
		}
	}

	/**
	 * Draws both rating circles, both confidence images and the item bullet lists. It then
	 * sets the title to domain_string, a Twitter account's host decoded to the account's name.
	 */
	public void drawResult(int rating_child, int rating_trust, int conf_trust, int conf_child, List<Integer> item_trust, List<Integer> item_child) {
		// Trust rating and confidence are drawn first, then the child rating.
		ImageView wotImgTrust = findViewById(R.id.wot_rating_trust);
		MyWOTActions.getCircle(rating_trust, wotImgTrust);
		showConfidence(conf_trust, "trust");
		showConfidence(conf_child, "child");
		ImageView wotImgChild = findViewById(R.id.wot_rating_child);
		MyWOTActions.getCircle(rating_child, wotImgChild);
		TextView item_child_view = findViewById(R.id.wot_items_child);
		TextView item_trust_view = findViewById(R.id.wot_items_trust);
		// Counts the items appended so an empty list leaves its view with the visibility the
		// layout gives it.
		int i = 0;
		String sentence = "";
		if (item_child != null) {
			for (Integer itemCode : item_child) {
				// Each code becomes one coloured bullet line; a code missing from item_wot_color
				// puts the text null into the colour attribute.
				sentence += "<font style='line-height: 1.5;font-size:1.2em;' color=" + item_wot_color.get(itemCode) + ">&bull;&nbsp;" + MyWOTActions.item_wot.get(itemCode) + "</font><br/>";
				i++;
			}
			if (i > 0) {
				// FROM_HTML_MODE_LEGACY needs API 24; older versions use the one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					item_child_view.setText(Html.fromHtml(sentence, Html.FROM_HTML_MODE_LEGACY));
				} else {
					item_child_view.setText(Html.fromHtml(sentence));
				}
				item_child_view.setVisibility(View.VISIBLE);
			}
		}
		// The counter is reset so the trust list is judged on its own items.
		i = 0;
		if (item_trust != null) {
			sentence = "";
			for (Integer itemCode : item_trust) {
				sentence += "<font style='line-height: 1.5em;font-size:1.2em;' color='" + item_wot_color.get(itemCode) + "'>&bull;&nbsp;" + MyWOTActions.item_wot.get(itemCode) + "</font><br/>";
				i++;
			}
			if (i > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					item_trust_view.setText(Html.fromHtml(sentence, Html.FROM_HTML_MODE_LEGACY));
				} else {
					item_trust_view.setText(Html.fromHtml(sentence));
				}
				item_trust_view.setVisibility(View.VISIBLE);
			}
		}
		TextView domain_title_view = findViewById(R.id.wot_title);
		// This overwrites the field, so the later whitelist look-up, temporary whitelist, RSS
		// address and whois fallback all use the converted value.
		if (domain_string.contains("twitter.com/")) {
			domain_string = Twitter.getTwitterName(domain_string);
		}
		domain_title_view.setText(Twitter.decodehostnameToScreenName(domain_string));
	}

	/**
	 * Picks one of six confidence images; any type other than "child" targets the trust image.
	 */
	private void showConfidence(int number, String type) {
		ImageView imgConf;
		if (type.equals("child")) {
			imgConf = findViewById(R.id.wot_number_child);
		}else{
			imgConf = findViewById(R.id.wot_number_trust);
		}
		try{
			// Ranges: 0 to 5 gives level 0, 6 to 15 level 1, 16 to 19 level 2, 20 to 29 level 3,
			// 30 to 40 level 4, 41 to 100 level 5.
			if (0 <= number && number < 6){
				imgConf.setImageResource(R.drawable.confidence_0);
				return;
			}
			else if (6 <= number && number < 16){
				imgConf.setImageResource(R.drawable.confidence_1);
				return;
			}
			else if (16 <= number && number < 20){
				imgConf.setImageResource(R.drawable.confidence_2);
				return;
			}
			else if (20 <= number && number < 30){
				imgConf.setImageResource(R.drawable.confidence_3);
				return;
			}
			else if (30 <= number && number <= 40){
				imgConf.setImageResource(R.drawable.confidence_4);
				return;
			}
			else if (40 <= number && number <= 100){
				imgConf.setImageResource(R.drawable.confidence_5);
				return;
			}
		}catch (Exception ignored){
			imgConf.setImageResource(R.drawable.confidence_0);
			return;
		}
		// Negative values and values above 100 fall through to level 0.
		imgConf.setImageResource(R.drawable.confidence_0);
	}

	/**
	 * Back closes one layer at a time: first the whois panel, then the add-on panel, and only then
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		LinearLayout whois_container = findViewById(R.id.whois_container);
		LinearLayout addon_container = findViewById(R.id.addon_container);
		if (whois_container.getVisibility() == View.VISIBLE) {
			whois_container.setVisibility(View.GONE);
		}else if (addon_container.getVisibility() == View.VISIBLE) {
			addon_container.setVisibility(View.GONE);
		}else{
			finish();
		}
	}

}
