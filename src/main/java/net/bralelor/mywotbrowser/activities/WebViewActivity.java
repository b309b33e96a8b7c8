/*
 * Runs a tabbed browser screen in which each tab is a web view held in one container and also kept
 * as a row through the tabs DAO, so onCreate can rebuild the tabs from the database and restore
 * the first one. Many UI changes travel as local broadcasts: sendResult, createWebView,
 * changeWebView and changeWOTIcon post intents, and the receivers registered in onCreate handle
 * them on the main thread, so other classes can drive this screen without holding a reference to
 * it. The DO_ACTION receiver dispatches on an integer action code to load pages, change settings
 * on every open view, and show or hide bars, icons and counters. Static fields such as
 * currentTabsId, listOfTabs, anonymous_mod and homeMode are shared with other classes and must
 * stay in step with the view that is actually visible. The popup menu, find bar, search field,
 * start pager with its RSS pages, file downloads and the cast session all act on that shared
 * state.
 */
package net.bralelor.mywotbrowser.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.actions.TATWebChromeClient;
import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.asynctask.HistoryQuerySearchAsyncTask;
import net.bralelor.mywotbrowser.asynctask.ManageFavoriteAsyncTask;
import net.bralelor.mywotbrowser.asynctask.PrintPDFAsyncTask;
import net.bralelor.mywotbrowser.favorites.Favorite;
import net.bralelor.mywotbrowser.fragment.StartHistoryFragment;
import net.bralelor.mywotbrowser.fragment.StartMostVisitedFragment;
import net.bralelor.mywotbrowser.fragment.StartRSSContentFragment;
import net.bralelor.mywotbrowser.fragment.StartRSSFragment;
import net.bralelor.mywotbrowser.fragment.StartRSSTAGFragment;
import net.bralelor.mywotbrowser.hphosts.GetTrackingDomains;
import net.bralelor.mywotbrowser.hphosts.HpHostsUpdateService;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.mywot.CustomSwipeRefreshLayout;
import net.bralelor.mywotbrowser.mywot.MyWOTActions;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;
import net.bralelor.mywotbrowser.mywot.StartPagerAdapter;
import net.bralelor.mywotbrowser.mywot.Twitter;
import net.bralelor.mywotbrowser.sqlite.TATFavorite;
import net.bralelor.mywotbrowser.sqlite.TATFavoriteDAO;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATHistoryDAO;
import net.bralelor.mywotbrowser.sqlite.TATHpHosts;
import net.bralelor.mywotbrowser.sqlite.TATHpHostsDAO;
import net.bralelor.mywotbrowser.sqlite.TATRSS;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATRatings;
import net.bralelor.mywotbrowser.sqlite.TATRatingsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabs;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.tabs.TabsAdapter;
import net.bralelor.mywotbrowser.utils.ProxyUtils;
import net.bralelor.mywotbrowser.utils.TATTools;

/**
 * Main browser screen. It holds one WebView per tab inside webiew_container, plus the start pager,
 * search bar, find bar, tab list and WOT rating icon. Many fields are static and shared with other
 * classes.
 * <p>
 * Suppressed because listOfTabs uses a HashMap with Long keys, which lint would otherwise flag in
 * favour of a sparse array.
 */
@SuppressLint("UseSparseArrays")
@SuppressWarnings("deprecation")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface,OnHistoryQuerySearchInterface  {

    /**
     * Private-browsing flag shared with other classes. When true, new tabs open as private views,
     * the top bar uses the private shape, the exit icon replaces the menu icon, and the context
     * menus leave out the private-tab entry and the audio download entry.
     */
    public static boolean anonymous_mod = false;
    /**
     * Desktop user-agent string applied by the menu checkbox. The checkbox starts ticked only when
     * TATWebView.currentUserAgent equals this exact string, so the two must match character for
     * character.
     */
    private String newUA = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1";
    /**
     * Tag of the RSS feed list to show in the start pager; refreshPager adds a page for it when it
     * is not null, and the back paths reset it to null.
     */
    private String RSStag;
    /**
     * Id of the feed whose content the start pager shows; refreshPager only adds the content page
     * for values above 0, and the back paths reset it to -1.
     */
    private int RSSid;
    /**
     * URL last built by transformUrl from the search field text; the enter-key listener, the
     * search callback and the speech result all write it before loading it.
     */
    public static String google_query;
    /**
     * Number of domains in the stored tracking list, set in onCreate from the unserialized array;
     * it stays -1 when no list has been stored yet.
     */
    public static int countEntriesHpHosts=-1;
    /**
     * Theme preference read in onCreate, LIGHT by default. Branches across the class compare it
     * with LIGHT and DARK, and several else branches treat any other value as dark.
     */
    public static String userAppTheme;
    // current wot preference
    public static final String WOT_PREFS="WOT_BROWSER_PREF";

    /**
     * Web view of the tab on screen. Receivers, menu actions, find, back navigation and the
     * lifecycle methods all act on it, so every tab switch must reassign it before anything else
     * reads it.
     */
    private ObservableWebView targetedwebview;

    /**
     * Set to about:blank in onCreate. A view whose URL equals it counts as the start page: the
     * search field is cleared, the rating counter is hidden and the empty start container is
     * shown.
     */
    public static String url_start_page;
    /**
     * App files directory set in onCreate; favicon files prefixed favicon_ and tab screenshots
     * prefixed tabs_ are stored here and pruned at startup.
     */
    public static String path;
    /**
     * Link target of a long-pressed image link, filled later by mHandler after
     * requestFocusNodeHref. The context actions prefer it over the hit-test extra and reset it to
     * null whenever they fall back to the extra.
     */
    private static String contexttualLinkURL =null;
    /**
     * Overflow menu built once in onCreate through popupDisplay; it is dismissed on stop and on
     * configuration change.
     */
    public static PopupWindow popupWindow;
    /**
     * Media URL to send when a cast session starts. Only URLs that contain .mp4? or .m3u8?, or end
     * in .mp4 or .m3u8, are loaded; a failed start or resume resets it to null.
     */
    public static String castURL =null;

    /**
     * Pixel size of 25dp, set in onCreate; every right-hand icon of the search and find fields is
     * scaled to this square size.
     */
    public static int sizeInDp;

    public static String consoleLog ="";
    public static String consoleInfo ="";
    public static String consoleWarn="";
    public static String consoleError="";

    public static int visibleElementByPage = 30;

    // dialog input.
    public static final int EXTERNAL_STORAGE_REQUEST_CODE=123;
    /**
     * Request code for the speech recognizer; onActivityResult matches it and puts the first
     * recognized phrase into the search field, then loads it.
     */
    public static final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Tracking-script preference read from sp_tracking in onCreate, true when the key is missing.
     */
    public static boolean blockTrackingScript;

    // Tabs management.
    private TabsAdapter tabsAdapter;
    /**
     * Tablet tab-strip adapter; phones use tabsAdapter instead. onCreate creates only the one
     * isTablet picks, so every notify call must run the same isTablet check first.
     */
    private HorizontalTabsAdapter horizontalTabsAdapter;
    /**
     * Tab models shown by whichever tab adapter exists. Tabs created at runtime are inserted at
     * index 0; after any add or clear the adapter must be notified to redraw.
     */
    public static ArrayList<Tabs> tabses;
    /**
     * Database id of the tab on screen, -1 until onCreate restores or inserts one. Every save path
     * writes the visible view state under this id, so it must move only after the old tab has been
     * saved.
     */
    public static long currentTabsId =-1;
    /**
     * Normal tab id remembered by switchToIncognito so switchToNormal can switch back to it.
     */
    public long storedTabId;
    private LinearLayout tabs_classic_container_linear;
    private GridView normal_tabs;
    private RecyclerView horizontal_tabs;
    private FancyButton delete_all_tabs;
    private ImageButton new_horizontal_tab;
    private RelativeLayout tabs_classic_container;
    private RelativeLayout tabs_horizontal_add_container;
    private RelativeLayout tabs_layout;

    /**
     * Maps a tab id to the view id of its web view so receivers can find the view with
     * findViewById. A missing entry makes DO_ACTION fall back to the visible view and makes the
     * change receiver do nothing.
     */
    public static HashMap<Long,Integer> listOfTabs = new HashMap<>();

    /**
     * True while the addon overlay is shown; the back button then destroys the addon views and
     * restores the top bar instead of navigating.
     */
    public static boolean addonIsDisplayed=false;

    // search / change tabs start
    StartPagerAdapter startPagerAdapter;
    /**
     * Start pager pages: index 0 history, 1 most visited, 2 RSS tags, then an optional page 3
     * built with an rssTag and an optional page 4 built with an rssId. The pager listener, the
     * back button and refreshPager only handle sizes 3, 4 and 5.
     */
    private List<Fragment> listFragment;
    private ViewPager viewPager;
    private LinearLayout back_browsing;
    private LinearLayout bar_container;

    // history query
    private LinearLayout l_history_next;

    //variable for regular webView
    private FrameLayout webiew_container;
    private ImageView ic_tabs;
    private RelativeLayout tabs_menu;
    private RelativeLayout option;
    private ImageView shortcut_add;
    private TextView tab_counter;
    /**
     * True while the find bar replaces the top bar; back presses then skip web history navigation.
     */
    public static boolean bottomBarVisible=false;

    // Uploading and file input variables
    public static ValueCallback<Uri> mUploadMessage;
    /**
     * File chooser callback for Lollipop and later; onActivityResult answers it once for
     * REQUEST_SELECT_FILE and then clears it.
     */
    public static ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 101;
    /**
     * Request code for the single-Uri file chooser path handled in onActivityResult.
     */
    public final static int FILECHOOSER_RESULTCODE = 1;

    private AutoCompleteTextView search;

    private ImageButton ic_option;

    /**
     * Set when onNewIntent inserts a feed URL that was not yet in the database.
     */
    public static boolean newRSSFeed=false;
    /**
     * sp_chromecast preference, true by default. When false, cast is never set up in onCreate and
     * the session listener is neither added in onResume nor removed in onPause.
     */
    public static boolean chromecastEnabled ;
    /**
     * Set by MediaRouterCallback from whether the changed route has a name; the session listener
     * loads castURL only while it is true.
     */
    public static boolean somethingToCast=false;

    private ImageView exit_spy;

    private LinearLayout top_icon;
    private ImageView rss_feeds;
    private ImageView imgTrust;
    private TextView counterText;
    private RelativeLayout counter_container;

    private RelativeLayout whole_webview_container;

    private RelativeLayout empty_webview_container;

    // find in page
    private LinearLayout find_container;
    private EditText find_text;
    private ImageView find_next;
    private ImageView find_prev;
    private ImageView find_exit;

    // others.
    public static boolean homeMode =false;
    /**
     * Armed by a back press when the tab has no history; a second such press within 5 seconds
     * leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;

    // chromecast
    private LinearLayout icons_container;
    private MediaRouteButton mMediaRouteButton;

    // TAGs

    public static final String CHANGE_WOT_ICON = "CHANGE_WOT_ICON";
    public static final String TAG = "MyWOT";
    /**
     * Action names of the local broadcasts; the receivers in onCreate are registered with the same
     * literal strings, so both sides must change together.
     */
    public static final String CREATE_WEBVIEW = "CREATE_WEBVIEW";
    public static final String CHANGE_WEBVIEW = "CHANGE_WEBVIEW";
    public static final String DO_ACTION = "DO_ACTION";

    // Chromecast
    public static final int CHROMECAST_SWITCH=26;
    public static final int SWITCH_HOME=27;
    public static final int SET_REFRESHING=28;
    public static final int UPDATE_SEARCHBAR=29;
    public static final int SET_TAB_COUNTER=30;
    public static final int NOTIFY_HORIZONTAL=31;
    public static final int RESET_HORIZONTAL_TABS=32;
    public static final int HISTORY_NEXT=33;
    public static final int CAST_SWITCH=34;
    public static final int CAST_INITIALIZE=35;
    public static final int HIDE_HORIZONTAL_LINEAR=36;
    public static final int START_PAGE=37;
    // Handler process ID
    public static final int NOTHING_TO_DO = 0;
    /**
     * Action codes carried in the action extra of DO_ACTION broadcasts. For the show/hide codes
     * the value extra is parsed with Integer.parseInt, so senders must pass a numeric string
     * there.
     */
    public static final int LOAD_URL = 1;
    public static final int INJECT_SCRIPT = 2;
    public static final int STOP_LOADING = 3;
    public static final int SET_PROXY = 4;
    public static final int REMOVE_PROXY = 5;
    public static final int SET_FORMDATA = 6;
    public static final int REMOVE_FORMDATA = 7;
    public static final int SET_JAVASCRIPT = 8;
    public static final int REMOVE_JAVASCRIPT = 9;
    public static final int SET_JAVASCRIPTOPENWINDOWS = 10;
    public static final int REMOVE_JAVASCRIPTOPENWINDOWS = 11;
    public static final int SET_DOMSTORAGE = 12;
    public static final int REMOVE_DOMSTORAGE = 13;
    public static final int SET_CACHEMODE = 14;
    public static final int RESTORE_STATE = 15;
    public static final int SAVE_STATE = 16;
    public static final int SET_FOCUS = 17;
    public static final int SHOW_PROGRESS = 18;
    public static final int HIDE_PROGRESS = 19;
    public static final int SET_PROGRESS = 20;
    public static final int UPDATE_COUNTER = 21;
    public static final int WOT_LOADER = 22;
    public static final int RSS_ICON = 23;
    public static final int WOT_ICON_SWITCH=24;
    public static final int TOP_BAR_SWITCH=25;

    // Cast
    public SessionManager mSessionManager;
    /**
     * Cast session read in onResume and when a session starts; set to null when the listener is
     * removed.
     */
    private CastSession mCastSession;

    //SwipeRefresh
    private CustomSwipeRefreshLayout swipeContainer;

    // Progress bars
    private ProgressBar Pbar;
    private ProgressBar wot_loader;

    /**
     * Single listener instance, so the add and remove calls in onResume, onPause and
     * CAST_INITIALIZE refer to the same object.
     */
    public final SessionManagerListener mSessionManagerListener =
            new SessionManagerListenerImpl();

    /**
     * Handles the update-database broadcast from the tracking-list update. A failed status records
     * the failed check date and, if no list was ever stored, offers a retry banner; success hides
     * the banner and shows a toast; any other status records the failure and hides the banner.
     */
    private BroadcastReceiver hpHostsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which falls into the final branch unless a status
            // constant equals 0.
            int updateStatus = intent.getIntExtra("updated",0);
            if(updateStatus ==GetTrackingDomains.DB_UPDATE_FAILED){

                // UpdateStatus is -1, it means update failed so we have to update the dateCheckForFailed fields
                // in main database.
                try {
                    // Errors while recording the failed check are swallowed so the banner handling
                    // below still runs.
                    SQLiteDatabase db = TATSqlite.getInstance(WebViewActivity.this,"tap_and_trust",null,TATSqlite.DB_VERSION).open();
                    TATHpHostsDAO tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    int id = tatHpHostDAO.getCurrentIdInDB();
                    tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    tatHpHostDAO.updateDateCheckForFailed(String.valueOf(id));
                } catch (Exception e){
                }


                // And ask for retry.
                RelativeLayout notifContainer = findViewById(R.id.notification_container);
                final RelativeLayout notifFailedContainer = findViewById(R.id.notification_failed_container);
                // The progress banner is hidden whatever happens next.
                notifContainer.setVisibility(View.GONE);

                // check the last stored version.
                SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
                TATHpHostsDAO tatHpHostsDAO = new TATHpHostsDAO(activity, db);
                TATHpHosts tatHpHosts = tatHpHostsDAO.getLastVersion();
                Drawable drawable;
                ImageView notification_failed_image = findViewById(R.id.notification_failed_image);
                if (tatHpHosts == null) {
                    if (notifFailedContainer != null) {
                        TextView textView = findViewById(R.id.notification_failed_message);
                        textView.setText("Error during the update. Click to retry.");
                        drawable = changeDrawableColor(activity ,R.drawable.ic_action_refresh, R.color.teal);
                        notification_failed_image.setImageDrawable(drawable);
                        // Show error when update fails
                        notifFailedContainer.setVisibility(View.VISIBLE);
                        // Tapping the banner hides it and starts the update service again; its
                        // result comes back through this same receiver.
                        notifFailedContainer.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                notifFailedContainer.setVisibility(View.GONE);
                                startService(new Intent(activity, HpHostsUpdateService.class));
                            }
                        });
                        notifContainer.setVisibility(View.GONE);
                    }
                }
            } else if (updateStatus==GetTrackingDomains.DB_UPDATE_SUCCESS){
                // UpdateStatus is 1, it means update succeed.

                RelativeLayout notifContainer = findViewById(R.id.notification_container);
                notifContainer.setVisibility(View.GONE);
                // On success the list itself is not reloaded here; only the banner and the toast
                // change.
                Toast.makeText(activity,getString(R.string.hp_host_updated),Toast.LENGTH_LONG).show();

            } else {

                // Same failed-date recording as the failure branch, for any status other than the
                // two known ones.
                try {
                    SQLiteDatabase db = TATSqlite.getInstance(WebViewActivity.this,"tap_and_trust",null,TATSqlite.DB_VERSION).open();
                    TATHpHostsDAO tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    int id = tatHpHostDAO.getCurrentIdInDB();
                    tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    tatHpHostDAO.updateDateCheckForFailed(String.valueOf(id));
                } catch (Exception e){
                }
                RelativeLayout notifContainer = findViewById(R.id.notification_container);
                notifContainer.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Set to this in onCreate; receivers and listeners use it as their context.
     */
    private Activity activity;

	/**
	 * Maps upper-case engine names to query prefixes. transformUrl appends the encoded text
	 * directly, so each value must end with its query parameter and an equals sign; lookups
	 * upper-case the stored preference, so a stored bing finds the BING entry.
	 */
	public static final Map<String, String> searchEngines = new HashMap<>();

	static {
		searchEngines.put("GOOGLE", "https://www.google.com/search?q=");
		searchEngines.put("DUCKDUCKGO", "https://duckduckgo.com/?q=");
		searchEngines.put("YAHOO", "https://search.yahoo.com/search?p=");
		searchEngines.put("YANDEX", "https://www.yandex.com/yandsearch?text=");
		searchEngines.put("BING", "https://www.bing.com/search?q=");
		searchEngines.put("BAIDU", "https://www.baidu.com/s?wd=");
		searchEngines.put("QWANT", "https://lite.qwant.com/?q=");
		searchEngines.put("STARTPAGE", "https://www.startpage.com/do/search?q=");
	}

    /**
     * Dispatches every DO_ACTION broadcast on its integer action code. Each branch touches views
     * found in onCreate, so no sender may fire before onCreate finishes the lookups.
     */
    private BroadcastReceiver myWOTDisplayResultReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void onReceive(final Context context, Intent intent) {

            // A broadcast without an action extra reads NOTHING_TO_DO and matches no branch.
            final int action = intent.getIntExtra("action", NOTHING_TO_DO);
            final String value = intent.getStringExtra("value");
            // Senders pass -1 when the action concerns the visible tab rather than a particular
            // one.
            final long webViewId = intent.getLongExtra("webviewId",-1);

            TATWebView tatWebView;
            // A known tab id resolves to that tab's own view. A -1 id or an id with no map entry
            // falls back to the visible view, so such a broadcast acts on the current tab.
            if (webViewId != -1 && listOfTabs.get(webViewId) != null){
                 tatWebView = findViewById(listOfTabs.get(webViewId));
            }else{

                tatWebView = (TATWebView) targetedwebview;
            }

            //Intent to activate addons
            if (action == INJECT_SCRIPT) {


                // The view is flagged as carrying an addon before the script file named by value
                // is injected into it.
                tatWebView.setAddon(true);
                TATWebViewClient.injectScriptFile(activity, tatWebView, value);

                //To go to target URL
            } else if (action == LOAD_URL && tatWebView != null) {

                // The search bar is only synced when the target is the visible view; loads for
                // hidden tabs skip straight to loadUrl.
                if (tatWebView.getVisibility() == View.VISIBLE) {

                    // Example: value about:blank shows the start state, clears the field and
                    // returns, so the start page is never actually loaded.
                    if (value.equals(url_start_page)) {
                        counter_container.setVisibility(View.INVISIBLE);
                        bar_container.setVisibility(View.VISIBLE);
                        search.setText("");
                        return;
                    }else{
                        counter_container.setVisibility(View.VISIBLE);
                        // The field shows the URL the view has now, which is the page before this
                        // load, not value; an empty or start-page URL clears it.
                        if (tatWebView.getUrl() != null && !tatWebView.getUrl().equals(url_start_page)) {
                            search.setText(tatWebView.getUrl());
                        } else {
                            search.setText("");
                        }
                    }




                }

                tatWebView.loadUrl(value);


            } else if (action == STOP_LOADING && tatWebView != null) {

                tatWebView.stopLoading();


                //To enable the local proxy
            } else if (action == SET_PROXY) {

                // Points only the target view at a proxy on localhost port 8118; REMOVE_PROXY
                // below resets every open view instead.
                ProxyUtils.setProxy(context, tatWebView, "localhost", 8118, false);

                //To disable the proxy
            } else if (action == REMOVE_PROXY) {

                // Settings actions loop over every child of the container so all open tabs change
                // together; each child must be an ObservableWebView or the cast throws.
                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    ProxyUtils.resetProxy(context, mWebView);
                }

                //Save form's datas - 6
            } else if (action == SET_FORMDATA) {
                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setSaveFormData(true);
                }

            } else if (action == REMOVE_FORMDATA) { //Don't save formdata - 7
                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setSaveFormData(false);
                }

            } else if (action == SET_JAVASCRIPTOPENWINDOWS) { //Allow javascript open windows automatically 10

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                }

            } else if (action == REMOVE_JAVASCRIPTOPENWINDOWS) { //Don't allow javascript open windows automatically 11

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                }

            } else if (action == SET_JAVASCRIPT) { //Activate javascript 8

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptEnabled(true);
                }

            } else if (action == REMOVE_JAVASCRIPT) { //Disable javascript 9

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setJavaScriptEnabled(false);
                }

            } else if (action == SET_DOMSTORAGE) { //Enable DomStorage

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setDomStorageEnabled(true);
                }

            } else if (action == REMOVE_DOMSTORAGE) { //disable DomStorage 13

                for (int i = 0; i < webiew_container.getChildCount(); i++) {
                    ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                    mWebView.getSettings().setDomStorageEnabled(false);
                }

            } else if (action == SET_CACHEMODE) { //Prefer the cache over the network

                // Only the target view switches to cache-first loading, and no action here
                // switches it back.
                tatWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            } else if (action == RESTORE_STATE && tatWebView != null) { //restore tab in current webview

                // value carries the tab id as a decimal string. A row with a saved back/forward
                // list restores it; a missing row or an empty list loads the start page instead.
                TATSqlite tatSqlite = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION);
                SQLiteDatabase db = tatSqlite.open();
                TATTabsDAO tatTabsDAO = new TATTabsDAO(getApplicationContext(), db);
                TATTabs savedTab = tatTabsDAO.getTabsById(Long.parseLong(value));
                if (savedTab != null && !savedTab.getWebBackForwardList().equals("")) {
                    Bundle webviewBundle = TATTools.unserializeBundle(savedTab.getWebBackForwardList());

                    tatWebView.restoreState(webviewBundle);
                } else {

                    tatWebView.loadUrl(url_start_page);
                }

            } else if (action == SAVE_STATE && tatWebView != null) { //Save Current webview state
                // The state is written under currentTabsId, not under the webviewId extra,
                // together with the view's current title and URL.
                Bundle outState = new Bundle(ClassLoader.getSystemClassLoader());
                tatWebView.saveState(outState);
                TATSqlite tatSqlite = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION);
                SQLiteDatabase db = tatSqlite.open();
                TATTabsDAO tatTabsDAO = new TATTabsDAO(activity, db);
                tatTabsDAO.updateTabs(currentTabsId, outState, tatWebView.getTitle(), tatWebView.getUrl());

            } else if (action == SET_FOCUS && tatWebView != null) { //Request focus on current webview

                // Both focus directions are passed so the view takes focus whichever way focus is
                // moving.
                tatWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);

            } else if (action == SHOW_PROGRESS) { //Show the navigation Horizontal bar

                Pbar.setVisibility(View.VISIBLE);

            } else if (action == HIDE_PROGRESS) { //Hide the navigation Horizontal bar

                Pbar.setVisibility(View.GONE);

            } else if (action == SET_PROGRESS) { //Set the percentage of pageFinished on each page

                // value is the load percentage as a string, such as 100 when a switch forces the
                // bar full.
                Pbar.setProgress(Integer.parseInt(value));

            } else if (action == UPDATE_COUNTER) { //New WOT value -

                counterText.setText(value);

            } else if (action == WOT_LOADER) { //Set visibility on WOT -

                // 0 hides the spinner and shows the rating icon and counter; any other number
                // shows the spinner in their place.
                if (Integer.parseInt(value) == 0) {
                    wot_loader.setVisibility(View.GONE);
                    imgTrust.setVisibility(View.VISIBLE);
                    counterText.setVisibility(View.VISIBLE);
                } else {
                    wot_loader.setVisibility(View.VISIBLE);
                    imgTrust.setVisibility(View.GONE);
                    counterText.setVisibility(View.GONE);

                }


            } else if (action == RSS_ICON) { //Set visibility on RSS Feeds -

                // 0 hides the RSS icon and any other number shows it; the visibility checks avoid
                // setting a state that is already in place.
                if (Integer.parseInt(value) == 0) {

                    if (rss_feeds.getVisibility() == View.VISIBLE){
                        rss_feeds.setVisibility(View.GONE);
                    }


                } else {

                    if (rss_feeds.getVisibility() == View.GONE){
                        rss_feeds.setVisibility(View.VISIBLE);
                    }
                }

            } else if (action == WOT_ICON_SWITCH) { //Set the warning or unknown error image

                // 0 picks the warning image, any other number the unknown-error image.
                if (Integer.parseInt(value) == 0) {

                    imgTrust.setImageResource(R.drawable.shield_warning);

                } else {

                    imgTrust.setImageResource(R.drawable.n_unknown_error);
                }


            } else if (action == TOP_BAR_SWITCH) { //Set visibility on navigateToolBox


                if (Integer.parseInt(value) == 0) {

                    if (bar_container.getVisibility() == View.VISIBLE){
                        bar_container.setVisibility(View.GONE);
                    }


                } else {

                    // The top bar is not brought back while a video is fullscreen, even when asked
                    // to show.
                    if (bar_container.getVisibility() == View.GONE && !TATWebChromeClient.isVideoFullscreen){
                        bar_container.setVisibility(View.VISIBLE);
                    }

                }


            }else if (action == CHROMECAST_SWITCH) { //Set visibility on ChromeCast Button


                // Same effect as CAST_SWITCH below: 0 hides the cast button, any other number
                // shows it.
                if (Integer.parseInt(value) == 0) {
                    mMediaRouteButton.setVisibility(View.GONE);
                } else {
                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }


            }else if (action == SWITCH_HOME) { //Switch to home


                // switchHome reads homeMode, so senders set homeMode before sending this action.
                switchHome();

            }else if (action == SET_REFRESHING) { //Set visibility on refreshing_layout


                if (Integer.parseInt(value) == 0) {

                    // 0 stops the pull-to-refresh spinner; any other number starts it.
                    swipeContainer.setRefreshing(false);
                } else {

                    swipeContainer.setRefreshing(true);
                }


            } else if (action == UPDATE_SEARCHBAR) { //Set the search text box with the new value


                // A null value or the start-page URL clears the field instead of showing
                // about:blank.
                if (value != null && !value.equals(url_start_page)) {
                    search.setText(value);
                } else {
                    search.setText("");
                }

            } else if (action == SET_TAB_COUNTER) { //Set the counter of tabs


                // value is shown as given; the context menu later parses this text as an integer
                // to bump it.
                tab_counter.setText(value);


            } else if (action == NOTIFY_HORIZONTAL) { //Update tabs list


                // Only the adapter that exists on this device is notified; the other is null.
                if (isTablet(activity)) {

                    horizontalTabsAdapter.notifyDataSetChanged();
                }else{
                    tabsAdapter.notifyDataSetChanged();
                }


            } else if (action == RESET_HORIZONTAL_TABS) { //Recreate the tabs adapter


                if (isTablet(activity)) {

                    // A new adapter is built over the same tabses list, so its content is
                    // unchanged but the adapter's own state starts fresh.
                    horizontalTabsAdapter = new HorizontalTabsAdapter(activity, tabses);
                    horizontal_tabs.setAdapter(horizontalTabsAdapter);
                    horizontalTabsAdapter.notifyDataSetChanged();
                }else{

                    tabsAdapter = new TabsAdapter(activity, tabses);
                    normal_tabs.setAdapter(tabsAdapter);
                    tabsAdapter.notifyDataSetChanged();
                }


            } else if (action == HISTORY_NEXT) { //Set the history and next visibility


                // l_history_next belongs to the popup menu, so this branch needs popupDisplay to
                // have run.
                if (Integer.parseInt(value) == 0) {

                    l_history_next.setVisibility(View.GONE);
                } else {

                    l_history_next.setVisibility(View.VISIBLE);
                }


            }
            else if (action == CAST_SWITCH) { //Set the chromecast visibility


                if (Integer.parseInt(value) == 0) {

                    mMediaRouteButton.setVisibility(View.GONE);
                } else {

                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }


            }
            else if (action == CAST_INITIALIZE) { //Active Chromecasting !


                // 1 starts route discovery and sets mSessionManager; other values remove the
                // session listener, which needs mSessionManager from an earlier initializeCast.
                if (Integer.parseInt(value) == 1){
                    initializeCast(context);
                } else{

                    mSessionManager.removeSessionManagerListener(mSessionManagerListener);
                    mCastSession = null;
                }


            }else if (action == HIDE_HORIZONTAL_LINEAR) { //Hide the tabs container


                // Only phones have the overlay tab list; tablets ignore this action.
                if (!isTablet(activity)) {

                    tabs_classic_container_linear.setVisibility(View.GONE);
                }

            }else if (action == START_PAGE) { //Set visibility on nosite


                // 0 hides the start container and shows the rating counter; any other number shows
                // the start container and hides the counter and the RSS icon.
                if (Integer.parseInt(value) == 0) {

                    empty_webview_container.setVisibility(View.GONE);
                    counter_container.setVisibility(View.VISIBLE);
                } else{

                    empty_webview_container.setVisibility(View.VISIBLE);
                    counter_container.setVisibility(View.INVISIBLE);
                    rss_feeds.setVisibility(View.GONE);
                }


            }
        }
    };

    /**
     * Clears browsing data in every web view in the container; action 1 clears history, 2 the
     * cache, 3 the stored form data (WebViewDatabase), and other values are ignored.
     */
    private BroadcastReceiver clearDataReceiver = new BroadcastReceiver() {

        // The switch compares the action extra with the ClearDataActivity constants; a missing
        // extra reads 0.
        @Override
        public void onReceive(final Context context, Intent intent) {

            int target = intent.getIntExtra("action", 0);

            switch (target) {


                case ClearDataActivity.CLEAR_HISTORY: // Clear History

                    for (int i = 0; i < webiew_container.getChildCount(); i++) {
                        ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                        // Only each view's back/forward list is dropped; stored history rows are
                        // not touched here.
                        mWebView.clearHistory();

                    }

                    break;

                case ClearDataActivity.CLEAR_CACHE: // Clear Cache

                    for (int i = 0; i < webiew_container.getChildCount(); i++) {
                        ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
                        // true also deletes the disk-cached files, not only the in-memory cache.
                        mWebView.clearCache(true);
                    }

                    break;

                case ClearDataActivity.CLEAR_DATA_FORM: // Clear Form Data

                    // Form data sits in the shared WebView database, so this single call covers
                    // every tab.
                    WebViewDatabase.getInstance(context).clearFormData();

                    break;

                default:
                    break;


            }


        }
    };

// Tab created
	private BroadcastReceiver createWebviewReceiver = new BroadcastReceiver() {
		// Builds the web view for a new tab. tabId must already have a row, since callers insert
		// it with insertTabs before sending.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras give false, false, -1 and null.
			boolean isPrivate = intent.getBooleanExtra("isPrivate", false);
			boolean redirect = intent.getBooleanExtra("redirect", false);
			long tabId = intent.getLongExtra("tabId", -1);
			String url = intent.getStringExtra("url");

			// Every existing view is hidden and paused so only the new one is visible and running.
			if(webiew_container.getChildCount() > 0) {
				for (int i = 0; i < webiew_container.getChildCount(); i++) {
					ObservableWebView mWebView = (ObservableWebView) webiew_container.getChildAt(i);
					mWebView.setVisibility(View.GONE);
					mWebView.onPause();
				}
			}
			// The new view becomes the visible tab before anything is loaded into it.
			targetedwebview = new TATWebView(activity, isPrivate, false, tabId);

			// A redirect view is built and becomes targetedwebview, but it is not added to the
			// container.
			if(!redirect) {
				TATWebView.addToView(webiew_container, targetedwebview);
			}

			// Without an url, the start page is shown instead of being loaded
			String urlToload = WebViewActivity.getUrlToLoad(activity);
			// Example: with no url and no start page or search engine configured, urlToload is
			// about:blank, so nothing is loaded and START_PAGE 1 is broadcast for this tab
			// instead.
			if (url == null && urlToload.equals(url_start_page)) {
				sendResult(activity, "DO_ACTION", START_PAGE, "1",
						((TATWebView)targetedwebview).getTabId());
				search.setText("");
			} else {
				targetedwebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
				// A null or whitespace-only url opens the configured start URL; any other url is
				// loaded as given.
				if (url == null || url.trim().equals("")) {
					targetedwebview.loadUrl(urlToload);
				} else {
					targetedwebview.loadUrl(url);
				}
			}

			// The model's title starts as the start-page URL.
			Tabs tab = new Tabs();
			tab.setTitle(url_start_page);
			tab.setId(tabId);
			tab.setIsPrivate(isPrivate ? 1: 0);
			// Inserted at index 0 so the newest tab heads the list; current_position is set to 0
			// below to match.
			tabses.add(0, tab);
			if (isTablet(activity)) {
				horizontalTabsAdapter.notifyDataSetChanged();
			} else
				tabsAdapter.notifyDataSetChanged();

			// The counter comes from the model list size, which in private mode holds only the
			// private tabs.
			sendResult(activity, "DO_ACTION", SET_TAB_COUNTER, String.valueOf(tabses.size()), -1);
			((TATWebView)targetedwebview).pullToRefresh(swipeContainer, ((TATWebView)targetedwebview));
			// Position 0 is the tab just inserted, so the tablet strip highlights it.
			HorizontalTabsAdapter.current_position = 0;
			if (isTablet(activity))
				horizontalTabsAdapter.notifyItemChanged(HorizontalTabsAdapter.current_position);
		}
	};

	/*
	 * Change the current Webview (tab)
	 */
	private BroadcastReceiver changeWebviewReceiver = new BroadcastReceiver() {
		// Switches the visible tab from currentWebview to targetedWebview, saving the outgoing
		// state first and optionally destroying the outgoing view.
		@Override
		public void onReceive(Context context, Intent intent) {
			long currentTabId = intent.getLongExtra("currentWebview", -1);
			long targetedTabId = intent.getLongExtra("targetedWebview", -1);
			boolean deletePreviousTab = intent.getBooleanExtra("deletePreviousTab", false);

			// Both ids must be given; -1 for either one makes the broadcast do nothing.
			if (currentTabId != -1 && targetedTabId != -1) {
				// Both tabs and their views must still exist
				if (listOfTabs.get(currentTabId) == null || listOfTabs.get(targetedTabId) == null
						|| findViewById(listOfTabs.get(currentTabId)) == null
						|| findViewById(listOfTabs.get(targetedTabId)) == null)
					return;

				// The outgoing state is saved before the target is restored or shown.
				ObservableWebView previouswebview = findViewById(listOfTabs.get(currentTabId));
				Bundle savedInstanceState = new Bundle(ClassLoader.getSystemClassLoader());
				previouswebview.saveState(savedInstanceState);

				SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
				TATTabsDAO tatTabsDAO = new TATTabsDAO(activity, db);
				// The row is chosen by the static currentTabsId, which is only moved to the target
				// a few lines below.
				tatTabsDAO.updateTabs(currentTabsId, savedInstanceState, previouswebview.getTitle(), previouswebview.getUrl());

				targetedwebview = findViewById(listOfTabs.get(targetedTabId));

				// Views built in the background are restored on first show; setRestored(true)
				// stops a later switch from restoring over their history again.
				if (!((TATWebView) targetedwebview).isRestored()) {
					TATWebView.restore(activity, targetedTabId, ((TATWebView) targetedwebview));
					((TATWebView) targetedwebview).setRestored(true);
				}

				// Only the visible view is left running.
				previouswebview.onPause();
				targetedwebview.onResume();
				previouswebview.setVisibility(View.GONE);
				targetedwebview.setVisibility(View.VISIBLE);
				// currentTabsId moves only after the old tab has been saved, so later saves land
				// on the target's row.
				currentTabsId = targetedTabId;

				// A view with no URL yet or on the start page clears the field rather than showing
				// about:blank.
				if(targetedwebview.getUrl() == null || targetedwebview.getUrl().equals(url_start_page)) {
					search.setText("");
				} else {
					search.setText(targetedwebview.getUrl());
				}
				find_text.requestFocus();

				// Refreshes the forward menu entry for the target's own history.
				TATWebViewClient.checkGoForward(activity, targetedwebview);

				((TATWebView)targetedwebview).pullToRefresh(swipeContainer, ((TATWebView)targetedwebview));
				// The rating icon is recomputed for the target's URL through its own broadcast.
				changeWOTIcon(activity, targetedwebview.getUrl());

				// The start container follows the target's URL: shown for none or the start page,
				// hidden otherwise.
				if(targetedwebview.getUrl() == null || targetedwebview.getUrl().equals(url_start_page)) {
					sendResult(activity, "DO_ACTION", START_PAGE, "1", -1);
				} else {
					sendResult(activity, "DO_ACTION", START_PAGE, "0", -1);
				}

				// Each view keeps its own error flag, so the error overlay follows the tab being
				// shown.
				if(((TATWebView)targetedwebview).isWebviewError()) {
					TATWebViewClient.displayWebviewError(activity, (TATWebView) targetedwebview);
				} else {
					TATWebViewClient.hideWebviewError(activity);
				}

				// When the previous tab is deleted
				if (deletePreviousTab) {
					// Destruction comes after the switch, so the view is already hidden when it is
					// removed.
					webiew_container.removeView(previouswebview);
					previouswebview.destroy();
				}

				if (isTablet(activity))
					horizontalTabsAdapter.notifyItemChanged(HorizontalTabsAdapter.current_position);
				// The RSS icon follows the feeds found on the target page.
				if (((TATWebView) targetedwebview).getCurrentRssFeeds() != null && ((TATWebView) targetedwebview).getCurrentRssFeeds().size() > 0) {
					sendResult(activity, "DO_ACTION", RSS_ICON, "1", ((TATWebView) targetedwebview).getTabId());
				} else {
					sendResult(activity, "DO_ACTION", RSS_ICON, "0", ((TATWebView) targetedwebview).getTabId());
				}
				// The target may have finished loading while hidden, so the progress bar is forced
				// to full and then hidden.
				sendResult(activity, "DO_ACTION", SET_PROGRESS, "100", ((TATWebView) targetedwebview).getTabId());
				sendResult(activity, "DO_ACTION", HIDE_PROGRESS, null, ((TATWebView) targetedwebview).getTabId());
			}
		}
	};

// Change WOT/Trust icon
	private BroadcastReceiver changeWOTIconReceiver = new BroadcastReceiver() {
		// Updates the rating icon and script counter for a URL from the ratings stored in the
		// database.
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("url");

			SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
			// -1 stands for no rating and is kept when the URL cannot be parsed or no rating row
			// exists.
			int trust = -1;

			try {
				String domain = Twitter.getTwitterDomainFromUrl(url, TATTools.getDomainName(url));
				TATRatingsDAO ratingsDAO = new TATRatingsDAO(activity, db);
				TATRatings ratings = ratingsDAO.getWOTRatingsByDomainName(domain);
				if (ratings != null)
					trust = ratings.getTrustworthiness();
			} catch (URISyntaxException ignored) {
			}

			// When ratings are disabled the warning image is shown whatever the stored trust is.
			boolean wot_disable = TATTools.WOTDisabled(activity);

			// Pages with no URL or on the start page hide the counter container.
			if (url == null || url.equals(url_start_page)) {
				counter_container.setVisibility(View.INVISIBLE);
			} else {
				counter_container.setVisibility(View.VISIBLE);
			}

			if (!wot_disable) {
				// getCircle picks the image from the trust value, including the -1 case.
				MyWOTActions.getCircle(trust, imgTrust);
			} else {
				imgTrust.setImageResource(R.drawable.shield_warning);
			}

			if (targetedwebview != null) {
				// The counter shows how many script domains the visible view recorded, sent
				// through DO_ACTION.
				int blockedScript = ((TATWebView) targetedwebview).getDomainScriptListCount();
				sendResult(activity, "DO_ACTION", UPDATE_COUNTER, String.valueOf(blockedScript), -1);
			}
			imgTrust.setVisibility(View.VISIBLE);
		}
	};

// CAST Method
	public void initializeCast(Context context) {
		// Google Cast
		CastContext.getSharedInstance(context);
		// Keeps the session manager for onResume, onPause and CAST_INITIALIZE; the call just above
		// initialises the shared cast context first.
		mSessionManager = CastContext.getSharedInstance(context).getSessionManager();

		//Register listener for Route added etc to be able to change the cast button icon
		MediaRouter mMediaRouter = MediaRouter.getInstance(context);
		MediaRouterCallback mMediaRouterCallback = new MediaRouterCallback();
		// Discovery is limited to receivers for the application id passed to categoryForCast.
		MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
				.build();
		// CALLBACK_FLAG_REQUEST_DISCOVERY asks the router to scan for routes actively while this
		// callback is registered.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	/**
	 * Only onRouteChanged changes state, setting somethingToCast from whether the changed route
	 * has a name; the other overrides just call super.
	 */
	private static class MediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
		}
		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);

			if (route.getName() != null) {
				somethingToCast = true;
			} else {
				somethingToCast = false;
			}
		}

		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRoutePresentationDisplayChanged(router, route);
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
		}

		@Override
		public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteVolumeChanged(router, route);
		}
	}

	/**
	 * Builds the screen in order: theme, receivers, layout and views, start pager, tab views
	 * rebuilt from the database or one new tab, adapters, the launch intent, the popup menu, the
	 * tracking-list freshness check, and last every listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedpreferences = getSharedPreferences("WOT_BROWSER_PREF", MODE_PRIVATE);
		userAppTheme = sharedpreferences.getString("sp_app_theme", "LIGHT");
		// Set before any tab is built, because start-page checks below compare against it.
		url_start_page = "about:blank";
		// The theme is set before super.onCreate and setContentView so the inflated views take it;
		// values other than LIGHT and DARK keep the default theme.
		if(userAppTheme.equals("LIGHT")){
			super.setTheme(R.style.AppTheme);
		}else if(userAppTheme.equals("DARK")){
			super.setTheme(R.style.AppThemeDark);
		}
        // Cast setup failures are ignored so the browser still opens without cast support.
        chromecastEnabled = sharedpreferences.getBoolean("sp_chromecast",true);
        if(chromecastEnabled){
            try {
                initializeCast(getApplicationContext());
            } catch (Exception e) { /*no need*/ }
        }
		super.onCreate(savedInstanceState);
		// Receivers are registered before the tab setup below sends its first broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(hpHostsReceiver, new IntentFilter("update-database"));
		LocalBroadcastManager.getInstance(this).registerReceiver(myWOTDisplayResultReceiver, new IntentFilter("DO_ACTION"));
		LocalBroadcastManager.getInstance(this).registerReceiver(clearDataReceiver, new IntentFilter("clear-data-target"));
		LocalBroadcastManager.getInstance(this).registerReceiver(createWebviewReceiver, new IntentFilter("CREATE_WEBVIEW"));
		LocalBroadcastManager.getInstance(this).registerReceiver(changeWebviewReceiver, new IntentFilter("CHANGE_WEBVIEW"));
		LocalBroadcastManager.getInstance(this).registerReceiver(changeWOTIconReceiver, new IntentFilter("CHANGE_WOT_ICON"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Must be called before any WebView is created; it makes the engine draw the whole
                // document rather than only the visible part.
                WebView.enableSlowWholeDocumentDraw();
            } catch (Exception e) { /*no need*/ }
        }
		// Allows disk and network work on the main thread, where the database calls of this class
		// run.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.activity_main);
		// Rate prompt after 10 days from install and 10 launches, with a remind interval of 1 and
		// a later button; showRateDialogIfMeetsConditions shows it only once those are met.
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
        // Tablets get the tab-strip version of the search layout, phones the plain one.
        if(isTablet(activity)){
            layoutSearch = inflater.inflate(R.layout.layout_search_tab, findViewById(R.id.bar_container_inner), false);
        }else{
            layoutSearch = inflater.inflate(R.layout.layout_search, findViewById(R.id.bar_container_inner), false);
        }
        bar_container = findViewById(R.id.bar_container);
        // Added at index 0 so the search layout sits before the bar's other children.
        bar_container.addView(layoutSearch,0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sizeInDp = TATTools.convertDpToPixel(getApplicationContext(), 25);
		path = activity.getFilesDir().toString();
		// The directory is created when missing, then favicons and tab screenshots no longer
		// referenced by the database are deleted.
		File CacheFile = new File(path);
		if (!CacheFile.exists()){
			CacheFile.mkdir();
		}
		if(CacheFile.exists()){
			cleanFavicons();
			cleanScreenshots();
		}
		//Create nomedia file
		File nomeida = new File(path, ".nomedia");
		// An empty .nomedia file keeps media scanners from indexing the cached images in this
		// folder.
		if(!nomeida.exists()){
			try {
				nomeida.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//Get elements
		mMediaRouteButton = findViewById(R.id.media_route_button);
        try {
            // Cast button setup failures are ignored so the screen still opens.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);
        } catch (Exception e) {/* avoid crash */}
		tabs_horizontal_add_container = findViewById(R.id.tabs_horizontal_add_container);
		tabs_classic_container = findViewById(R.id.tabs_classic_container);
		find_container = findViewById(R.id.find_container);
		find_text = findViewById(R.id.find_text);
		find_exit = findViewById(R.id.find_exit);
		find_next = findViewById(R.id.find_next);
		rss_feeds = findViewById(R.id.rss_feeds);
		find_prev = findViewById(R.id.find_previous);
		ic_tabs = findViewById(R.id.ic_tabs);
		tab_counter = findViewById(R.id.tab_counter);
        bar_container = findViewById(R.id.bar_container);
        option = findViewById(R.id.option_menu_container);
		ic_option = findViewById(R.id.option_menu);
		exit_spy = findViewById(R.id.exit_spy);
		tabs_menu = findViewById(R.id.manage_tabs);
		search = findViewById(R.id.searchfield);
		new_horizontal_tab = findViewById(R.id.new_horizontal_tab);
		whole_webview_container = findViewById(R.id.whole_webview_container);
		tabs_layout= findViewById(R.id.tabs_layout);
		icons_container = findViewById(R.id.icons_container);
		imgTrust = findViewById(R.id.wot_rating_icon_bar);
		wot_loader = findViewById(R.id.wot_loader);
		TextView empty_webview_m1 = findViewById(R.id.empty_webview_m1);
        TextView empty_webview_m2 = findViewById(R.id.empty_webview_m2);
        TextView empty_webview_m3 = findViewById(R.id.empty_webview_m3);
        LinearLayout empty_webview_image = findViewById(R.id.empty_webview_image);
        empty_webview_container = findViewById(R.id.empty_webview_container);
        Typeface RobotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface RobotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        empty_webview_m1.setTypeface(RobotoCondensed);
        empty_webview_m2.setTypeface(RobotoCondensedBold);
        empty_webview_m3.setTypeface(RobotoCondensed);
        tabs_classic_container_linear = findViewById(R.id.tabs_classic_container_linear);
		// delete_all_tabs stays null on tablets, so every use of it sits behind the same isTablet
		// check.
		if(!isTablet(activity)){
			delete_all_tabs = findViewById(R.id.delete_all_tabs);
		}
        // The three tab titles match the three fixed pager pages in order.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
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
		viewPager = findViewById(R.id.pager);
		listFragment = new ArrayList<>();
		// Indexes 0 to 2 are fixed; RSS pages are only ever added at 3 and 4.
		listFragment.add(0, new StartHistoryFragment());
		listFragment.add(1, new StartMostVisitedFragment());
		listFragment.add(2, new StartRSSTAGFragment());
		startPagerAdapter = new StartPagerAdapter (getSupportFragmentManager(), listFragment);
		viewPager.setAdapter(startPagerAdapter);
		// The pager moves the tab indicator and the tab listener below moves the pager, keeping
		// the two in step.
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
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0){}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2){}
            // Swiping back drops the RSS pages beyond the new position. Example: with five pages,
            // landing on 3 drops 4, and landing on 2 drops 4 then 3; the higher index goes first
            // so index 3 still names the right page.
            @Override
            public void onPageSelected(int pos){
                // drop the extra pages that follow the selected one
                if(pos == 3 && listFragment.size() == 5){
                    listFragment.remove(4);
                    startPagerAdapter.notifyDataSetChanged();
                }
                if(pos == 2 && listFragment.size() == 5){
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
		// Error overlay colours follow the theme; the add-tab icon is tinted here too.
		RelativeLayout error_webview_container = findViewById(R.id.error_webview_container);
		FancyButton button_reload_page_error = findViewById(R.id.button_reload_page_error);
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
		webiew_container = activity.findViewById(R.id.webiew_container);
		swipeContainer = activity.findViewById(R.id.swipeContainer);
		SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
		// Tablets show tabs in a horizontal RecyclerView, phones in a grid.
		if(isTablet(activity)){
			LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
			horizontal_tabs = findViewById(R.id.horizontal_tabs);
			horizontal_tabs.setLayoutManager(layoutManager);
		}else{
			normal_tabs = findViewById(R.id.gv_tabs);
		}
		tabses = new ArrayList<>();
		int inc = 0;
		// Stored tabs are rebuilt as views in the order the DAO returns them.
		ArrayList<TATTabs> tabsInDB =  new TATTabsDAO(activity, db).getTabs();
		// The first stored tab becomes current and is restored now; the others are added hidden
		// and paused and marked unrestored, so changeWebviewReceiver restores each when it is
		// first shown.
		if (tabsInDB != null && tabsInDB.size() > 0){
			for (TATTabs storedTab : tabsInDB) {
				// An isPrivate column value of 1 builds a private view.
				TATWebView tabView = new TATWebView(this, storedTab.getIsPrivate() == 1 ? true: false, false, storedTab.getId());
				if(inc == 0){
					targetedwebview = tabView;
					currentTabsId = storedTab.getId();
					targetedwebview.setVisibility(View.VISIBLE);
					TATWebView.restore(activity, storedTab.getId(), tabView);
					// A restore that leaves no URL would keep the progress bar showing, so it is
					// hidden through DO_ACTION.
					if(targetedwebview.getUrl() == null){
						sendResult(activity, "DO_ACTION", HIDE_PROGRESS, null, ((TATWebView) targetedwebview).getTabId());
					}
				}else{
					tabView.setVisibility(View.GONE);
					tabView.onPause();
					tabView.setRestored(false);
				}
				// The model copies the stored row, including the serialized back/forward list.
				Tabs tab = new Tabs();
				tab.setTitle(storedTab.getTitle());
				tab.setBundleWebview(storedTab.getWebBackForwardList());
				tab.setDomain(storedTab.getDomain());
				tab.setUrl(storedTab.getUrl());
				tab.setDate(storedTab.getDate());
				tab.setId(storedTab.getId());
				tab.setIsPrivate(storedTab.getIsPrivate());
				tabses.add(tab);
				TATWebView.addToView(webiew_container, tabView);
				inc++;
			}
		}else{
			// Empty database: one new row is inserted and the configured start URL is loaded into
			// a new view.
			currentTabsId = new TATTabsDAO(activity, db).insertTabs();
			targetedwebview = new TATWebView(activity, anonymous_mod ? true : false, false, currentTabsId);
			targetedwebview.setVisibility(View.VISIBLE);
			TATWebView.addToView(webiew_container, targetedwebview);
			targetedwebview.loadUrl(getUrlToLoad(activity));
			Tabs tab = new Tabs();
			// Title and URL are read right after loadUrl, so they may not reflect the load yet.
			tab.setTitle(targetedwebview.getTitle());
			tab.setUrl(targetedwebview.getUrl());
			String domain = "";
			// A URL that cannot be parsed leaves the domain empty.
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
		// Sets normal mode, shows the tab icons and refreshes the counter from the row count.
		changeLayout(false);
		targetedwebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		// Only a view that already has a URL updates the search bar.
		if(targetedwebview.getUrl() != null){
			sendResult(activity, "DO_ACTION", UPDATE_SEARCHBAR, targetedwebview.getUrl(), ((TATWebView) targetedwebview).getTabId());
		}
		hideKeyboardForFocusedView(activity, search);
		// The adapter is created over tabses only after the list is filled above.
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
		// An http or https launch URI opens in the current tab; a file URI goes to the favourites
		// import screen instead.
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
		// The favicon database is stored in the private icons directory.
		WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		blockTrackingScript = sharedpreferences.getBoolean("sp_tracking",true);
		Pbar = findViewById(R.id.pB1);
		// The URI input type gives a URL keyboard layout.
		search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		// The icon must be a BitmapDrawable for the scaling cast; a missing drawable falls back to
		// the resource at its own size.
		Drawable dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_mic);
		if(dr != null){
			Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
			Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, sizeInDp, sizeInDp, true));
			search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		}else{
			search.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_mic,0);
		}
		counter_container = findViewById(R.id.counter_container);
		counterText = findViewById(R.id.top_counter);
		search.setTextIsSelectable(true);
		search.setDropDownBackgroundResource(R.color.white);
		// With ratings disabled the warning image is shown from the start, otherwise the unknown
		// image until a rating arrives.
		if(Boolean.valueOf(sharedpreferences.getBoolean("sp_disable_wot",false)) == true){
			imgTrust.setImageResource(R.drawable.shield_warning);
		}else{
			imgTrust.setImageResource(R.drawable.n_unknown);
		}
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// popupDisplay also styles the find buttons, the search field and, on phones,
		// delete_all_tabs, so it must run after they are looked up above.
		popupDisplay();
		popupWindow.setAnimationStyle(R.style.Animation);
		ic_option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu opens at the top end of the window, over the bar.
				popupWindow.showAtLocation(bar_container, Gravity.TOP | Gravity.END, 0, 0);
			}
		});
		search.setCursorVisible(false);
		final ImageView close_notification = findViewById(R.id.close_notification);
		final RelativeLayout notifContainer = findViewById(R.id.notification_container);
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
			// No stored list at all: the update service starts without the progress banner.
			startService(new Intent(this, HpHostsUpdateService.class));
		} 
		else {
			//Update when the last one is older than 12 hours
			String lastUpdate = hpHosts.getDate();
			// The stored date is parsed with the user's locale from the configuration.
			Locale user_locale;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				user_locale = activity.getResources().getConfiguration().getLocales().get(0);
			} else {
				user_locale = activity.getResources().getConfiguration().locale;
			}
			// A date that fails to parse skips the staleness check, but the domain list below is
			// still loaded.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", user_locale);
			Date lastDate;
			try {
				lastDate = dateFormat.parse(lastUpdate);
				// Example: a last update at 08:00 checked at 21:00 is before the limit of 09:00,
				// so the banner shows and the update service starts.
				Date limitDate = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12));
				if(lastDate.compareTo(limitDate) < 0){	//if lastDate < limitDate
					TextView notifText = findViewById(R.id.notification_message);
					notifText.setText("hpHosts tracking data base update. Please wait...");
					notifContainer.setVisibility(View.VISIBLE);
					startService(new Intent(this, HpHostsUpdateService.class));
				} 
			} catch (ParseException e) {/*no problem*/}
			// The stored domain column holds a serialized string array; its length becomes the
			// entry count, and the same array is handed to TATWebViewClient as a list.
			countEntriesHpHosts = TATTools.unserialize_string(hpHosts.getDomain()).length;
			TATWebViewClient.hpHostDomainsAsList = Arrays.asList(TATTools.unserialize_string(hpHosts.getDomain()));	
		}
		// Opens the rating details for the visible page. With a stored rating and ratings enabled
		// all rating values, confidences and reason lists are sent; with ratings disabled only the
		// domain and its script list; a page without a stored rating while ratings are enabled
		// does nothing.
		imgTrust.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//show WOT
				try {
					String webUrl = targetedwebview.getUrl();
					if(webUrl != null){
						String domain = Twitter.getTwitterDomainFromUrl(webUrl, TATTools.getDomainName(webUrl));
						SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
						TATRatings ratings = new TATRatingsDAO(activity, db).getWOTRatingsByDomainName(domain);
						if(ratings != null && TATTools.WOTDisabled(activity) == false){
							Intent intent = new Intent(getApplicationContext(), TATDisplayResultActivity.class);
							Bundle b = new Bundle();
							b.putInt("rating_child", ratings.getChildSafety());
							b.putInt("rating_trust", ratings.getTrustworthiness());
							b.putInt("conf_trust", ratings.getTrustworthinessConfidence());
							b.putInt("conf_child", ratings.getChildSafetyConfidence());
							b.putString("service_url", null);
							b.putLong("webviewId", currentTabsId);
							b.putString("translate_url", webUrl);
							b.putStringArrayList("domainScriptList", ((TATWebView) targetedwebview).getDomainScriptList());
							b.putBoolean("wot_disabled", false);
							b.putBoolean("wot_disabled", false);
							b.putString("domain_string", ratings.getDomain());
							// The reason lists are stored as strings and converted back to integer
							// lists for the bundle.
							b.putIntegerArrayList("item_trust", (ArrayList) MyWOTCache.StringToListConversion(ratings.getTrustworthinessItems()));
							b.putIntegerArrayList("item_child", (ArrayList) MyWOTCache.StringToListConversion(ratings.getChildSafetyItems()));	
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
		// Lists the feeds found on the visible page; nothing opens when there are none.
		rss_feeds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
                        // The chosen feed URL is copied to the clipboard and passed, with a list
                        // of candidate packages, to the app picker screen.
                        String intent_url = arrayAdapter.getItem(which);
                        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                        ArrayList<String> listOfPacakage = new ArrayList<>();
                        listOfPacakage.add(activity.getPackageName());
                        for (ApplicationInfo packageInfo : packages) {
                            // Example: a non-system package whose name contains rss, feed or
                            // .greader. is offered; this app's own package always heads the list.
                            if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                                    && (packageInfo.packageName.contains("rss") || packageInfo.packageName.contains("feed") || packageInfo.packageName.contains(".greader."))){
                                listOfPacakage.add(packageInfo.packageName);
                            }
                        }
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
		// Toggles the phone tab list overlay.
		tabs_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The grid is refreshed before opening so it shows titles changed since its last
				// notify.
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
			// Confirming removes every tab row, inserts one new row and broadcasts a view for it;
			// the create receiver then hides the views already in the container.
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
									SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
									new TATTabsDAO(activity, db).removeAllTabs();
									currentTabsId = new TATTabsDAO(activity, db).insertTabs();
									// tabses is cleared before the broadcast so the receiver's
									// insert at index 0 leaves a one-item list.
									tabses.clear();
									createWebView(activity,anonymous_mod, false, currentTabsId,null);
									dialog.dismiss();
									tabs_classic_container_linear.setVisibility(View.GONE);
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
		// Opens a new tab: the current tab is saved under its id first, then the id moves to a
		// newly inserted row.
		new_horizontal_tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SQLiteDatabase db = TATSqlite.getInstance(activity.getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
				//Save the current tab before opening a new one
				Bundle savedInstanceState = new Bundle(ClassLoader
						.getSystemClassLoader());
				// The state is saved before currentTabsId changes, so it lands on the old tab's
				// row.
				targetedwebview.saveState(savedInstanceState);
				new TATTabsDAO(getApplicationContext(), db).updateTabs(currentTabsId, savedInstanceState, targetedwebview.getTitle(), targetedwebview.getUrl());
				// The old tab stops loading before the new view takes over.
				targetedwebview.stopLoading();
				currentTabsId = new TATTabsDAO(activity, db).insertTabs();
				createWebView(activity, anonymous_mod, false,currentTabsId, null);
				if(!isTablet(activity)){
					tabs_classic_container_linear.setVisibility(View.GONE);
				}
			}
		});
		// On focus the tab icons and counter hide and the right icon becomes a clear button; on
		// blur they return and the right icon becomes refresh when the field or page has content,
		// or the mic when both are empty.
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Drawable dr;
				if(hasFocus){
					if(!isTablet(activity) && tabs_classic_container_linear.getVisibility() == View.VISIBLE){
						tabs_classic_container_linear.setVisibility(View.GONE);
					}
					// In home mode the field gains focus without the cursor, the icon changes or
					// the keyboard.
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
						// The counter returns only for a real page, not the start page or an empty
						// view.
						counter_container.setVisibility(View.VISIBLE);
					}else{
						counter_container.setVisibility(View.GONE);
					}
					if(search.getText().length() > 0){
						dr = ContextCompat.getDrawable(activity, R.drawable.ic_action_refresh);
					}else{
						// Example: an empty field on about:blank shows the mic; an empty field on
						// a loaded page shows refresh and is refilled with the page URL.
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
				// The same scale-or-fallback step as onCreate, for whichever icon was chosen
				// above.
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
				// Select-all is set on click so the next focus selects the whole URL for
				// replacing.
				search.setSelectAllOnFocus(true);
				showKeyboardForFocusedView(activity, search);
			}
		});
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
									int position, long id) {
				hideKeyboardForFocusedView(activity, search);
				String url = parent.getItemAtPosition(position).toString();
				// A suggestion is loaded as it stands, without going through transformUrl.
				targetedwebview.loadUrl(url);
			}
		});
		// An ACTION_UP whose raw x lies within the right icon's width from the field's right edge
		// counts as a tap on the icon. Example: with the right edge at 1000px and a 60px icon,
		// taps at x 940 or more. With text it clears when focused and reloads when not; an empty
		// field starts speech input.
		search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (search.length() > 0
							&& event.getRawX() >= (search.getRight() - search
							.getCompoundDrawables()[2].getBounds()
							.width())) {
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
							// Not focused and with text, the icon is refresh, so the visible page
							// reloads.
							targetedwebview.reload();
							hideKeyboardForFocusedView(activity, search);
						}
						// Returning true consumes the touch so the field does not also handle it.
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
			// Inserted text while focused shows the clear icon and starts a history lookup whose
			// results come back through onHistoryQuerySearchInterface; text inserted without
			// focus, as set by code, shows refresh; a change that inserts nothing shows the mic.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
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
						// Running on the thread pool lets lookups for successive keystrokes run
						// side by side, so their results can arrive out of order.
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
				// Acts on key-down of Enter or key codes 2 and 3; the event is consumed only when
				// a URL was loaded.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_ENTER)
						|| (keyCode == 3) || (keyCode == 2))) {
					google_query = transformUrl(activity, search.getText()
							.toString());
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
				// The cursor jumps to the end on every touch; returning false below lets the field
				// still handle the touch.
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
				// The clear icon shows while the field holds text; an empty field has no compound
				// drawables.
				if(s.length() > 0){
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
				// The keyboard's search action runs the search and hides the keyboard.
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
				// Steps forward through the matches highlighted by the last search.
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
				// Searching again with the emptied text clears the highlighted matches before the
				// find bar hides and the top bar returns.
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

    // Reçoit l'URL du lien ciblé, demandée par requestFocusNodeHref
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message arrives after the context menu has been built, so the menu header uses
            // the hit-test extra while the later actions read this value.
            WebViewActivity.contexttualLinkURL = (String) msg.getData().get("url");
        }
    };

    /**
     * Shows the right-hand icons again after the search field loses focus; the tab-list button
     * stays hidden on tablets and is shown on phones, and private mode shows the exit icon instead
     * of the menu icon.
     */
    public void showTabIcon() {
        icons_container.setVisibility(View.VISIBLE);
        if (isTablet(activity)) {
            tabs_menu.setVisibility(View.GONE);
        } else {
            tabs_menu.setVisibility(View.VISIBLE);
        }

        tabs_horizontal_add_container.setVisibility(View.VISIBLE);
        tabs_classic_container.setVisibility(View.VISIBLE);

        if (!anonymous_mod) {
            option.setVisibility(View.VISIBLE);
        } else {
            exit_spy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of showTabIcon, used while the search field has focus so it gets the full bar
     * width.
     */
    private void hideTabIcon() {
        icons_container.setVisibility(View.GONE);
        tabs_horizontal_add_container.setVisibility(View.GONE);
        tabs_classic_container.setVisibility(View.GONE);
        tabs_menu.setVisibility(View.GONE);

        if (!anonymous_mod) {
            option.setVisibility(View.GONE);
        } else {
            exit_spy.setVisibility(View.GONE);
        }
    }

    /**
     * Screen size class LARGE or above counts as a tablet: SIZE_LARGE (3) and SIZE_XLARGE (4)
     * qualify, SIZE_NORMAL (2) does not. Adapters and layouts are picked by this at every call, so
     * it must give one answer for the activity's life.
     */
    public static boolean isTablet(Activity activity) {
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Builds the long-press menu for links and image links in the visible view; other hit types
     * get no items from here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        WebView.HitTestResult result;

        if (!anonymous_mod) {
            result = targetedwebview.getHitTestResult();
        } else {
            result = targetedwebview.getHitTestResult();
        }

        if (result != null) {
            int type = result.getType();
            // Unknown hits and editable fields leave the menu untouched.
            if (type != WebView.HitTestResult.UNKNOWN_TYPE && type != WebView.HitTestResult.EDIT_TEXT_TYPE) {
                menu.clearHeader();
                menu.clear();
                String extra = result.getExtra();

                if (!anonymous_mod) {
                    /* Clic standart */
                    if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        /*
                         *  Lien vers autre chose qu'une image et un mail
                         */
                        menu.setHeaderTitle(extra);
                        // Item ids are 2 new tab, 3 new private tab, 4 copy link, 5 rating
                        // scorecard and 6 download; onContextItemSelected matches on these
                        // numbers.
                        menu.add(0, 2, 0, R.string.context_menu_new_tab);
                        menu.add(0, 3, 0, R.string.context_menu_new_tab_private);
                        menu.add(0, 4, 0, R.string.context_menu_copy_link);
                        menu.add(0, 5, 0, R.string.context_menu_wot_scorecard);

                        /*
                         * Ajoute un lien pour télécharger le fichier
                         * si l'extension du lien est mp3 ou wav
                         * */
                        if (extra.endsWith(".mp3") || extra.endsWith(".wav")) {
                            menu.add(0, 6, 0, R.string.context_menu_download);
                        }
                    }

                    if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        // For an image link the extra is the image URL, so the link target is
                        // requested through mHandler into contexttualLinkURL.
                        Message msg = mHandler.obtainMessage();
                        targetedwebview.requestFocusNodeHref(msg);
                        menu.setHeaderTitle(extra);
                        menu.add(0, 2, 0, R.string.context_menu_new_tab);
                        menu.add(0, 3, 0, R.string.context_menu_new_tab_private);
                        menu.add(0, 4, 0, R.string.context_menu_copy_link_image);
                        menu.add(0, 6, 0, R.string.context_menu_download_image);
                        menu.add(0, 5, 0, R.string.context_menu_wot_scorecard);

                        /*
                         * Ajoute un lien pour télécharger le fichier
                         * si l'extension du lien est mp3 ou wav
                         * */
                        if (extra.endsWith(".mp3") || extra.endsWith(".wav")) {
                            menu.add(0, 6, 0, R.string.context_menu_download);
                        }
                    }
                } else {
                    /*
                     * Clic standart en mode anonymous_mod
                     */
                    if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        /*
                         *  Lien vers autre chose qu'une image et un mail
                         */
                        menu.setHeaderTitle(extra);
                        // Private mode leaves out the private-tab entry and the audio download
                        // entry.
                        menu.add(0, 2, 0, R.string.context_menu_new_tab);
                        menu.add(0, 4, 0, R.string.context_menu_copy_link);
                        menu.add(0, 5, 0, R.string.context_menu_wot_scorecard);
                    }

                    if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        menu.setHeaderTitle(extra);
                        menu.add(0, 2, 0, R.string.context_menu_new_tab);
                        menu.add(0, 4, 0, R.string.context_menu_copy_link_image);
                        menu.add(0, 6, 0, R.string.context_menu_download_image);
                        menu.add(0, 5, 0, R.string.context_menu_wot_scorecard);
                    }
                }
                super.onCreateContextMenu(menu, v, menuInfo);
            }
        }
    }

    /**
     * Runs the chosen context action; the hit test is read again here to get the URL.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String urlToOpen;
        WebView.HitTestResult result = targetedwebview.getHitTestResult();
        String extra = result.getExtra();
        ClipboardManager clipboard;
        ClipData clip;
        SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();

        switch (item.getItemId()) {
            /* Nouvel onglet */
            case 2:
                result = targetedwebview.getHitTestResult();
                // An image link opens its link target when mHandler has delivered one, else the
                // image URL; the fallback also clears any earlier target.
                if (WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE == result.getType() && contexttualLinkURL != null) {
                    urlToOpen = contexttualLinkURL;
                } else {
                    urlToOpen = result.getExtra();
                    contexttualLinkURL = null;
                }
                // The current tab is saved under its id before currentTabsId moves to the new row.
                Bundle savedInstanceState = new Bundle(ClassLoader.getSystemClassLoader());
                targetedwebview.saveState(savedInstanceState);
                new TATTabsDAO(getApplicationContext(), db).updateTabs(currentTabsId, savedInstanceState, targetedwebview.getTitle(), targetedwebview.getUrl());
                targetedwebview.stopLoading();
                currentTabsId = new TATTabsDAO(activity, db).insertTabs();
                createWebView(activity, anonymous_mod, false, currentTabsId, urlToOpen);
                // The counter text is parsed and bumped by one, so it must hold an integer string.
                CharSequence counter = tab_counter.getText();
                if (counter != null) {
                    tab_counter.setText(String.valueOf(Integer.parseInt(counter.toString()) + 1));
                }
                return true;
            /* Nouvel onglet espion */
            case 3:
                if (WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE == result.getType() && contexttualLinkURL != null) {
                    urlToOpen = contexttualLinkURL;
                } else {
                    urlToOpen = result.getExtra();
                    contexttualLinkURL = null;
                }
                // Private mode starts with a new tab opening the chosen URL.
                switchToIncognito(urlToOpen);
                return true;
            /* Copier l'URL */
            case 4:
                clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // For an image link this copies the image URL, not the link target.
                clip = ClipData.newPlainText("context copy", extra);
                clipboard.setPrimaryClip(clip);
                return true;
            /* Vers Mywot */
            case 5:
                try {
                    if (WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE == result.getType() && contexttualLinkURL != null) {
                        urlToOpen = contexttualLinkURL;
                    } else {
                        urlToOpen = result.getExtra();
                        contexttualLinkURL = null;
                    }
                    // The scorecard URL is the fixed prefix plus the bare domain; a URL that
                    // cannot be parsed leaves the page as it is.
                    String domaineName = TATTools.getDomainName(urlToOpen);
                    String myWotUrl = "https://www.mywot.com/scorecard/" + domaineName;
                    targetedwebview.loadUrl(myWotUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            /* Téléchargement du Liens*/
            case 6:
                // The hit-test extra goes to downloadFile with no dialog builder.
                downloadFile(activity, extra, null);
                return true;
            default:
                return false;
        }
    }

	/**
	 * Builds the overflow menu view once for the theme, wires every entry and installs it as the
	 * popup content. Must run after the find controls, the search field and, on phones,
	 * delete_all_tabs are looked up, because it styles them too.
	 */
	@SuppressLint("InflateParams")
    public void popupDisplay(){
		SharedPreferences sharedpreferences = getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        // Re-reads the theme from preferences into a local of the same name as the static field.
        String userAppTheme = sharedpreferences.getString("sp_app_theme", "LIGHT");
		final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if(userAppTheme.equals("LIGHT"))
		view = inflater.inflate(R.layout.menu_item, null);
        else
        	view = inflater.inflate(R.layout.menu_item_dark, null);
		// Kept as a field so the HISTORY_NEXT action can show or hide the forward entry later.
		l_history_next = view.findViewById(R.id.menu_history_next);
		LinearLayout l_settings = view.findViewById(R.id.menu_settings);
		LinearLayout l_history = view.findViewById(R.id.menu_history);
		LinearLayout l_favorite = view.findViewById(R.id.menu_favorite);
		LinearLayout l_whitelist = view.findViewById(R.id.menu_whitelist);
		LinearLayout l_delete = view.findViewById(R.id.menu_delete);
		LinearLayout l_find = view.findViewById(R.id.menu_find);
		LinearLayout l_private = view.findViewById(R.id.menu_private);
		LinearLayout l_ua_container = view.findViewById(R.id.menu_user_agent);
		final CheckBox l_userAgent = view.findViewById(R.id.switch_user_agent);
		LinearLayout l_tor = view.findViewById(R.id.menu_tor);
		LinearLayout l_exit = view.findViewById(R.id.menu_exit);
		hideKeyboardForFocusedView(activity,search);
		ImageView hist_share = view.findViewById(R.id.nav_share);
		ImageView print_pdf = view.findViewById(R.id.nav_print);
		ImageView fav_add = view.findViewById(R.id.nav_favorite);
		ImageView back_home = view.findViewById(R.id.nav_home);
		FancyButton back_browsing_button = view.findViewById(R.id.back_browsing_button);
		if(!isTablet(activity)) {
			if (userAppTheme.equals("LIGHT")) {
				delete_all_tabs.setBackgroundColor(ContextCompat.getColor(activity,R.color.blue));
				delete_all_tabs.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.blue_p));
				delete_all_tabs.setBorderColor(ContextCompat.getColor(activity, R.color.blue));
			}
			else if (userAppTheme.equals("DARK")) {
				delete_all_tabs.setBackgroundColor(ContextCompat.getColor(activity,R.color.teal));
				delete_all_tabs.setFocusBackgroundColor(ContextCompat.getColor(activity,R.color.teal_p));
				delete_all_tabs.setBorderColor(ContextCompat.getColor(activity,R.color.teal));
			}
		}
		shortcut_add = view.findViewById(R.id.nav_shorcut);
		back_browsing = view.findViewById(R.id.back_browsing);
		top_icon = view.findViewById(R.id.top_icon);
		// Button theme management
		if(userAppTheme.equals("LIGHT")) {
			find_prev.setBackgroundResource(R.drawable.rounded_button);
			find_next.setBackgroundResource(R.drawable.rounded_button);
			find_exit.setBackgroundResource(R.drawable.rounded_button);
			// Each round menu icon is tinted and its background stroked in one colour per entry.
			ImageView menu_history_next_d = view.findViewById(R.id.menu_history_next_d);
			Drawable drawable = changeDrawableColor(activity,R.drawable.ic_action_next_item,R.color.pink);
			menu_history_next_d.setImageDrawable(drawable);
			// The item backgrounds must be GradientDrawable shapes for this cast; strokes are 1px
			// on the menu list and 2px on the top icon row.
			GradientDrawable gradientDrawable = (GradientDrawable) menu_history_next_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.pink));
			ImageView menu_settings_d = view.findViewById(R.id.menu_settings_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_settings,R.color.purple);
			menu_settings_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_settings_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.purple));
			ImageView menu_favorite_d = view.findViewById(R.id.menu_favorite_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.blue);
			menu_favorite_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_favorite_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.blue));
			ImageView menu_find_d = view.findViewById(R.id.menu_find_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_find,R.color.indigo);
			menu_find_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_find_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.indigo));
			ImageView menu_history_d = view.findViewById(R.id.menu_history_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_history,R.color.amber);
			menu_history_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_history_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.amber));
			ImageView menu_delete_d = view.findViewById(R.id.menu_delete_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_delete,R.color.red);
			menu_delete_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_delete_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.red));
			ImageView menu_whitelist_d = view.findViewById(R.id.menu_whitelist_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_whitelist,R.color.teal);
			menu_whitelist_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_whitelist_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_private_d = view.findViewById(R.id.menu_private_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_spy,R.color.gray_n);
			menu_private_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_private_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.gray_n));
			ImageView menu_tor_d = view.findViewById(R.id.menu_tor_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_tor,R.color.tor);
			menu_tor_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_tor_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.tor));
			ImageView menu_exit_d = view.findViewById(R.id.menu_exit_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_exit,R.color.orange);
			menu_exit_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_exit_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.orange));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_home,R.color.green);
			back_home.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) back_home.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.green));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.blue);
			fav_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) fav_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.blue));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_new,R.color.purple);
			shortcut_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) shortcut_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.purple));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_share,R.color.indigo);
			hist_share.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) hist_share.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.indigo));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_pdf_white,R.color.teal);
			print_pdf.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) print_pdf.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
		} else if (userAppTheme.equals("DARK")){
			find_prev.setBackgroundResource(R.drawable.rounded_button_dark);
			find_next.setBackgroundResource(R.drawable.rounded_button_dark);
			find_exit.setBackgroundResource(R.drawable.rounded_button_dark);
			ImageView menu_history_next_d = view.findViewById(R.id.menu_history_next_d);
			Drawable drawable = changeDrawableColor(activity,R.drawable.ic_action_next_item,R.color.teal);
			menu_history_next_d.setImageDrawable(drawable);
			GradientDrawable gradientDrawable = (GradientDrawable) menu_history_next_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_settings_d = view.findViewById(R.id.menu_settings_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_settings,R.color.teal);
			menu_settings_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_settings_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_favorite_d = view.findViewById(R.id.menu_favorite_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.teal);
			menu_favorite_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_favorite_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_find_d = view.findViewById(R.id.menu_find_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_find,R.color.teal);
			menu_find_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_find_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_history_d = view.findViewById(R.id.menu_history_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_history,R.color.teal);
			menu_history_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_history_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_delete_d = view.findViewById(R.id.menu_delete_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_delete,R.color.teal);
			menu_delete_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_delete_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_whitelist_d = view.findViewById(R.id.menu_whitelist_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_whitelist,R.color.teal);
			menu_whitelist_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_whitelist_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_private_d = view.findViewById(R.id.menu_private_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_spy,R.color.teal);
			menu_private_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_private_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_tor_d = view.findViewById(R.id.menu_tor_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_tor,R.color.teal);
			menu_tor_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_tor_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			ImageView menu_exit_d = view.findViewById(R.id.menu_exit_d);
			drawable = changeDrawableColor(activity,R.drawable.ic_action_exit,R.color.teal);
			menu_exit_d.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) menu_exit_d.getBackground();
			gradientDrawable.setStroke(1,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_home,R.color.teal);
			back_home.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) back_home.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_important,R.color.teal);
			fav_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) fav_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_new,R.color.teal);
			shortcut_add.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) shortcut_add.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_share,R.color.teal);
			hist_share.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) hist_share.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
			drawable = changeDrawableColor(activity,R.drawable.ic_action_pdf_white,R.color.teal);
			print_pdf.setImageDrawable(drawable);
			gradientDrawable = (GradientDrawable) print_pdf.getBackground();
			gradientDrawable.setStroke(2,ContextCompat.getColor(getApplicationContext(),R.color.teal));
		}
		// Leaves home mode and drops the RSS choice and extra pages, so the pager returns to its
		// three fixed pages.
		back_browsing_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                homeMode = false;
                switchHome();
                RSStag = null;
                RSSid = -1;
                if (listFragment.size() == 5) {
                    listFragment.remove(4);
                    listFragment.remove(3);
                    startPagerAdapter.notifyDataSetChanged();
                } else if(listFragment.size() == 4) {
                    listFragment.remove(3);
                    startPagerAdapter.notifyDataSetChanged();
                }
                popupWindow.dismiss();
            }
        });
		back_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// homeMode is set before switchHome, which reads it, and refreshPager then
				// rebuilds the pages from the current RSS choice.
				homeMode = true;
				switchHome();
				refreshPager();
				popupWindow.dismiss();
			}
		});
		l_history_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Moves forward only when the visible view has forward history.
				if(targetedwebview.canGoForward()) {
					targetedwebview.goForward();
				}
				popupWindow.dismiss();
			}
		});
		l_tor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens the fragment screen with the TOR tag.
				Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
				Bundle b = new Bundle();
				b.putString("fragment_tag", "TOR");
				b.putString("fragment_title", "Tor with orbot");
				intent.putExtras(b);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});
		l_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The task moves to the back first. With sp_clear_exit set, form data, cookies,
				// the visible view's cache, form data and history, the app cache directory, every
				// tab row and every history row are cleared before finish.
				moveTaskToBack(true);
				Boolean clearExit = getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).getBoolean("sp_clear_exit", false);
				// Clear data on exit if enabled in preferences
				if(clearExit) {
					// Open TATsqlite
					SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(),"tap_and_trust",null,TATSqlite.DB_VERSION).open();
					// Clear form data and cookies
					WebViewDatabase.getInstance(WebViewActivity.this).clearFormData();
					// removeAllCookies exists from Lollipop; older versions use the deprecated
					// call.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
						CookieManager.getInstance().removeAllCookies(null);
					} else {
						CookieManager.getInstance().removeAllCookie();
					}
					targetedwebview.clearCache(true);
					WebViewActivity.trimCache(activity);
					targetedwebview.clearFormData();
					targetedwebview.clearHistory();
					// Clear temporary tabs
					new TATTabsDAO(activity,db).removeAllTabs();
					new TATHistoryDAO(getApplicationContext(),db).removeAllEntry();
				}
				finish();
			}
		});
		// UserAgent management
		l_ua_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row toggles the checkbox, which fires the listener below.
				l_userAgent.performClick();
			}
		});
		// Sets the forward entry for the visible tab when the menu is built.
		TATWebViewClient.checkGoForward(activity,targetedwebview);
		// The initial check is set before the listener is attached, so building the menu does not
		// trigger a reload.
		if(TATWebView.currentUserAgent.equals(newUA)){
			l_userAgent.setChecked(true);
		}
		// Only the visible view gets the new agent at once; the choice is also stored under
		// sp_userAgent, and a real page is reloaded so it is fetched with the new agent.
		l_userAgent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).edit();
                if (isChecked) {
                    targetedwebview.getSettings().setUserAgentString(newUA);
                    editor.putString("sp_userAgent", newUA);
                } else {
                    editor.putString("sp_userAgent", TATWebView.nativeUserAgent);
                    targetedwebview.getSettings().setUserAgentString(TATWebView.nativeUserAgent);
                }
                editor.apply();
                if (!(targetedwebview.getUrl() == null)) {
                    if (!targetedwebview.getUrl().equals(url_start_page)) {
                        targetedwebview.loadUrl(targetedwebview.getUrl());
                    }
                }
            }
        });
		// Private mode management
		l_private.setOnClickListener(new View.OnClickListener() {
			// Opens private mode with a new tab on the start URL.
			public void onClick(View v) {
				switchToIncognito(null);
				popupWindow.dismiss();
			}
		});
		hist_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares the page URL as text, with the title as subject.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = targetedwebview.getUrl();
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,targetedwebview.getTitle());
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                popupWindow.dismiss();
            }
        });
		// Print PDF
		print_pdf.setOnClickListener(new View.OnClickListener() {
			// Printing runs on the thread pool only when both storage permissions are held;
			// otherwise they are requested with EXTERNAL_STORAGE_REQUEST_CODE and this tap prints
			// nothing.
			public void onClick(View v) {
				popupWindow.dismiss();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						// permission has been granted, continue as usual
						new PrintPDFAsyncTask(WebViewActivity.this, targetedwebview).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_CODE);
					}
				} else {
					// permission is automatically granted on sdk<23 upon installation
					new PrintPDFAsyncTask(WebViewActivity.this, targetedwebview).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		// Favorite bookmark management
		fav_add.setOnClickListener(new View.OnClickListener() {
            // Asks for a bookmark title and folder for the visible page; views without a URL or on
            // the start page are not bookmarked.
            public void onClick(View v) {
                popupWindow.dismiss();
                final String url = targetedwebview.getUrl();
                if (url != null) {
                    if (!url.equals(url_start_page)) {
                        SQLiteDatabase db = TATSqlite.getInstance(activity,"tap_and_trust",null,TATSqlite.DB_VERSION).open();
                        final EditText edittext = new EditText(activity);
                        TextView moveTo = new TextView(activity);
                        moveTo.setText(activity.getString(R.string.move_fav));
                        AlertDialog.Builder builder;
                        if(userAppTheme.equals("LIGHT")) {
                            edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.black));
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.lightDialog));
                            edittext.setTextColor(ContextCompat.getColor(activity, R.color.black));
                        }
                        else {
                            edittext.setHintTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                            edittext.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                        }
                        edittext.setSelection(edittext.getText().length());
                        LinearLayout layout = new LinearLayout(activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        builder.setMessage(R.string.change_fav_title);
                        edittext.setText(targetedwebview.getTitle());
                        layout.addView(edittext);
                        layout.addView(moveTo);
                        // Get Folder list
                        ArrayList<String> favoriteFolders = new TATFavoriteDAO(activity, db).getFavoriteFolder();
                        // A null folder list becomes empty; "/" is then appended as the root
                        // choice and preselected.
                        if(favoriteFolders==null){
                            favoriteFolders = new ArrayList<>();
                        }
                        favoriteFolders.add("/");
                        final Spinner spinner = new Spinner(activity);
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, favoriteFolders);
                        spinner.setAdapter(spinnerArrayAdapter);
                        spinner.setSelection(spinnerArrayAdapter.getPosition("/"));
                        layout.addView(spinner);
                        float d = getResources().getDisplayMetrics().density;
                        // 25dp padding; example: density 2.0 gives 50px on each side.
                        int margin = (int) (25 * d);
                        layout.setPadding(margin, margin, margin, margin);
                        builder.setView(layout);
                        builder.setCancelable(false).setPositiveButton(getString(R.string.alert_not_default_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // A blank title saves nothing.
                                        if (edittext.getText().toString().trim().length() > 0) {
                                            Favorite favorite = new Favorite();
                                            favorite.setUrl(url);
                                            favorite.setTitle(edittext.getText().toString().trim());
                                            try {
                                                favorite.setDomain(TATTools.getDomainName(url));
                                            } catch (URISyntaxException e) {
                                                favorite.setDomain("");
                                                e.printStackTrace();
                                            }
                                            // A name with no folder row falls back to folder id 0.
                                            TATFavorite favoriteFolder = new TATFavoriteDAO(activity, db)
                                                    .getFavoriteyFolderByName(spinner.getSelectedItem().toString());
                                            if (favoriteFolder != null) {
                                                favorite.setFolderId(favoriteFolder.getId());
                                            } else {
                                                favorite.setFolderId(0);
                                            }
                                            // The insert runs on the thread pool and reports back
                                            // through onFavoriteInterface.
                                            new ManageFavoriteAsyncTask(getApplicationContext(), ManageFavoriteAsyncTask.ACTION_INSERT_FAV, favorite, 0,WebViewActivity.this)
                                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                            dialog.dismiss();
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        // Show the keyboard when the dialog opens
                        if (alert.getWindow() != null) {
                            // The soft keyboard opens with the dialog so the title can be edited
                            // at once.
                            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                        alert.show();
                    }
                }
            }
        });
		// Shortcut add
		shortcut_add.setOnClickListener(new View.OnClickListener() {
            // Asks the launcher to add a home-screen shortcut that reopens this activity with the
            // page URL as data.
            public void onClick(View v) {
                String url = targetedwebview.getUrl();
                if (url != null) {
                    String name = targetedwebview.getTitle();
					Intent shortcutIntent;
					try {
						String domain = TATTools.getDomainName(url);
						Bitmap icon =  BitmapFactory.decodeFile(path + "favicon_" + domain + ".png");
						// If no favicon, load the app logo
	                    if(icon==null) {
		                    // Without a stored favicon for the domain, the app icon is used.
		                    icon = BitmapFactory.decodeResource(getApplicationContext()
								    .getResources(),R.drawable.browser_icon);
	                    }
						shortcutIntent = new Intent(getApplicationContext(), WebViewActivity.class);
						shortcutIntent.setData(Uri.parse(url));
						shortcutIntent.setAction(Intent.ACTION_MAIN);
						Intent intent = new Intent();
						// 48dp icon; example: density 2.0 gives 96px, and icons of any other size
						// are scaled to it.
						final int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
	                    Bitmap iconTemp;
	                    if (icon.getWidth() != iconSize || icon.getHeight() != iconSize) {
		                    iconTemp = Bitmap.createScaledBitmap(icon,iconSize,iconSize,true);
	                    } else {
		                    iconTemp = icon;
	                    }
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconTemp);
						intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						getApplicationContext().sendBroadcast(intent);
						// The entry stays disabled for the life of this menu once a shortcut has
						// been requested.
						shortcut_add.setEnabled(false);
						shortcut_add.setClickable(false);
						popupWindow.dismiss();
						Toast.makeText(activity, R.string.shorcut_created, Toast.LENGTH_SHORT).show();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
            }
        });
		//Find in page activator
		l_find.setOnClickListener(new View.OnClickListener() {
            // The find bar replaces the top bar; bottomBarVisible makes back presses skip web
            // navigation until find_exit restores it.
            public void onClick(View v) {
                bar_container.setVisibility(View.GONE);
                popupWindow.dismiss();
                find_container.setVisibility(View.VISIBLE);
                bottomBarVisible = true;
                find_text.requestFocus();
                showKeyboardForFocusedView(activity,find_text);
            }
        });
		//Go to delete ui settings
		l_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ClearDataActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to settings ui
		l_settings.setOnClickListener(new View.OnClickListener() {
            // Settings, history, favourites and whitelist each open TATFragmentActivity with a
            // fragment_tag naming the screen and a title.
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "SETTINGS");
                b.putString("fragment_title", getString(R.string.action_settings));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to history ui
		l_history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "HISTORY");
                b.putString("fragment_title", getString(R.string.browser_history));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to favorite ui
		l_favorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "FAVORITE");
                b.putString("fragment_title", getString(R.string.browser_favorite));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Go to whitelist ui
		l_whitelist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment_tag", "WHITELIST");
                b.putString("fragment_title", getString(R.string.whitelist));
                intent.putExtras(b);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
		//Popup window settings
		popupWindow.setFocusable(true);
		// Sized to its content; focusable so it takes key events such as back.
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(view);
	}

    /**
     * One-method callback for a search request.
     */
    interface SearchRequestedCallback {
        void onSearchRequested();
    }

    public void setSearchRequestedCallback(SearchRequestedCallback searchRequestedCallback) {
        // Does nothing: the callback is not stored
    }

    /**
     * Enters private mode: remembers the normal tab, deletes stored private rows, clears the model
     * list, inserts a new row and broadcasts a private view for it, loading url when one is given.
     * The normal views stay in the container, hidden by the create receiver, so switchToNormal can
     * show them again.
     */
    private void switchToIncognito(String url) {
        SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();


        // Saved before currentTabsId moves to the new private row.
        storedTabId = currentTabsId;

        anonymous_mod = true;

        TATTabsDAO tabsDAO = new TATTabsDAO(getApplicationContext(), db);
        tabsDAO.removeAllAnonymousTab();

        // tabses now holds only the private tabs, starting with the one created below.
        tabses.clear();

        tabsDAO = new TATTabsDAO(getApplicationContext(), db);
        currentTabsId = tabsDAO.insertTabs();

        int count = new TATTabsDAO(activity, db).countTabs();

        tab_counter.setText(String.valueOf(count));

        // The layout switches before the view is created, so the counter and icons are already in
        // private style.
        changeLayout(true);

        createWebView(activity, true, false, currentTabsId, url);
    }

    /**
     * Leaves private mode: destroys each private view, rebuilds tabses from the normal rows that
     * still have a view, deletes the private rows, then switches from the current private tab back
     * to storedTabId.
     */
    private void switchToNormal() {
        anonymous_mod = false;

        SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();

        TATTabsDAO tabsDAO = new TATTabsDAO(activity, db);
        ArrayList<TATTabs> storedTabs = tabsDAO.getAllTabs();

        tabses.clear();

        // Rows are read before the private rows are deleted, so private ids are still known for
        // destroying their views.
        for (TATTabs storedTab : storedTabs) {
            if (storedTab.getIsPrivate() == 1) {
                if (listOfTabs.get((long) storedTab.getId()) != null) {
                    WebView tabView = findViewById(listOfTabs.get((long) storedTab.getId()));
                    if (tabView != null)
                        tabView.destroy();
                }
            } else if (storedTab.getIsPrivate() == 0) {
                if (listOfTabs.get((long) storedTab.getId()) != null) {
                    Tabs tab = new Tabs();
                    tab.setTitle(storedTab.getTitle());
                    tab.setBundleWebview(storedTab.getWebBackForwardList());
                    tab.setDate(storedTab.getDate());

                    WebView tabView = findViewById(listOfTabs.get((long) storedTab.getId()));
                    // The URL is taken from the live view, which can be newer than the row; a view
                    // without a URL shows as about:blank.
                    if (tabView != null && tabView.getUrl() != null) {
                        tab.setUrl(tabView.getUrl());
                        try {
                            tab.setDomain(TATTools.getDomainName(tabView.getUrl()));
                        } catch (URISyntaxException e) {
                            tab.setDomain("");
                        }
                    } else {
                        tab.setUrl("about:blank");
                        tab.setDomain("");
                    }

                    tab.setId(storedTab.getId());
                    tab.setIsPrivate(0);
                    tabses.add(tab);
                }
            }
        }

        tabsDAO = new TATTabsDAO(activity, db);
        tabsDAO.removeAllAnonymousTab();

        if (isTablet(activity))
            horizontalTabsAdapter.notifyDataSetChanged();
        else
            tabsAdapter.notifyDataSetChanged();

        // The private view is saved under currentTabsId before storedTabId is shown; both ids must
        // still map to views in listOfTabs, or the receiver skips the switch.
        changeWebView(activity, currentTabsId, storedTabId, false);
        changeLayout(false);
    }
    /**
     * Deletes the app cache directory recursively; any exception is swallowed.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Depth-first delete that stops at the first failure. Example: for cache/a/b.txt it deletes
     * b.txt, then a, then cache; if b.txt cannot be removed it returns false at once and a and
     * cache remain. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * The popup is placed for the old layout, so it is closed when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle(getResources().getString(R.string.app_name));

        this.setSearchRequestedCallback(new SearchRequestedCallback() {
            @Override
            public void onSearchRequested() {
                google_query = transformUrl(activity, search.getText().toString());
                if(google_query.trim().equals(""))
                    return;

                hideKeyboardForFocusedView(activity, search);
                targetedwebview.loadUrl(google_query);
            }
        });
    }


    @Override
    public void onStop() {
        setSearchRequestedCallback(null);
        // The popup is closed before the activity stops so it is not left attached to a hidden
        // window.
        popupWindow.dismiss();
        super.onStop();
    }

    /**
     * File chooser results answer the page's pending callback; other results are checked for an
     * import file and then for speech input.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Uri array parsed from the result is handed over and the callback cleared, so the
        // page is answered once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
            return;
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null)
                return;
            // A cancelled or empty result still answers null, which releases the page's file
            // input.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            return;
        }

        // Any other result carrying a data string opens the favourites import screen, before the
        // request code is checked.
        if (data != null) {
            if (data.getDataString() != null) {
                Intent sendIntent = new Intent(getApplicationContext(), TATFragmentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("fragment_tag", "FAVORITE_IMPORT");
                bundle.putString("file_content", data.getDataString());
                bundle.putString("fragment_title", getString(R.string.favorite_import));
                sendIntent.putExtras(bundle);
                startActivity(sendIntent);
            }
        }

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first recognized phrase is put in the field and loaded through
                    // transformUrl like typed text.
                    search.setText(result.get(0));
                    search.setSelection(search.getText().length());
                    targetedwebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
                    google_query = transformUrl(activity, search.getText().toString());
                    if(google_query.trim().equals(""))
                        return;

                    hideKeyboardForFocusedView(activity, search);
                    targetedwebview.loadUrl(google_query);
                }
                break;
            }
        }
    }

    /**
     * Returns false when the back press went through to the system, true when it only armed the
     * flag and showed the toast.
     */
    private Boolean doubleTapToExit() {
        Boolean response;
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            response = false;
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.toast_click_back), Toast.LENGTH_SHORT).show();

            // The flag resets after 5 seconds, so a second back press must come within that
            // window.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 5000);
            response = true;
        }
        return response;
    }

    /**
     * Closes the phone tab list first, else the addon overlay, else navigates. Web history is used
     * only outside find mode, home mode and fullscreen; in home mode the pager steps back one RSS
     * page (4 to 3, 3 to 2) and any fixed page leaves home mode.
     */
    @Override
    public void onBackPressed() {
        if (!isTablet(activity) && tabs_classic_container_linear.getVisibility() == View.VISIBLE) {
            tabs_classic_container_linear.setVisibility(View.GONE);
        } else if (addonIsDisplayed) {
            FrameLayout addonContainer = findViewById(R.id.webiew_addon_container);

            // Each addon view is destroyed before the overlay hides.
            for (int i = 0; i < addonContainer.getChildCount(); i++) {
                WebView mWebView = (WebView) addonContainer.getChildAt(i);
                mWebView.destroy();
            }


            LinearLayout addon_container = findViewById(R.id.addon_container);
            addon_container.setVisibility(View.GONE);
            addonIsDisplayed = false;

            // The top bar is shown again through DO_ACTION.
            sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "1", -1);
        } else {
            if (!(bottomBarVisible || homeMode || TATWebView.fullscreenMode)) {
                if (targetedwebview.canGoBack()) {
                    targetedwebview.goBack();
                } else {
                    doubleTapToExit();
                }
            }

            if (homeMode) {
                // On home mode
                if (viewPager.getCurrentItem() < 3) {

                    homeMode = false;
                    RSStag = null;
                    RSSid = -1;
                    switchHome();
                } else if (viewPager.getCurrentItem() == 4) {
                    viewPager.setCurrentItem(3);
                } else if (viewPager.getCurrentItem() == 3) {
                    viewPager.setCurrentItem(2);
                }
            }
        }
    }


    /**
     * Free-form recognition in the default locale; devices with no recognizer get a toast instead
     * of a crash.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the soft keyboard for the view's window; a null view does nothing.
     */
    public static void hideKeyboardForFocusedView(Activity activity, View view) {
        InputMethodManager _inputMethodManager;
        _inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (view != null) {
            _inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * SHOW_IMPLICIT is a hint, so the system may decline to show the keyboard.
     */
    public static void showKeyboardForFocusedView(Activity activity, View view) {
        InputMethodManager _inputMethodManager;
        _inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        _inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

    }

    @Override
    public void onFavoriteInterface(int position, int action) {
    }

    /**
     * Auto complete
     **/
    @Override
    public void onHistoryQuerySearchInterface(ArrayList<TATHistory> wotHistories) {

        // A new adapter replaces the old one for each result set, so the dropdown lists the URLs
        // of the latest lookup to finish; null results leave the previous suggestions.
        if (wotHistories != null) {

            List<String> autocompleteData = new ArrayList<String>();
            ArrayAdapter<String> autoCompleteAdapter;

            for (TATHistory history : wotHistories)
                autocompleteData.add(history.getUrl());

            if (userAppTheme.equals("LIGHT"))
                autoCompleteAdapter = new ArrayAdapter<>(this, R.layout.drop_down_white, autocompleteData);
            else
                autoCompleteAdapter = new ArrayAdapter<>(this, R.layout.drop_down_dark, autocompleteData);
            search.setAdapter(autoCompleteAdapter);
            autoCompleteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tints the top-bar icons and picks the bar shape: tab colour or teal by theme in normal mode,
     * white on the private shape in private mode, where the RSS and menu icons keep their earlier
     * tint.
     */
    private void redrawTopIcon() {
        Drawable drawableOption;

        if (!anonymous_mod) {
            if (userAppTheme.equals("LIGHT")) {
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_rss_feed, R.color.tab);
                rss_feeds.setImageDrawable(drawableOption);
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_ic_add, R.color.tab);
                new_horizontal_tab.setImageDrawable(drawableOption);
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_ic_tabs_dark, R.color.tab);
                ic_tabs.setImageDrawable(drawableOption);
                tab_counter.setTextColor(ContextCompat.getColor(activity, R.color.tab));
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_menu_open, R.color.menu_open);
                ic_option.setImageDrawable(drawableOption);

                bar_container.setBackgroundResource(R.drawable.shape_action_bar);
            } else {
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_rss_feed, R.color.teal);
                rss_feeds.setImageDrawable(drawableOption);
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_ic_add, R.color.teal);
                new_horizontal_tab.setImageDrawable(drawableOption);
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_ic_tabs_dark, R.color.teal);
                ic_tabs.setImageDrawable(drawableOption);
                tab_counter.setTextColor(ContextCompat.getColor(activity, R.color.teal));
                drawableOption = changeDrawableColor(activity, R.drawable.ic_action_menu_open, R.color.teal);
                ic_option.setImageDrawable(drawableOption);

                bar_container.setBackgroundResource(R.drawable.shape_action_bar_dark);
            }
        } else {
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_ic_add, R.color.white);
            new_horizontal_tab.setImageDrawable(drawableOption);
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_ic_tabs_dark, R.color.white);
            ic_tabs.setImageDrawable(drawableOption);
            tab_counter.setTextColor(ContextCompat.getColor(activity, R.color.white));
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_exit_spy, R.color.white);
            exit_spy.setImageDrawable(drawableOption);

            bar_container.setBackgroundResource(R.drawable.shape_action_bar_private);
        }
    }

    /**
     * Strokes the search and find controls at 3px; their backgrounds must be GradientDrawable
     * shapes for the casts, and themes other than LIGHT and DARK keep the layout defaults.
     */
    private void redrawMenuSearch() {
        Drawable drawableOption;
        GradientDrawable gradientDrawable;

        if (userAppTheme.equals("LIGHT")) {

            gradientDrawable = (GradientDrawable) search.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.tab));

            gradientDrawable = (GradientDrawable) find_prev.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.indigo));
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_previous_item_f, R.color.indigo);
            find_prev.setImageDrawable(drawableOption);

            gradientDrawable = (GradientDrawable) find_next.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.indigo));
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_next_item_f, R.color.indigo);
            find_next.setImageDrawable(drawableOption);

            gradientDrawable = (GradientDrawable) find_exit.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.deep_purple));
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_remove_w_f, R.color.deep_purple);
            find_exit.setImageDrawable(drawableOption);

            gradientDrawable = (GradientDrawable) find_text.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.indigo));

        } else if (userAppTheme.equals("DARK")) {
            gradientDrawable = (GradientDrawable) search.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.teal));

            gradientDrawable = (GradientDrawable) find_prev.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.teal));
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_previous_item_f, R.color.teal);
            find_prev.setImageDrawable(drawableOption);

            gradientDrawable = (GradientDrawable) find_next.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.teal));
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_next_item_f, R.color.teal);
            find_next.setImageDrawable(drawableOption);

            gradientDrawable = (GradientDrawable) find_exit.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.teal));
            drawableOption = changeDrawableColor(activity, R.drawable.ic_action_remove_w_f, R.color.teal);
            find_exit.setImageDrawable(drawableOption);

            gradientDrawable = (GradientDrawable) find_text.getBackground();
            gradientDrawable.setStroke(3, ContextCompat.getColor(activity, R.color.teal));
        }
    }

    /**
     * Sets the mode flag and its icons, redraws the top bar, then sets the counter from the number
     * of stored tab rows.
     */
    public void changeLayout(boolean anonymous) {
        SQLiteDatabase database = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();

        if (anonymous) {
            anonymous_mod = true;
            option.setVisibility(View.GONE); // hide menu option icon
            exit_spy.setVisibility(View.VISIBLE); // show exit spy
        } else {  // show tabs icons
            anonymous_mod = false;
            // showTabIcon runs only in normal mode; private mode keeps whatever icons are shown.
            showTabIcon();
            option.setVisibility(View.VISIBLE); // show menu option icon
            exit_spy.setVisibility(View.GONE); // hide exit spy
        }
        redrawTopIcon();

        // refresh tabs mini-image
        int count = new TATTabsDAO(activity, database).countTabs();
        tab_counter.setText(String.valueOf(count));
    }


    @Override
    public void onPause() {
        // Only the visible view is paused here; hidden views were paused when they were hidden.
        targetedwebview.onPause();

        super.onPause();

        // The cast listener is removed only when it could have been added in onResume.
        if (chromecastEnabled && mSessionManager != null) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
            mCastSession = null;
        }
        hideKeyboardForFocusedView(activity, search);
    }

    /**
     * The visible tab is stored in the database rather than in outState, which gets only the
     * superclass state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle outstate = new Bundle(ClassLoader.getSystemClassLoader());
        targetedwebview.saveState(outstate);
        // save current tab
        SQLiteDatabase database = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        new TATTabsDAO(getApplicationContext(), database).updateTabs(currentTabsId, outstate, targetedwebview.getTitle(), targetedwebview.getUrl());
    }

    /**
     * Unregisters every receiver, saves the visible tab, deletes the private rows, then destroys
     * every view. The save must come before the views are destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hpHostsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myWOTDisplayResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clearDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(createWebviewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeWebviewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeWOTIconReceiver);

        // save current tab
        SQLiteDatabase database = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        Bundle outstate = new Bundle(ClassLoader.getSystemClassLoader());
        targetedwebview.saveState(outstate);
        new TATTabsDAO(getApplicationContext(), database).updateTabs(currentTabsId, outstate, targetedwebview.getTitle(), targetedwebview.getUrl());

        // remove all anonymous tab inside db
        new TATTabsDAO(activity, database).removeAllAnonymousTab();

        ObservableWebView mWebView;
        // for loop object on webview_container
        for (int i = 0; i < webiew_container.getChildCount(); i++) {

            mWebView = (ObservableWebView) webiew_container.getChildAt(i);
            if (mWebView != null) {
                mWebView.destroy();
            }
        }
        // remove all webview inside webiew_container
        webiew_container.removeAllViews();
    }

    /**
     * Refreshes the counter, bar shape and icons for mode or theme changes since the last pause,
     * reattaches the cast listener and refocuses the visible view.
     */
    @Override
    public void onResume() {
        targetedwebview.onResume();

        // refresh tabs mini-image
        SQLiteDatabase database = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        int count = new TATTabsDAO(activity, database).countTabs();
        tab_counter.setText(String.valueOf(count));

        // refresh bar theme
        if (!anonymous_mod) {
            if (userAppTheme.equals("LIGHT")) {
                bar_container.setBackgroundResource(R.drawable.shape_action_bar);
            } else if (userAppTheme.equals("DARK")) {
                bar_container.setBackgroundResource(R.drawable.shape_action_bar_dark);
            }
        } else {
            bar_container.setBackgroundResource(R.drawable.shape_action_bar_private);
        }

        redrawTopIcon();

        // refresh chromecast state
        if (chromecastEnabled) {
            // When cast setup failed, mSessionManager is null and the exception is swallowed.
            try {
                mCastSession = mSessionManager.getCurrentCastSession();
                mSessionManager.addSessionManagerListener(mSessionManagerListener);
            } catch (Exception ignore) {
            }
        }

        hideKeyboardForFocusedView(activity, search);

        targetedwebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        super.onResume();
    }

    /**
     * Handles a feed chosen on another screen, passed in extras, or a link opened while this
     * activity already runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // RSS feed display after choice by users
        Bundle extras = intent.getExtras();
        String RSSUrl;
        // A missing rssId extra reads 0, which refreshPager treats as no feed.
        if (extras != null) {
            RSSUrl = extras.getString("RSS_URL");
            RSSid = extras.getInt("rssId");
            RSStag = extras.getString("rssTag");

            // Only an RSS_URL extra adds or looks up a feed; without it the rssId and rssTag
            // extras are used as given.
            if (RSSUrl != null) {
                /*
                 * Check if this RSS url already exist on db
                 */
                SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
                try {
                    String RSSDomain = TATTools.getDomainName(RSSUrl);
                    TATRSS existingRss = new TATRSSDAO(getApplicationContext(), db).getByURL(RSSUrl);

                    /**
                     * Add RSS url
                     */
                    if (existingRss == null) {
                        TATRSS newRss = new TATRSS();
                        newRss.setDomain(RSSDomain);
                        if (RSSDomain.startsWith("www.")) {
                            RSSDomain = RSSDomain.replace("www.", "");
                        }
                        RSStag = RSSDomain;
                        newRss.setTag(RSStag);
                        newRss.setCount(0);
                        newRss.setTitle(RSSUrl);
                        newRss.setUrl(RSSUrl);
                        // The new row id becomes the feed id, narrowed to int.
                        RSSid = (int) new TATRSSDAO(getApplicationContext(), db).insertRSS(newRss);
                        newRSSFeed = true;
                    } else {
                        /**
                         * Display RSS content
                         */
                        RSSid = existingRss.getId();
                        RSStag = existingRss.getTag();
                    }
                    // Home mode is set before switchHome so the start pager is shown.
                    homeMode = true;
                    switchHome();
                } catch (URISyntaxException e) {
                    // Nothing to do
                }
            }

            // Refresh listFragment
            refreshPager();
        }

        // Intent goal was to open http/https links
        String intent_url = intent.getDataString();
        // http and https data load in the visible tab; file data opens the favourites import
        // screen.
        if (intent_url != null && (intent.getScheme().equals("http") || intent.getScheme().equals("https")))
            targetedwebview.loadUrl(intent_url);
        else if (intent_url != null && intent.getScheme().equals("file")) {

            Intent importIntent = new Intent(getApplicationContext(), TATFragmentActivity.class);
            Bundle b = new Bundle();
            b.putString("fragment_tag", "FAVORITE_IMPORT");
            b.putString("file", intent_url);
            b.putString("fragment_title", getString(R.string.favorite_import));
            importIntent.putExtras(b);
            startActivity(importIntent);
        }
    }

    /**
     * Rebuilds the optional pages from RSStag and RSSid. Both set: page 3 for the tag and page 4
     * for the feed, showing 4. Tag only: page 3, showing it. Id only: the content page is appended
     * and shown. Neither: back to the three fixed pages with new history and most-visited
     * fragments, showing index 1.
     */
    public void refreshPager() {
        /**
         * Define ViewPager
         * Add/Remove Fragment
         */
        if (RSSid > 0 && RSStag != null) {
            if (listFragment.size() == 5) {
                listFragment.remove(4);
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            } else if (listFragment.size() == 4) {
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            }

            // The pager steps through pages 2, 3 and 4 as each page is added.
            viewPager.setCurrentItem(2);

            // Reset RSS feeds
            Bundle btag = new Bundle();
            btag.putString("rssTag", RSStag);
            Fragment fTag = Fragment.instantiate(activity, StartRSSFragment.class.getName(), btag);
            listFragment.add(3, fTag);
            startPagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(3);

            // Reset RSS feeds id
            Bundle bid = new Bundle();
            bid.putInt("rssId", RSSid);
            Fragment fId = Fragment.instantiate(activity, StartRSSContentFragment.class.getName(), bid);
            listFragment.add(4, fId);
            startPagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(4);
        } else if (RSStag != null) {
            if (listFragment.size() == 4) {
                listFragment.remove(3);
                startPagerAdapter.notifyDataSetChanged();
            }
            viewPager.setCurrentItem(2);

            // Reset RSS feeds
            Bundle btag = new Bundle();
            btag.putString("rssTag", RSStag);
            Fragment fTag = Fragment.instantiate(activity, StartRSSFragment.class.getName(), btag);
            listFragment.add(3, fTag);
            startPagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(3);
        } else if (RSSid > 0) {
            if (listFragment.size() == 5) {
                listFragment.remove(4);
                startPagerAdapter.notifyDataSetChanged();
            }
            // Reset RSS feeds id
            Bundle bid = new Bundle();
            bid.putInt("rssId", RSSid);
            Fragment fId = Fragment.instantiate(activity, StartRSSContentFragment.class.getName(), bid);
            // After the tag list when it is there (index 4), else after the three fixed pages.
            listFragment.add(listFragment.size(), fId);
            startPagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(listFragment.size() - 1);
        } else {
            if (listFragment.size() == 5) {
                listFragment.remove(4);
                listFragment.remove(3);
            } else if (listFragment.size() == 4) {
                listFragment.remove(3);
            }
            // New History and Most visited pages, so that they show the visits made since.
            listFragment.set(0, new StartHistoryFragment());
            listFragment.set(1, new StartMostVisitedFragment());
            startPagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Swaps between the start pager and the web views by homeMode; callers set homeMode first.
     */
    public void switchHome() {
        if (homeMode) { // force home page
            top_icon.setVisibility(View.GONE);
            back_browsing.setVisibility(View.VISIBLE);
            tabs_layout.setVisibility(View.VISIBLE);
            whole_webview_container.setVisibility(View.GONE);
            icons_container.setVisibility(View.GONE);
        } else { // force webview
            top_icon.setVisibility(View.VISIBLE);
            back_browsing.setVisibility(View.GONE);
            tabs_layout.setVisibility(View.GONE);

            if (!isTablet(activity)) {
                tabs_classic_container_linear.setVisibility(View.GONE);
            }

            icons_container.setVisibility(View.VISIBLE);
            whole_webview_container.setVisibility(View.VISIBLE);
        }
    }

    public boolean searchInWebView() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // findAllAsync exists from Jelly Bean; older versions use the blocking findAll.
            targetedwebview.findAllAsync(find_text.getText().toString().trim());
        } else {
            targetedwebview.findAll(find_text.getText().toString().trim());
        }

        try {
            // setFindIsUp is not public WebView API, so it is looked up by reflection and any
            // failure is ignored.
            Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
            m.invoke(targetedwebview, true);
        } catch (Exception ignored) {
        }

        return false;
    }

    public void findNextInWebView() {
        // true searches forward, false backward, through the matches of the last search.
        targetedwebview.findNext(true);
    }

    public void findPrevInWebView() {
        targetedwebview.findNext(false);
    }

    /**
     * Download a picture or file url to device
     */
    public static void downloadFile(Activity activity, String url, AlertDialog.Builder builder) {
        // Three cases: an inline image data URI, a marked inline file, or a plain URL for the
        // system DownloadManager.
        boolean authorizedToDownload = false;
        File docsFolder;
        String filename;
        String mimeType;

        // On API 23 and later without both storage permissions it only requests them and returns
        // without downloading.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            /**
             * API >= 23
             */
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            // Below API 23 storage permissions come with the install, so the download goes ahead.
            authorizedToDownload = true;
        }

        if (authorizedToDownload) {
            docsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            Locale current;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                current = activity.getResources().getConfiguration().getLocales().get(0);
            } else {
                current = activity.getResources().getConfiguration().locale;
            }
            // A yyyyMMdd_HHmmss timestamp keeps saved image names distinct down to the second.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", current);
            if (url.startsWith("data:image/")) {
                FileOutputStream out = null;
                // A PNG image is saved as PNG, any other as JPEG, each under its own extension.
                boolean png = url.startsWith("data:image/png");
                // Everything after the first comma of the data URI is the base64 payload.
                filename = "picture_" + fmt.format(new Date()) + (png ? ".png" : ".jpg");
                try {
                    byte[] imageAsBytes = Base64.decode(url.substring(url.indexOf(',') + 1).getBytes(), Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    out = new FileOutputStream(docsFolder.getAbsolutePath() + "/" + filename);
                    image.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                            // The notification is posted only after the stream closes without
                            // error.
                            notify_refresh_finished(activity, filename, "image/*");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (url.contains("tapandtrust_download%7C")) {
                try {
                    // Fields after the marker are separated by %7C, the percent-encoded vertical
                    // bar: file name, MIME type, then a data URI whose part after the comma is
                    // base64.
                    String[] splittedURL = url.split("tapandtrust_download%7C")[1].split("%7C");
                    // keep only the last path segment so the file stays in the downloads folder
                    filename = new File(splittedURL[0]).getName();
                    // The MIME type is passed on so the notification opens the file with a
                    // matching app.
                    mimeType = splittedURL[1];
                    byte[] fileAsBytes = Base64.decode(splittedURL[2].split(",")[1].getBytes(), Base64.DEFAULT);

                    // A dialog builder, when given, shows the file name being saved.
                    if (builder != null) {
                        builder.setMessage(filename);
                    }

                    FileOutputStream out = new FileOutputStream(docsFolder.getAbsolutePath() + "/" + filename);
                    out.write(fileAsBytes);
                    out.close();

                    notify_refresh_finished(activity, filename, mimeType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The file keeps the name the link gives it.
                filename = URLUtil.guessFileName(url.trim(), null, null);
                // Plain URLs go to the system DownloadManager over Wi-Fi or mobile data but not
                // roaming, into the public Downloads folder, with a notification on completion.
                DownloadManager mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri downloadUri = Uri.parse(url.trim());
                if (builder != null) {
                    builder.setMessage(filename);
                }
                DownloadManager.Request request = new DownloadManager.Request(
                        downloadUri);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setTitle(filename)
                        .setDescription(
                                "Downloaded from Tap&Trust")
                        .setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                filename);

                mgr.enqueue(request);
            }
        }
    }

    /**
     * Posts a notification that opens the saved file with the given MIME type.
     */
    private static void notify_refresh_finished(Activity activity, String filename, String mimeType) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Download//" + filename);
        //create a notification when finished.
        int notificationIdTmp = new Random().nextInt(10000);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + file.getAbsolutePath());
        intent.setDataAndType(uri, mimeType);
        // The random id below 10000 is both the notification id and the PendingIntent request
        // code, so each notification keeps its own intent; two downloads drawing the same id
        // replace each other.
        PendingIntent pIntentDownload = PendingIntent.getActivity(activity, notificationIdTmp, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.ic_action_download).setTicker("Download from Tap&Trust").setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(pIntentDownload).setContentText("Download from Tap&Trust").setContentTitle(filename);
        notificationManager.notify(notificationIdTmp, notificationBuilder.build());
    }

    /**
     * Reads the colour resource as a string and parses it, so the resource must be a colour
     * literal such as #RRGGBB or #AARRGGBB; SRC_ATOP then tints the drawable's drawn pixels.
     */
    public static Drawable changeDrawableColor(Activity activity, int drawable, int hexaColor) {
        int color = Color.parseColor(activity.getString(hexaColor));
        Drawable mDrawable = ContextCompat.getDrawable(activity, drawable);
        mDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        return mDrawable;
    }

    /**
     * Keeps favicons of domains found in history or favourites and deletes the rest; when both
     * domain lists are null nothing is deleted.
     */
    private void cleanFavicons() {
        SQLiteDatabase db = TATSqlite.getInstance(this.getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        TATHistoryDAO historyDao = new TATHistoryDAO(this.activity, db);
        ArrayList<String> listOfDomainHistory = historyDao.getUniqDomains();

        TATFavoriteDAO favoriteDao = new TATFavoriteDAO(this.activity, db);
        ArrayList<String> listOfDomainFavorite = favoriteDao.getUniqDomains();

        List<String> listDomainUnion = null;
        if (listOfDomainHistory != null && listOfDomainFavorite != null) {
            listDomainUnion = TATTools.union(listOfDomainFavorite, listOfDomainHistory);
        } else if (listOfDomainHistory != null) {
            listDomainUnion = listOfDomainHistory;
        } else if (listOfDomainFavorite == null) {
            //if union list equal null, we do not delete anything.
            return;
        } else {
            listDomainUnion = listOfDomainFavorite;
        }
        File folder = new File(this.path);
        if (folder.listFiles() != null) {
            File[] listOfFiles = folder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    String fileName = listOfFiles[i].getName();
                    if (fileName.startsWith("favicon_")) {
                        // extract the domain between the "favicon_" prefix and the four-character extension
                        String domainFile = fileName.substring(8, fileName.length() - 4);
                        // Example: favicon_site.test.png yields site.test, and the file is deleted
                        // unless that domain is in the union.
                        if (!listDomainUnion.contains(domainFile)) {
                            listOfFiles[i].delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes tab screenshots whose tab id has no row any more; a null id list deletes nothing.
     */
    private void cleanScreenshots() {
        SQLiteDatabase db = TATSqlite.getInstance(this.getApplicationContext(), "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        TATTabsDAO tabsDao = new TATTabsDAO(this.activity, db);
        List<Integer> listOfTabsDB = tabsDao.getTabIds();
        File folder = new File(this.path);
        if (folder.listFiles() != null) {
            File[] listOfFiles = folder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    String fileName = listOfFiles[i].getName();
                    if (fileName.startsWith("tabs_")) {
                        // extract the tab id between the "tabs_" prefix and the four-character extension
                        String tabIdOfFile = fileName.substring(5, fileName.length() - 4);

                        // Example: tabs_12.png yields 12, and the file is deleted unless a tab row
                        // has id 12.
                        if (listOfTabsDB != null && !listOfTabsDB.contains(Integer.valueOf(tabIdOfFile))) {
                            listOfFiles[i].delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the start URL: the engine's query prefix when sp_search_engine_default is set, else
     * sp_start_page; an empty result falls back to url_start_page.
     */
    public static String getUrlToLoad(Activity activity) {
        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        String urlToload = sharedpreferences.getString("sp_start_page", "");
        boolean searchEngineDefaultP = sharedpreferences.getBoolean("sp_search_engine_default", false);
        if (searchEngineDefaultP) {
            String userSearchEngine = sharedpreferences.getString("sp_search_engine", "GOOGLE");
            // Example: default on with BING gives the bare query prefix, opening the engine's
            // search page with an empty query.
            urlToload = searchEngines.get(userSearchEngine.toUpperCase());
        }

        if (!urlToload.equals("")) {
            Uri uri = Uri.parse(urlToload);
            urlToload = uri.toString();
        } else {
            urlToload = WebViewActivity.url_start_page;
        }
        return urlToload;
    }

    /**
     * Sends castURL to the receiver when a session starts and clears the cast state when a start
     * or resume fails; the other callbacks do nothing.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener {
        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            mCastSession = mSessionManager.getCurrentCastSession();
            mSessionManager.addSessionManagerListener(this);
            long streamduration = -1;
            MediaMetadata metaData = null;
            // Metadata is filled only when a route is known and a URL is waiting; missing fields
            // stay unset.
            if (WebViewActivity.somethingToCast && WebViewActivity.castURL != null) {
                Map<String, String> infoToCast = TATTools.getMediaInfo(WebViewActivity.this.activity, WebViewActivity.castURL);
                metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                if (infoToCast != null) {
                    if (infoToCast.get("TITLE") != null) {
                        metaData.putString(MediaMetadata.KEY_TITLE, infoToCast.get("TITLE"));
                    }
                    if (infoToCast.get("ARTIST") != null) {
                        metaData.putString(MediaMetadata.KEY_ARTIST, infoToCast.get("ARTIST"));
                    }
                    if (infoToCast.get("DURATION") != null) {
                        // Without a DURATION entry the stream duration stays -1.
                        streamduration = Long.parseLong(infoToCast.get("DURATION"));
                    }
                }
            }
            // only mp4 and m3u8 streams are sent to the receiver
            if (WebViewActivity.castURL != null && WebViewActivity.somethingToCast && (WebViewActivity.castURL.contains(".mp4?") || WebViewActivity.castURL.endsWith(".mp4"))) {
                // Example: a URL ending in clip.mp4 or containing clip.mp4?token= is sent as
                // video/mp4.
                MediaInfo mediaInfo = new MediaInfo.Builder(WebViewActivity.castURL)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metaData)
                        .setStreamDuration(streamduration)
                        .setContentType("video/mp4")
                        .build();
                if (mCastSession != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    // true starts playback at once, from position 0.
                    remoteMediaClient.load(mediaInfo, true, 0);
                }
            } else if (WebViewActivity.castURL != null && WebViewActivity.somethingToCast && (WebViewActivity.castURL.contains(".m3u8?") || WebViewActivity.castURL.endsWith(".m3u8"))) {
                // HLS playlists are sent with the application/vnd.apple.mpegurl content type.
                MediaInfo mediaInfo = new MediaInfo.Builder(WebViewActivity.castURL)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metaData)
                        .setStreamDuration(streamduration)
                        .setContentType("application/vnd.apple.mpegurl").build();
                if (mCastSession != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    remoteMediaClient.load(mediaInfo, true, 0);
                }
            }
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            // A failed start forgets the URL and hides the cast button until something sets them
            // again.
            WebViewActivity.castURL = null;
            WebViewActivity.somethingToCast = false;
            WebViewActivity.this.mMediaRouteButton.setVisibility(View.GONE);
        }

        @Override
        public void onSessionEnded(Session session, int error) {
        }


        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            WebViewActivity.castURL = null;
            WebViewActivity.somethingToCast = false;
            WebViewActivity.this.mMediaRouteButton.setVisibility(View.GONE);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }
    }

    /**
     * Posts a local broadcast with an action code, a string value and a target tab id; -1 targets
     * the visible tab. Delivery comes later on the main thread, not inside this call.
     */
    public static void sendResult(Activity activity, String intentName, int action, String value, long webviewId) {
        Intent intent = new Intent(intentName);
        intent.putExtra("action", action);
        intent.putExtra("value", value);
        intent.putExtra("webviewId", webviewId);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Without value or tab id the receiver reads null and -1.
     */
    public static void sendResult(Activity activity, String intentName, int action) {
        Intent intent = new Intent(intentName);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Only broadcasts; createWebviewReceiver builds the view later, so the row for tabId must
     * already exist.
     */
    public static void createWebView(Activity activity, boolean isPrivate, boolean redirect, long tabId, String url) {
        Intent intent = new Intent("CREATE_WEBVIEW");
        intent.putExtra("isPrivate", isPrivate);
        intent.putExtra("redirect", redirect);
        intent.putExtra("tabId", tabId);
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * The receiver saves the current tab under currentTabsId, so callers keep that field pointing
     * at the tab being left.
     */
    public static void changeWebView(Activity activity, long currentTabId, long targetedTabId, boolean deletePreviousTab) {
        Intent intent = new Intent("CHANGE_WEBVIEW");
        intent.putExtra("currentWebview", currentTabId);
        intent.putExtra("targetedWebview", targetedTabId);
        intent.putExtra("deletePreviousTab", deletePreviousTab);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * The receiver looks up the stored rating for this URL.
     */
    public static void changeWOTIcon(Activity activity, String url) {
        Intent intent = new Intent("CHANGE_WOT_ICON");
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public static String transformUrl(Activity activity, String url) {
        String transformedURL = url.trim();
        if (!URLUtil.isValidUrl(transformedURL)) {
            // if it looks like a host name, we add http; otherwise we search for it
            String regex = "^(([a-zA-Z]{1})|([a-zA-Z]{1}[a-zA-Z]{1})|([a-zA-Z]{1}[0-9]{1})|([0-9]{1}[a-zA-Z]{1})|([a-zA-Z0-9][a-zA-Z0-9-_]{1,61}[a-zA-Z0-9]))\\.([a-zA-Z]{2,6}|[a-zA-Z0-9-]{2,30}\\.[a-zA-Z]{2,3})$";
            // Host check: one label of 1 to 63 letters, digits, hyphens or underscores (longer
            // labels cannot start or end with a hyphen or underscore), a dot, then either a 2 to 6
            // letter suffix or a 2 to 30 character label, a dot and 2 or 3 letters. Example:
            // site.test and news.site.co match, while a.b.c.d and site.test/path do not.
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(transformedURL);
            Boolean url_matches = false;
            if (matcher.matches()) {
                url_matches = true;
            }
            if (url_matches) {
                transformedURL = "http://" + transformedURL;
            } else {
                // The engine preference defaults to GOOGLE and is upper-cased for the lookup.
                String userSearchEngine = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).getString("sp_search_engine", "GOOGLE");
                try {
                    // Example: cats and dogs becomes the engine prefix followed by cats+and+dogs.
                    transformedURL = searchEngines.get(userSearchEngine.toUpperCase()) + URLEncoder.encode(transformedURL, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //in practice, utf-8 is always supported.
                    transformedURL = String.format(searchEngines.get(userSearchEngine.toUpperCase()), Uri.encode(transformedURL));
                    // The fallback formats the prefix with Uri.encode, which escapes spaces as
                    // %20.
                    e.printStackTrace();
                }
            }
        }
        return transformedURL;
    }
}
