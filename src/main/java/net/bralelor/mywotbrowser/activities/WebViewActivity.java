package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.ValueCallback;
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
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.hphosts.HpHostsUpdateService;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.mywot.CustomSwipeRefreshLayout;
import net.bralelor.mywotbrowser.mywot.StartPagerAdapter;
import net.bralelor.mywotbrowser.sqlite.TATHpHosts;
import net.bralelor.mywotbrowser.sqlite.TATHpHostsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.tabs.TabsAdapter;

/**
 * Suppressed because listOfTabs uses a HashMap with Long keys, which lint would otherwise flag in
 * favour of a sparse array.
 */
@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface,OnHistoryQuerySearchInterface  {

    public static boolean anonymous_mod = false;
    /**
     * A desktop Firefox user agent on Windows; pages that read it are told the client is a desktop
     * browser, not a mobile one.
     */
    private String newUA = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1";
    private String RSStag;
    private int RSSid;
    public static String google_query;
    /**
     * -1 means the hosts entries have not been counted yet.
     */
    public static int countEntriesHpHosts=-1;
    public static String userAppTheme;
    // current wot preference
    public static final String WOT_PREFS="WOT_BROWSER_PREF";

    // search engines
    public static final Map<String,String> searchEngines = new HashMap<String,String>();

    private ObservableWebView targetedwebview;

    public static String url_start_page;
    public static String path;
    private static String contexttualLinkURL =null;
    public static PopupWindow popupWindow;
    public static String castURL =null;

    public static int sizeInDp;

    public static String consoleLog ="";
    public static String consoleInfo ="";
    public static String consoleWarn="";
    public static String consoleError="";

    public static int visibleElementByPage = 30;

    // dialog input.
    public static final int EXTERNAL_STORAGE_REQUEST_CODE=123;
    /**
     * Request codes 123, 100, 101 and 1 must stay distinct so activity results can be told apart.
     */
    public static final int REQ_CODE_SPEECH_INPUT = 100;
    public static boolean blockTrackingScript;

    // Tabs management.
    private TabsAdapter tabsAdapter;
    private HorizontalTabsAdapter horizontalTabsAdapter;
    public static ArrayList<Tabs> tabses;
    /**
     * -1 means no tab is current.
     */
    public static long currentTabsId =-1;
    public long storedTabId;
    private LinearLayout tabs_classic_container_linear;
    private GridView normal_tabs;
    private RecyclerView horizontal_tabs;
    private FancyButton delete_all_tabs;
    private ImageButton new_horizontal_tab;
    private RelativeLayout tabs_classic_container;
    private RelativeLayout tabs_horizontal_add_container;
    private RelativeLayout tabs_layout;

    public static HashMap<Long,Integer> listOfTabs = new HashMap<>();

    public static boolean addonIsDisplayed=false;

    // search / change tabs start
    StartPagerAdapter startPagerAdapter;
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
    public static boolean bottomBarVisible=false;

    // Uploading and file input variables
    public static ValueCallback<Uri> mUploadMessage;
    /**
     * The single-Uri callback serves the older file chooser, while the Uri[] form matches
     * WebChromeClient.onShowFileChooser; only one is used per request.
     */
    public static ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 101;
    public final static int FILECHOOSER_RESULTCODE = 1;

    private AutoCompleteTextView search;

    private ImageButton ic_option;

    public static boolean newRSSFeed=false;
    public static boolean chromecastEnabled ;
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
    boolean doubleBackToExitPressedOnce = false;

    // chromecast
    private LinearLayout icons_container;
    private MediaRouteButton mMediaRouteButton;

    // TAGs

    public static final String CHANGE_WOT_ICON = "CHANGE_WOT_ICON";
    public static final String TAG = "MyWOT";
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
    private CastSession mCastSession;

    //SwipeRefresh
    private CustomSwipeRefreshLayout swipeContainer;

    // Progress bars
    private ProgressBar Pbar;
    private ProgressBar wot_loader;

    public final SessionManagerListener mSessionManagerListener =
            new SessionManagerListenerImpl();
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so messages
     * are handled on that thread.
     */
    @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Overwrites the shared link with the message's "url" value, or null when the bundle
            // has no such key; a non-String value throws here.
            contexttualLinkURL = (String) msg.getData().get("url");
        }

    };

    /**
     * The "updated" extra drives three outcomes: -1 is a failed update, 1 is success, and any
     * other value is handled as a failure without the retry prompt.
     */
    private BroadcastReceiver hpHostsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is missing, which lands in the final branch.
            int updateStatus = intent.getIntExtra("updated",0);
            if(updateStatus ==-1){

                // UpdateStatus is -1, it means update failed so we have to update the dateCheckForFailed fields
                // in main database.
                try {
                    // Same database name and version as the other branches; errors are swallowed
                    // so that a failed write still lets the retry notice be shown.
                    SQLiteDatabase db = TATSqlite.getInstance(WebViewActivity.this,"tap_and_trust",null,7).open();
                    TATHpHostsDAO tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    int id = tatHpHostDAO.getCurrentIdInDB();
                    tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    tatHpHostDAO.updateDateCheckForFailed(String.valueOf(id));
                } catch (Exception e){
                }


                // And ask for retry.
                RelativeLayout notifContainer = (RelativeLayout) findViewById(R.id.notification_container);
                final RelativeLayout notifFailedContainer = (RelativeLayout) findViewById(R.id.notification_failed_container);
                notifContainer.setVisibility(View.GONE);

                // check the last stored version.
                SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();
                TATHpHostsDAO tatHpHostsDAO = new TATHpHostsDAO(activity, db);
                TATHpHosts tatHpHosts = tatHpHostsDAO.getLastVersion();
                Drawable drawable;
                ImageView notification_failed_image = (ImageView) findViewById(R.id.notification_failed_image);
                // The retry notice appears only when no hosts version has ever been stored;
                // otherwise the progress notice is simply hidden.
                if (tatHpHosts == null) {
                    if (notifFailedContainer != null) {
                        TextView textView = (TextView) findViewById(R.id.notification_failed_message);
                        textView.setText("Error during the update. Click to retry.");
                        drawable = changeDrawableColor(activity ,R.drawable.ic_action_refresh, R.color.teal);
                        notification_failed_image.setImageDrawable(drawable);
                        // Show error when update fails
                        notifFailedContainer.setVisibility(View.VISIBLE);
                        notifFailedContainer.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                // Hidden before the service restarts, so it shows again only if
                                // another failure broadcast reaches this receiver.
                                notifFailedContainer.setVisibility(View.GONE);
                                startService(new Intent(activity, HpHostsUpdateService.class));
                            }
                        });
                        notifContainer.setVisibility(View.GONE);
                    }
                }
            } else if (updateStatus==1){
                // UpdateStatus is 1, it means update succeed.

                RelativeLayout notifContainer = (RelativeLayout) findViewById(R.id.notification_container);
                notifContainer.setVisibility(View.GONE);
                // Uses the activity field as the toast's context.
                Toast.makeText(activity,getString(R.string.hp_host_updated),Toast.LENGTH_LONG).show();

            } else {

                // Records the failure date just like status -1 does, but only hides the progress
                // notice.
                try {
                    SQLiteDatabase db = TATSqlite.getInstance(WebViewActivity.this,"tap_and_trust",null,7).open();
                    TATHpHostsDAO tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    int id = tatHpHostDAO.getCurrentIdInDB();
                    tatHpHostDAO = new TATHpHostsDAO(WebViewActivity.this,db);
                    tatHpHostDAO.updateDateCheckForFailed(String.valueOf(id));
                } catch (Exception e){
                }
                RelativeLayout notifContainer = (RelativeLayout) findViewById(R.id.notification_container);
                notifContainer.setVisibility(View.GONE);
            }
        }
    };
    /**
     * The receiver uses this field as its Context, so it must hold the activity by the time a
     * broadcast arrives.
     */
    private Activity activity;

}
