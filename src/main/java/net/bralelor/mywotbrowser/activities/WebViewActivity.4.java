package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.gms.cast.framework.CastButtonFactory;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.asynctask.HistoryQuerySearchAsyncTask;
import net.bralelor.mywotbrowser.fragment.StartHistoryFragment;
import net.bralelor.mywotbrowser.fragment.StartMostVisitedFragment;
import net.bralelor.mywotbrowser.fragment.StartRSSTAGFragment;
import net.bralelor.mywotbrowser.hphosts.HpHostsUpdateService;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.mywot.CustomSwipeRefreshLayout;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.mywot.StartPagerAdapter;
import net.bralelor.mywotbrowser.mywot.Twitter;
import net.bralelor.mywotbrowser.sqlite.TATHpHosts;
import net.bralelor.mywotbrowser.sqlite.TATHpHostsDAO;
import net.bralelor.mywotbrowser.sqlite.TATRatings;
import net.bralelor.mywotbrowser.sqlite.TATRatingsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabs;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.tabs.TabsAdapter;
import net.bralelor.mywotbrowser.utils.TATTools;

/**
 * Main browser screen. It holds one WebView per tab inside webiew_container, plus the start pager,
 * search bar, find bar, tab list and WOT rating icon. Many fields are static and shared with other
 * classes.
 */
@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface, OnHistoryQuerySearchInterface{
	public static String userAppTheme;
	private RelativeLayout whole_webview_container, option, tabs_layout;
	private ObservableWebView targetedwebview;
	private ProgressBar Pbar;
	private LinearLayout tabs_classic_container_linear, find_container , bar_container, icons_container;
	private RelativeLayout tabs_classic_container, tabs_menu, tabs_horizontal_add_container, counter_container, empty_webview_container;
	private ImageButton new_horizontal_tab, ic_option;
	private ImageView ic_tabs, exit_spy, find_prev, find_next, find_exit,  rss_feeds, imgTrust;
	private FancyButton delete_all_tabs;
	private TextView tab_counter, counterText;
	private FrameLayout webiew_container;
	public static boolean bottomBarVisible = false, anonymous_mod = false, homeMode = false;
	public static int sizeInDp;
	private Activity activity;
	private AutoCompleteTextView search;
	public static PopupWindow popupWindow;
	private GridView normal_tabs;
	/**
	 * -1 until a tab row has been read or inserted in onCreate.
	 */
	public static long currentTabsId = -1l;
	public static String google_query;
	private EditText find_text;
	public static String path, url_start_page;
	public static ArrayList<Tabs> tabses;
	private RecyclerView horizontal_tabs;
	private ProgressBar wot_loader;
	private HorizontalTabsAdapter horizontalTabsAdapter;
    public static boolean chromecastEnabled;
    private CustomSwipeRefreshLayout swipeContainer;
	private ViewPager viewPager;
	private TabsAdapter tabsAdapter;
	private List<Fragment> listFragment;
	public static boolean blockTrackingScript;
	private MediaRouteButton mMediaRouteButton;
    StartPagerAdapter startPagerAdapter;
    /**
     * -1 until stored hpHosts data has been loaded.
     */
    public static int countEntriesHpHosts = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView so every inflated
		// view picks it up; a stored value other than LIGHT or DARK leaves the manifest theme in
		// place.
		SharedPreferences sharedpreferences = getSharedPreferences("WOT_BROWSER_PREF", MODE_PRIVATE);
		userAppTheme = sharedpreferences.getString("sp_app_theme", "LIGHT");
		url_start_page = "about:blank";
		if(userAppTheme.equals("LIGHT")){
			super.setTheme(R.style.AppTheme);
		}else if(userAppTheme.equals("DARK")){
			super.setTheme(R.style.AppThemeDark);
		}
        // Cast setup defaults to on. Any exception is swallowed so the browser still starts where
        // Cast cannot initialise.
        chromecastEnabled = sharedpreferences.getBoolean("sp_chromecast",true);
        if(chromecastEnabled){
            try {
                initializeCast(getApplicationContext());
            } catch (Exception e) { /*no need*/ }
        }
		super.onCreate(savedInstanceState);
		// These action names must match exactly what senders broadcast through
		// LocalBroadcastManager; only in-process broadcasts arrive here.
		LocalBroadcastManager.getInstance(this).registerReceiver(hpHostsReceiver, new IntentFilter("update-database"));
		LocalBroadcastManager.getInstance(this).registerReceiver(myWOTDisplayResultReceiver, new IntentFilter("DO_ACTION"));
		LocalBroadcastManager.getInstance(this).registerReceiver(clearDataReceiver, new IntentFilter("clear-data-target"));
		LocalBroadcastManager.getInstance(this).registerReceiver(createWebviewReceiver, new IntentFilter("CREATE_WEBVIEW"));
		LocalBroadcastManager.getInstance(this).registerReceiver(changeWebviewReceiver, new IntentFilter("CHANGE_WEBVIEW"));
		LocalBroadcastManager.getInstance(this).registerReceiver(changeWOTIcon, new IntentFilter("CHANGE_WOT_ICON"));
        // enableSlowWholeDocumentDraw only takes effect when called before any WebView exists in
        // the process, so it has to run ahead of the tab restore below; it exists from API 21, and
        // any failure is ignored.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                WebView.enableSlowWholeDocumentDraw();
            } catch (Exception e) { /*no need*/ }
        }
		// Lifting the thread policy means disk and network calls on the main thread, such as the
		// database opens below, raise no StrictMode penalty.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.activity_main);
		// The rating prompt appears only after 10 days since install and 10 launches, with
		// reminders one day apart.
		AppRate.with(this)
				.setInstallDays(10)
				.setLaunchTimes(10)
				.setRemindInterval(1)
				.setShowLaterButton(true)
				.setDebug(false)
				.monitor();
		AppRate.showRateDialogIfMeetsConditions(this);
		if(getSupportActionBar() != null)
			getSupportActionBar().hide();
		activity  = this;
		View layoutSearch;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Tablets get their own search layout. It is inflated without attaching, to take layout
        // params from bar_container_inner, and then inserted first in bar_container.
        if(isTablet(activity)){
            layoutSearch = inflater.inflate(R.layout.layout_search_tab, (ViewGroup) findViewById(R.id.bar_container_inner), false);
        }else{
            layoutSearch = inflater.inflate(R.layout.layout_search, (ViewGroup) findViewById(R.id.bar_container_inner), false);
        }
        bar_container = (LinearLayout) findViewById(R.id.bar_container);
        bar_container.addView(layoutSearch,0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The converted size for 25 is used as both width and height for every scaled icon in the
		// search and find fields.
		sizeInDp = TATTools.convertDpToPixel(getApplicationContext(), 25);
		path = activity.getFilesDir().toString();
		File CacheFile = new File(path);
		// Favicons and screenshots are cleaned only when the files directory exists after the
		// mkdir attempt.
		if (!CacheFile.exists()){
			CacheFile.mkdir();
		}
		if(CacheFile.exists()){
			cleanFavicons();
			cleanScreenshots();
		}
		//Create nomedia file
		File nomeida = new File(path, ".nomedia");
		// A .nomedia file keeps the media scanner from indexing images in this directory. A
		// failure to create it is only logged.
		if(!nomeida.exists()){
			try {
				nomeida.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//Get elements
		mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        try {
            // Cast button setup failures are ignored so the activity still starts.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);
        } catch (Exception e) {/* avoid crash */}
		tabs_horizontal_add_container = (RelativeLayout) findViewById(R.id.tabs_horizontal_add_container);
		tabs_classic_container = (RelativeLayout) findViewById(R.id.tabs_classic_container);
		find_container = (LinearLayout) findViewById(R.id.find_container);
		find_text = (EditText) findViewById(R.id.find_text);
		find_exit = (ImageView) findViewById(R.id.find_exit);
		find_next = (ImageView) findViewById(R.id.find_next);
		rss_feeds = (ImageView) findViewById(R.id.rss_feeds);
		find_prev = (ImageView) findViewById(R.id.find_previous);
		ic_tabs = (ImageView) findViewById(R.id.ic_tabs);
		tab_counter = (TextView) findViewById(R.id.tab_counter);
        bar_container = (LinearLayout) findViewById(R.id.bar_container);
        option = (RelativeLayout) findViewById(R.id.option_menu_container);
		ic_option = (ImageButton) findViewById(R.id.option_menu);
		exit_spy = (ImageView) findViewById(R.id.exit_spy);
		tabs_menu = (RelativeLayout) findViewById(R.id.manage_tabs);
		search = (AutoCompleteTextView) findViewById(R.id.searchfield);
		new_horizontal_tab = (ImageButton) findViewById(R.id.new_horizontal_tab);
		whole_webview_container = (RelativeLayout) findViewById(R.id.whole_webview_container);
		tabs_layout= (RelativeLayout) findViewById(R.id.tabs_layout);
		icons_container = (LinearLayout) findViewById(R.id.icons_container);
		imgTrust = (ImageView) findViewById(R.id.wot_rating_icon_bar);
		wot_loader = (ProgressBar) findViewById(R.id.wot_loader);
		TextView empty_webview_m1 = (TextView) findViewById(R.id.empty_webview_m1);
        TextView empty_webview_m2 = (TextView) findViewById(R.id.empty_webview_m2);
        TextView empty_webview_m3 = (TextView) findViewById(R.id.empty_webview_m3);
        LinearLayout empty_webview_image = (LinearLayout) findViewById(R.id.empty_webview_image);
        empty_webview_container = (RelativeLayout) findViewById(R.id.empty_webview_container);
        Typeface RobotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface RobotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        empty_webview_m1.setTypeface(RobotoCondensed);
        empty_webview_m2.setTypeface(RobotoCondensedBold);
        empty_webview_m3.setTypeface(RobotoCondensed);
        tabs_classic_container_linear = (LinearLayout) findViewById(R.id.tabs_classic_container_linear);
		// delete_all_tabs exists only in the phone layout and stays null on tablets, so every use
		// of it is guarded by the same check.
		if(!isTablet(activity)){
			delete_all_tabs = (FancyButton) findViewById(R.id.delete_all_tabs);
		}
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.browser_history)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.most_visited)));
        tabLayout.addTab(tabLayout.newTab().setText("RSS"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        if(userAppTheme.equals("LIGHT")){
            tabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.purple));
            tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_n), ContextCompat.getColor(getApplicationContext(), R.color.purple));
            empty_webview_m1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
            empty_webview_m1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            empty_webview_m3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
            empty_webview_m3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            empty_webview_m2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            empty_webview_m2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_main_s));
            empty_webview_image.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }else if(userAppTheme.equals("DARK")){
            tabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_main_over));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
            tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_c), ContextCompat.getColor(getApplicationContext(), R.color.teal));
            empty_webview_m1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
            empty_webview_m1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            empty_webview_m3.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
            empty_webview_m3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            empty_webview_m2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_main_s));
            empty_webview_m2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            empty_webview_image.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_main_s));
        }
		viewPager = (ViewPager) findViewById(R.id.pager);
		listFragment = new ArrayList<>();
		// Fragment indices must match the tab order above: history, most visited, RSS.
		listFragment.add(0, new StartHistoryFragment());
		listFragment.add(1, new StartMostVisitedFragment());
		listFragment.add(2, new StartRSSTAGFragment());
		startPagerAdapter = new StartPagerAdapter (getSupportFragmentManager(), listFragment);
		viewPager.setAdapter(startPagerAdapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
        // Only pages past index 2 are ever dropped; the first three fixed pages stay.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0){}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2){}
            @Override
            public void onPageSelected(int pos){
                // drop the extra pages that follow the selected one
                if(pos == 3 && listFragment.size() == 5){
                    // With five pages and page 3 selected, index 4 goes.
                    listFragment.remove(4);
                    startPagerAdapter.notifyDataSetChanged();
                }
                if(pos == 2 && listFragment.size() == 5){
                    // Index 4 is removed before index 3 so the second removal still points at the
                    // intended page. Afterwards the size is 3, so the next check cannot fire as
                    // well.
                    listFragment.remove(4);
                    listFragment.remove(3);
                    startPagerAdapter.notifyDataSetChanged();
                }
                if(pos == 2 && listFragment.size() == 4){
                    listFragment.remove(3);
                    startPagerAdapter.notifyDataSetChanged();
                }
            }
        });
		RelativeLayout error_webview_container = (RelativeLayout) findViewById(R.id.error_webview_container);
		FancyButton button_reload_page_error = (FancyButton) findViewById(R.id.button_reload_page_error);
		if(userAppTheme.equals("LIGHT")){
			error_webview_container.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
			button_reload_page_error.setTextColor(ContextCompat.getColor(activity, R.color.black));
            button_reload_page_error.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
			button_reload_page_error.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.gray_c));
            button_reload_page_error.setBorderColor(ContextCompat.getColor(activity, R.color.black));
			Drawable drawable = changeDrawableColor(activity, R.drawable.ic_action_ic_add, R.color.blue);
			new_horizontal_tab.setImageDrawable(drawable);
		}else if(userAppTheme.equals("DARK")){
			error_webview_container.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_main));
            button_reload_page_error.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
			button_reload_page_error.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.teal_p));
            button_reload_page_error.setBorderColor(ContextCompat.getColor(activity, R.color.teal));
			Drawable drawable = changeDrawableColor(activity, R.drawable.ic_action_ic_add, R.color.teal);
			new_horizontal_tab.setImageDrawable(drawable);
		}
		webiew_container = (FrameLayout) activity.findViewById(R.id.webiew_container);
		swipeContainer = (CustomSwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
		// Name and version 7 must match every other open of this database, or the helper sees a
		// different schema version.
		SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, 7).open();
		if(isTablet(activity)){
			LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
			horizontal_tabs = (RecyclerView) findViewById(R.id.horizontal_tabs);
			horizontal_tabs.setLayoutManager(layoutManager);
		}else{
			normal_tabs = (GridView) findViewById(R.id.gv_tabs);
		}
		// The first stored row becomes the current tab: it is shown, restored from the database
		// and its id goes into currentTabsId. Every later row gets a WebView that is hidden,
		// paused and marked as not restored.
		tabses = new ArrayList<>();
		int inc = 0;
		ArrayList<TATTabs> tabsInDB =  new TATTabsDAO(activity, db).getTabs();
		if (tabsInDB != null && tabsInDB.size() > 0){
			for (TATTabs tab_tmp : tabsInDB) {
				// A stored private flag of 1 makes a private WebView; any other value makes a
				// normal one.
				TATWebView tmp_web = new TATWebView(this, tab_tmp.getIsPrivate() == 1 ? true: false, false, tab_tmp.getId());
				if(inc == 0){
					targetedwebview = tmp_web;
					currentTabsId = tab_tmp.getId();
					targetedwebview.setVisibility(View.VISIBLE);
					// Only this first tab is restored here; the others keep their saved
					// back/forward list in their Tabs entry.
					TATWebView.restore(activity, tab_tmp.getId(), tmp_web);
					// If the restored tab still has no URL, DO_ACTION is sent with code 19 for
					// this tab id.
					if(targetedwebview.getUrl() == null){
						sendResult(activity, "DO_ACTION", 19, null, ((TATWebView) targetedwebview).getTabId());
					}
				}else{
					tmp_web.setVisibility(View.GONE);
					tmp_web.onPause();
					tmp_web.setRestored(false);
				}
				Tabs tab = new Tabs();
				tab.setTitle(tab_tmp.getTitle());
				String restore = tab_tmp.getWebBackForwardList();
				tab.setBundleWebview(restore);
				tab.setDomain(tab_tmp.getDomain());
				tab.setUrl(tab_tmp.getUrl());
				tab.setDate(tab_tmp.getDate());
				tab.setId(tab_tmp.getId());
				tab.setIsPrivate(tab_tmp.getIsPrivate());
				tabses.add(tab);
				TATWebView.addToView(webiew_container, tmp_web);
				inc++;
			}
		}else{
			// With no stored tabs, a fresh row is inserted first so the new WebView and its Tabs
			// entry share that row id. The private flag follows anonymous_mod, stored as 1 or 0.
			currentTabsId = new TATTabsDAO(activity, db).insertTabs();
			targetedwebview = new TATWebView(activity, anonymous_mod ? true : false, false, currentTabsId);
			targetedwebview.setVisibility(View.VISIBLE);
			TATWebView.addToView(webiew_container, targetedwebview);
			targetedwebview.loadUrl(getUrlToLoad(activity));
			Tabs tab = new Tabs();
			tab.setTitle(targetedwebview.getTitle());
			tab.setUrl(targetedwebview.getUrl());
			String domain = "";
			// An unparsable URL leaves the domain as an empty string rather than stopping startup.
			try {
				domain = TATTools.getDomainName(targetedwebview.getUrl());
			} catch (URISyntaxException e) {
				/*no problem here*/
			}
			tab.setDomain(domain);
			tab.setId(currentTabsId);
			tab.setIsPrivate(anonymous_mod ? 1 : 0);
			tabses.add(tab);
		}
		//Pull to refresh functionality
		((TATWebView) targetedwebview).pullToRefresh(swipeContainer, (TATWebView) targetedwebview);
		changeLayout(false);
		targetedwebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		if(targetedwebview.getUrl() != null){
			// For a restored page, DO_ACTION is sent with code 29, the URL and the tab id.
			sendResult(activity, "DO_ACTION", 29, targetedwebview.getUrl(), ((TATWebView) targetedwebview).getTabId());
		}
		hideKeyboardForFocusedView(activity, search);
		// Both adapters share the static tabses list, so later changes to the list need a notify
		// on whichever adapter exists.
		if(isTablet(activity)){
			horizontalTabsAdapter =  new HorizontalTabsAdapter(activity, tabses);
			horizontal_tabs.setAdapter(horizontalTabsAdapter);
			horizontalTabsAdapter.notifyDataSetChanged();
		}else{
			tabsAdapter =  new TabsAdapter(activity, tabses);
			normal_tabs.setAdapter(tabsAdapter);
			tabsAdapter.notifyDataSetChanged();
		}
		showTabIcon();
		// http and https links load in the current tab, file links open the favorite import
		// screen, and any other scheme is ignored.
		if(getIntent().getData() != null){
            if(getIntent().getData().getScheme().equals("http") || getIntent().getData().getScheme().equals("https")){
                targetedwebview.loadUrl(getIntent().getData().toString());
            }else if(getIntent().getData().getScheme().equals("file")){
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "FAVORITE_IMPORT");
                b.putString("file", getIntent().getDataString());
                b.putString("fragment_title", getString(R.string.favorite_import));
                intent.putExtras(b);
                startActivity(intent);
            }
		}
		redrawMenuSearch();
		WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		blockTrackingScript = sharedpreferences.getBoolean("sp_tracking",true);
		Pbar = (ProgressBar) findViewById(R.id.pB1);
		search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		Drawable dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_mic);
		if(dr != null){
			// The cast assumes the mic resource is a bitmap drawable. It is scaled to sizeInDp
			// square before use.
			Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
			Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, sizeInDp, sizeInDp, true));
			search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		}else{
			search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_mic,0);
		}
		counter_container = (RelativeLayout) findViewById(R.id.counter_container);
		counterText = (TextView) findViewById(R.id.top_counter);
		search.setTextIsSelectable(true);
		search.setDropDownBackgroundResource(R.color.white);
		// When WOT is disabled, the rating icon shows the warning shield instead of the unknown
		// state.
		if(Boolean.valueOf(sharedpreferences.getBoolean("sp_disable_wot",false)) == true){
			imgTrust.setImageResource(R.drawable.shield_warning);
		}else{
			imgTrust.setImageResource(R.drawable.n_unknown);
		}
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popupDisplay();
		popupWindow.setAnimationStyle(R.style.Animation);
		ic_option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu popup opens at the top end of the window, placed against bar_container.
				popupWindow.showAtLocation(bar_container, Gravity.TOP | Gravity.END, 0, 0);
			}
		});
		search.setCursorVisible(false);
		final ImageView close_notification = (ImageView) findViewById(R.id.close_notification);
		final RelativeLayout notifContainer = (RelativeLayout) findViewById(R.id.notification_container);
		if(close_notification != null){
            close_notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifContainer.setVisibility(View.GONE);
                }
            });
        }
		//Check hphosts tracking database
		TATHpHosts hpHosts = new TATHpHostsDAO(getApplicationContext(), db).getLastVersion();
		//No data base yet
		if (hpHosts == null) {
			startService(new Intent(this, HpHostsUpdateService.class));
		} 
		else {
			//Update when the last one is older than 12 hours
			String lastUpdate = hpHosts.getDate();
			Locale user_locale;
			if (Build.VERSION.SDK_INT >= 24) {
				user_locale = activity.getResources().getConfiguration().getLocales().get(0);
			} else {
				user_locale = activity.getResources().getConfiguration().locale;
			}
			// The stored date is parsed as "yyyy-MM-dd HH:mm:ss" in the user's locale. If parsing
			// fails, no update is started, but the domain list below is still loaded.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", user_locale);
			Date lastDate;
			try {
				lastDate = dateFormat.parse(lastUpdate);
				// Data older than 12 hours triggers an update. For example, at 14:00 the limit is
				// 02:00 the same day, so a stamp of 01:59 updates and 02:01 does not.
				Date limitDate = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12));
				if(lastDate.compareTo(limitDate) < 0){	//if lastDate < limitDate
					TextView notifText = (TextView) findViewById(R.id.notification_message);
					notifText.setText("hpHosts tracking data base update. Please wait...");
					notifContainer.setVisibility(View.VISIBLE);
					startService(new Intent(this, HpHostsUpdateService.class));
				} 
			} catch (ParseException e) {/*no problem*/}
			// The serialized domain string is unpacked twice: once for the count shown elsewhere
			// and once for the list the WebViewClient checks.
			countEntriesHpHosts = TATTools.unserialize_string(hpHosts.getDomain()).length;
			TATWebViewClient.hpHostDomainsAsList = Arrays.asList(TATTools.unserialize_string(hpHosts.getDomain()));	
		}
		imgTrust.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//show WOT
				try {
					// Nothing opens when the page has no URL, or when WOT is enabled but no rating
					// is cached for the domain.
					String webUrl = targetedwebview.getUrl();
					if(webUrl != null){
						// The rating lookup uses the domain from the Twitter helper, which may
						// differ from the plain host for Twitter URLs.
						String domain = Twitter.getTwitterDomainFromUrl(webUrl, TATTools.getDomainName(webUrl));
						SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();
						TATRatings TATRatings = new TATRatingsDAO(activity, db).getWOTRatingsByDomainName(domain);
						if(TATRatings != null && TATTools.WOTDisabled(activity) == false){
							Intent intent = new Intent(getApplicationContext(), TATDisplayResultActivity.class);
							Bundle b = new Bundle();
							b.putInt("rating_child", TATRatings.getChildSafety());
							b.putInt("rating_trust", TATRatings.getTrustworthiness());
							b.putInt("conf_trust", TATRatings.getTrustworthinessConfidence());
							b.putInt("conf_child", TATRatings.getChildSafetyConfidence());
							b.putString("service_url", null);
							b.putLong("webviewId", currentTabsId);
							b.putString("translate_url", webUrl);
							b.putStringArrayList("domainScriptList", ((TATWebView) targetedwebview).getDomainScriptList());
							b.putBoolean("wot_disabled", false);
							b.putBoolean("wot_disabled", false);
							b.putString("domain_string", TATRatings.getDomain());
							b.putIntegerArrayList("item_trust", (ArrayList) MyWOTCache.StringToListConversion(TATRatings.getTrustworthinessItems()));
							b.putIntegerArrayList("item_child", (ArrayList) MyWOTCache.StringToListConversion(TATRatings.getChildSafetyItems()));	
							intent.putExtras(b);
							startActivity(intent);
						}else if (TATTools.WOTDisabled(activity)) {
							try {
								Intent intent = new Intent(getApplicationContext(), TATDisplayResultActivity.class);
								Bundle b = new Bundle();
								String domain_string = TATTools.getDomainName(webUrl);
								b.putStringArrayList("domainScriptList", ((TATWebView) targetedwebview).getDomainScriptList());
								b.putBoolean("wot_disabled", true);
								b.putString("domain_string", domain_string);
								intent.putExtras(b);
								startActivity(intent);
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
		rss_feeds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No dialog is built when the current page has no RSS feeds.
				if( ((TATWebView) targetedwebview).getCurrentRssFeeds() == null || ((TATWebView) targetedwebview).getCurrentRssFeeds().size() == 0){
					return;
				}
                AlertDialog.Builder builderSingle;
                if(userAppTheme.equals("LIGHT")){
                    builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                }else{
                    builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                }
                builderSingle.setIcon(R.drawable.ic_action_rss_feed);
                builderSingle.setTitle("RSS Feeds: ");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
                for(String rss_url: ((TATWebView) targetedwebview).getCurrentRssFeeds()){
                    arrayAdapter.add(rss_url);
                }
                builderSingle.setNegativeButton("cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderSingle.setAdapter(arrayAdapter,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String intent_url = arrayAdapter.getItem(which);
                        // The app's own package is always listed first. Then come installed
                        // non-system packages whose name contains "rss", "feed" or ".greader.".
                        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                        ArrayList<String> listOfPacakage = new ArrayList<>();
                        listOfPacakage.add(activity.getPackageName());
                        for (ApplicationInfo packageInfo : packages) {
                            if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                                    && (packageInfo.packageName.contains("rss") || packageInfo.packageName.contains("feed") || packageInfo.packageName.contains(".greader."))){
                                listOfPacakage.add(packageInfo.packageName);
                            }
                        }
                        // The feed URL is also placed on the clipboard, so it is available
                        // whichever app gets picked.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("TT_RSS", intent_url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity,R.string.rss_copied, Toast.LENGTH_LONG).show();
                        Bundle b = new Bundle();
                        b.putStringArrayList("rss_feed_app", listOfPacakage);
                        Intent i = new Intent(activity, TATManageAppsActivity.class);
                        i.putStringArrayListExtra("rss_feed_app",listOfPacakage);
                        i.putExtra("intent_url",intent_url);
                        activity.startActivity(i);
                    }
                });
                builderSingle.show();
			}
		});
		exit_spy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToNormal();
			}
		});
		tabs_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isTablet(activity)){
					tabsAdapter.notifyDataSetChanged();
				}
				if(tabs_classic_container_linear.getVisibility() == View.VISIBLE){
					tabs_classic_container_linear.setVisibility(View.GONE);
				}else{
					tabs_classic_container_linear.setVisibility(View.VISIBLE);
				}
			}
		});
		if(!isTablet(activity)){
			tabs_classic_container_linear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tabs_classic_container_linear.setVisibility(View.GONE);
				}
			});
			delete_all_tabs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder ;
                    if(userAppTheme.equals("LIGHT")){
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                    }else{
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                    }
					builder.setMessage(R.string.clear_history);
					builder.setCancelable(false)
							.setPositiveButton(getString(R.string.alert_not_default_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// All rows are deleted and one fresh row is inserted before
									// the list is cleared, so the WebView created next always has
									// a valid id to save into.
									SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();
									new TATTabsDAO(activity, db).removeAllTabs();
									currentTabsId = new TATTabsDAO(activity, db).insertTabs();
									tabses.clear();
									createWebView(activity,anonymous_mod, false, currentTabsId,null);
									dialog.dismiss();
									tabs_classic_container_linear.setVisibility(View.GONE);
									// tabsAdapter is only set on phones, which is the only case
									// where this button exists.
									tabsAdapter.notifyDataSetChanged();
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		new_horizontal_tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current tab's state, title and URL are written while currentTabsId still
				// names it. Only then is the id replaced by the new row, so moving the
				// reassignment earlier would overwrite the new row instead.
				SQLiteDatabase db = TATSqlite.getInstance(activity.getApplicationContext(), "tap_and_trust", null, 7).open();
				//Save the current tab before opening a new one
				Bundle savedInstanceState = new Bundle(ClassLoader
						.getSystemClassLoader());
				targetedwebview.saveState(savedInstanceState);
				new TATTabsDAO(getApplicationContext(), db).updateTabs(currentTabsId, savedInstanceState, targetedwebview.getTitle(), targetedwebview.getUrl());
				targetedwebview.stopLoading();
				currentTabsId = new TATTabsDAO(activity, db).insertTabs();
				createWebView(activity, anonymous_mod, false,currentTabsId, null);
				if(!isTablet(activity)){
					tabs_classic_container_linear.setVisibility(View.GONE);
				}
			}
		});
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Drawable dr;
				if(hasFocus){
					if(!isTablet(activity) && tabs_classic_container_linear.getVisibility() == View.VISIBLE){
						tabs_classic_container_linear.setVisibility(View.GONE);
					}
					// In homeMode, focus only swaps the icon: the cursor, tab icon, counter and
					// keyboard are left unchanged.
					if(homeMode == false){
						search.setCursorVisible(true);
						hideTabIcon();
						counter_container.setVisibility(View.GONE);
						showKeyboardForFocusedView(activity, search);
					}
					dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_remove);
				}else{
					search.setCursorVisible(false);
					search.setSelected(false);
					showTabIcon();
					//if we have current website
					if(targetedwebview != null && targetedwebview.getUrl() != null && !targetedwebview.getUrl().equals(url_start_page)){
						counter_container.setVisibility(View.VISIBLE);
					}else{
						counter_container.setVisibility(View.GONE);
					}
					// Once focus is lost, typed text keeps the refresh icon. A blank or
					// about:blank page shows the mic. Any other page puts its URL back into the
					// field.
					if(search.getText().length() > 0){
						dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_refresh);
					}else{
						if(targetedwebview.getUrl() != null && ( targetedwebview.getUrl().equals("") || targetedwebview.getUrl().equals("about:blank"))){
							dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_mic);
						}else{
							if(targetedwebview.getUrl() != null &&  targetedwebview.getUrl().length() != 0){
								dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_refresh);
							}else{
								dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_mic);
							}
							search.setText(targetedwebview.getUrl());
						}
					}
					hideKeyboardForFocusedView(activity, search);
				}
				if (dr != null) {
					Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
					Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
							sizeInDp, sizeInDp, true));
					search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
				}else{
					if(hasFocus){
						search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_remove,0);
					}else{
						if(search.getText().length() > 0){
							search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_refresh,0);
						}else{
							search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_mic,0);
						}
					}
				}

			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.requestFocus();
				search.setSelectAllOnFocus(true);
				showKeyboardForFocusedView(activity, search);
			}
		});
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
				hideKeyboardForFocusedView(activity, search);
				String url = arg0.getItemAtPosition(arg2).toString();
				targetedwebview.loadUrl(url);
			}
		});
		// Only ACTION_UP is handled. A tap counts as hitting the right-hand icon when it lands
		// within that icon's width of the field's right edge.
		search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (search.length() > 0
							&& event.getRawX() >= (search.getRight() - search
							.getCompoundDrawables()[2].getBounds()
							.width())) {
						// With text and focus the icon acts as clear. With text but no focus it
						// acts as reload. With an empty field it starts voice input.
						if (search.hasFocus()) {
							search.setText("");
							Drawable dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_mic);
							if(dr != null){
								Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
								Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
										sizeInDp, sizeInDp, true));
								search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
							}else{
								search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_mic,0);
							}
						}else{
							// Refresh icon tapped: reload the page
							search.onWindowFocusChanged(false);
							targetedwebview.reload();
							hideKeyboardForFocusedView(activity, search);
						}
						// Returning true consumes the tap so it does not also move the caret or
						// open the keyboard.
						return true;
					} else if (search.length() <= 0
							&& event.getRawX() >= (search.getRight() - search
							.getCompoundDrawables()[2].getBounds()
							.width())) {
						promptSpeechInput();
						return true;
					}
				}
				return false;
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted. An edit that only deletes shows
				// the mic icon, even if some text remains.
				if(count > 0){
					if(search.hasFocus()){
						Drawable dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_remove);
						//set drawable
						if(dr != null){
							Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
							Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
									sizeInDp, sizeInDp, true));
							search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
						}else{
							search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_remove,0);
						}
						// Each inserted character starts a history lookup on the shared thread
						// pool. Results come back through OnHistoryQuerySearchInterface on this
						// activity.
						new HistoryQuerySearchAsyncTask(getApplicationContext(), s.toString(), WebViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}else{
						Drawable dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_refresh);
						if(dr != null){
							Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
							Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
									sizeInDp, sizeInDp, true));
							search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
						}else{
							search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_refresh,0);
						}
					}
				}else{
					Drawable dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_mic);
					if(dr != null){
						Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
						Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
								sizeInDp, sizeInDp, true));
						search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
					}else{
						search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_mic,0);
					}
				}
			}
		});
		search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean handled = false;
				// Only key-down events for Enter or key codes 3 and 2 are handled.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_ENTER)
						|| (keyCode == 3) || (keyCode == 2))) {
					google_query = transformUrl(activity, search.getText()
							.toString());
					// If the transformed text is blank, nothing loads and the key is left
					// unhandled.
					if (!google_query.trim().equals("")) {
						targetedwebview.loadUrl(google_query);
						handled = true;
					}
				}
				return handled;
			}
		});
		find_text.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch first moves the caret to the end of the find text.
				find_text.setSelection(find_text.getText().length());
				if (event.getAction() == MotionEvent.ACTION_UP
						&& find_text.length() > 0
						&& event.getRawX() >= (find_text.getRight() - find_text
						.getCompoundDrawables()[2].getBounds()
						.width())) {
					find_text.setText("");
					find_text.requestFocus();
				}else{
					find_text.requestFocus();
				}
				return false;
			}
		});
		find_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon appears only when characters are inserted; otherwise all compound
				// drawables are removed.
				if(count > 0){
					Drawable dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_remove);
					//set drawable
					if(dr != null){
						Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
						Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
								sizeInDp, sizeInDp, true));
						find_text.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
					}else{
						find_text.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_remove,0);
					}
				}else{
					find_text.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				}
			}
		});
		find_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchInWebView();
					hideKeyboardForFocusedView(activity, search);
					handled = true;
				}
				return handled;
			}
		});
		find_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findNextInWebView();
				hideKeyboardForFocusedView(activity, search);
			}
		});
		find_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findPrevInWebView();
				hideKeyboardForFocusedView(activity, search);
			}
		});
		find_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The emptied text is searched before the find bar is hidden, so the page is
				// searched one last time with nothing to match.
				bar_container.setVisibility(View.VISIBLE);
				find_text.setText("");
				searchInWebView();
				find_container.setVisibility(View.GONE);
				bottomBarVisible = false;
				targetedwebview.requestFocus();
				hideKeyboardForFocusedView(activity, search);
			}
		});
	}

}
