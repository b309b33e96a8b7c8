/*
 * Turns one browser tab into a configured WebView. The four-argument constructor reads switches
 * from the "WOT_BROWSER_PREF" preferences, applies private or normal storage and cookie settings,
 * and installs the web and chrome clients, touch, long-press and download listeners, and an
 * optional local proxy. Every load method first registers two JavaScript bridges; private tabs
 * always load with the no-cache headers. Through the "HTMLOUT" bridge the page hands back its
 * HTML, which is scanned for redirect scripts and RSS links, and results go to
 * WebViewActivity.sendResult messages keyed by tabId. The static saveWebview and restore methods
 * keep each tab's back/forward state in the tabs table through TATTabsDAO.
 */
package net.bralelor.mywotbrowser.actions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.fragment.TorFragment;
import net.bralelor.mywotbrowser.mywot.CustomSwipeRefreshLayout;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabs;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.utils.ProxyUtils;
import net.bralelor.mywotbrowser.utils.TATTools;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class TATWebView extends ObservableWebView implements ObservableScrollViewCallbacks, ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Filled once in the static block below; loadUrl(String) sends these headers with every load
     * made by a private tab.
     */
    public static Map<String, String> noCacheHeaders;
    /**
     * Static and overwritten by each constructor call; it is read before setUserAgentString runs,
     * so it holds the engine's default agent and serves as the fallback for "sp_userAgent".
     */
    public static String nativeUserAgent;

    /**
     * One value shared by all tabs: the last constructed tab's "sp_userAgent" setting.
     */
    public static String currentUserAgent;

    private String currentUrl;
    private String errorMessage;
    private boolean webviewError;
    private String domainCallingThePopup;
    private String rssUrl;
    /**
     * Replaced by a new list on each getHTML call; it holds absolute feed URLs only.
     */
    private ArrayList<String> currentRssFeeds;
    /**
     * Full page HTML as last posted through the "HTMLOUT" bridge; written on the bridge's thread,
     * not the UI thread.
     */
    private String webViewContent;
    private String urlOfThePopup;
    private boolean isPopupModal = false;
    private boolean isUserInput = false;
    private Activity activity;
    /**
     * Guards addJavascriptInterface() so the two bridges are registered only once per view,
     * however many loads follow.
     */
    private boolean addedJavascriptInterface;
    /**
     * Set by the overridden setWebChromeClient only when the client is a TATWebChromeClient; stays
     * null otherwise.
     */
    private TATWebChromeClient videoEnabledWebChromeClient;
    private ViewGroup videoLayout;
    private boolean isPrivate;
    private boolean isRedirect;
    /**
     * Plain list: addDomainScriptList does no duplicate check, so the count can include the same
     * domain twice.
     */
    private ArrayList<String> domainScriptList = new ArrayList<String>();
    private ScaleGestureDetector mScaleDetector;
    /**
     * True while a delayed reflow is queued in onScaleEnd, so a burst of pinch gestures queues at
     * most one reflow.
     */
    private boolean mIsRunning = false;
    /**
     * Starts true, turns false on the first positive scroll, and is set back only by resetScroll;
     * pullToRefresh reads it to decide whether a pull may start.
     */
    private boolean fixedHeader = true;
    private SharedPreferences sharedPreferences;

    static {
        // Built once per process when the class loads; all private tabs share the same map
        // instance.
        noCacheHeaders = new HashMap<>();
        noCacheHeaders.put("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1
        noCacheHeaders.put("Pragma", "no-cache"); // HTTP 1.0
        noCacheHeaders.put("Expires", "0"); // Proxies
        noCacheHeaders.put("Date", "Wed, 15 Aug 2001 18:32:02 GMT");
        noCacheHeaders.put("DNT", "1");
    }

    /**
     * Only stored and read through isInjected/setInjected; nothing in this class sets it.
     */
    private boolean injected = false;
    private String currentDomain;
	/**
	 * Starts true; the only change here is the "no" button of the redirect dialog, which sets it
	 * to false.
	 */
	private boolean isExternalWebviewNotApproved = true;

    /**
     * Static, so it holds just the most recently created redirect dialog across all tabs; each
     * showAlertRedirect call overwrites it.
     */
    public static AlertDialog alert_redirect;

    /**
     * Static mirror of the fullscreen state, written by the fullscreen callback installed in the
     * constructor.
     */
    public static boolean fullscreenMode = false;
    /**
     * Always this once the four-argument constructor has run; the shorter constructors leave it
     * null, which is why the touch listener checks it.
     */
    private TATWebView observableWebView;
	private boolean isAddon = false;

    public boolean isRestored() {
        return isRestored;
    }

    public void setRestored(boolean restored) {
        isRestored = restored;
    }

    private boolean isRestored = true;

    public void resetScroll() {
        this.fixedHeader = true;
    }

    /**
     * Key of this tab in WebViewActivity.listOfTabs and the tab id sent with sendResult messages;
     * it stays 0 when one of the shorter constructors is used.
     */
    private long tabId;

    /**
     * Only the four-argument constructor sets activity, preferences, clients and listeners; this
     * one and the next two leave those fields null.
     */
    public TATWebView(Context context) {
        super(context);
    }

    public TATWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TATWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a tab; context must be an Activity because it is cast and used for findViewById,
     * dialogs and permission requests. isPrivate turns off storage, history, form data and
     * cookies; tabId links the view to its stored tab row.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public TATWebView(Context context, boolean isPrivate, boolean redirect, final long tabId) {
        super(context);

        this.tabId = tabId;
        this.activity = (Activity) context;
        this.mScaleDetector = new ScaleGestureDetector(context, this);
        this.addedJavascriptInterface = false;
        this.isPrivate = isPrivate;
        this.observableWebView = this;
        this.isRedirect = redirect;

        // A fresh view id is mapped from tabId in WebViewActivity.listOfTabs, so other code can
        // find this tab's view by its tab id.
        int id = createId();

        this.observableWebView.setId(id);
        WebViewActivity.listOfTabs.put(tabId, id);

        this.nativeUserAgent = this.getSettings().getUserAgentString();

        this.sharedPreferences = context.getSharedPreferences("WOT_BROWSER_PREF", (Context.MODE_PRIVATE));
        TATWebView.currentUserAgent = sharedPreferences.getString("sp_userAgent", nativeUserAgent);

        // Defaults when unset: JavaScript on, script-opened windows blocked, form saving on, DOM
        // storage on, third-party cookies blocked. Note that "sp_save_data_form" and
        // "sp_dom_storage" set to true mean the feature is turned off.
        boolean disable_javascript = sharedPreferences.getBoolean("sp_disable_javascript", false);
        boolean disable_javascript_redirect = sharedPreferences.getBoolean("sp_disable_javascript_redirect", true);
        boolean disable_save_data_form = sharedPreferences.getBoolean("sp_save_data_form", false);
        boolean disable_dom_storage = sharedPreferences.getBoolean("sp_dom_storage", false);
        boolean block_third_cookies = sharedPreferences.getBoolean("sp_block_third_cookies", true);

        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setSupportZoom(true);
        this.getSettings().setDisplayZoomControls(false);
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setAllowContentAccess(true);
        this.getSettings().setLoadsImagesAutomatically(true);
        this.getSettings().setSupportMultipleWindows(true);
        this.setVerticalScrollBarEnabled(true);

        if (WebViewActivity.userAppTheme.equals("DARK")) {
            this.setBackgroundColor(Color.parseColor("#131313"));
        }

        // Plugin state is only applied below API 18, where the setting still has an effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }

        // Below KitKat the view draws in software instead of through a hardware layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.setHorizontalScrollBarEnabled(true);
        this.setDrawingCacheEnabled(false);

        CookieManager cookieManager = CookieManager.getInstance();

        // Before Lollipop CookieManager needs CookieSyncManager to exist before cookies are
        // synced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(activity);
        }

        // Private tab: saving of forms, passwords, DOM storage, databases and cache is turned off,
        // history, stored form data and the disk cache are cleared, and cookies are refused.
        // CookieManager is process-wide, so refusing cookies here affects every tab until onResume
        // sets the switch again.
        if (this.isPrivate) {
            this.getSettings().setSaveFormData(false);
            this.getSettings().setDomStorageEnabled(false);
            this.getSettings().setAppCacheEnabled(false);
            this.getSettings().setDatabaseEnabled(false);
            this.clearHistory();
            WebViewDatabase.getInstance(activity).clearFormData();
            this.getSettings().setSavePassword(false);
            this.clearCache(true);
            this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            cookieManager.setAcceptCookie(false);

        } else {
            if (disable_save_data_form) {
                this.getSettings().setSaveFormData(false);

            } else {
                this.getSettings().setSaveFormData(true);
            }
            cookieManager.setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The per-view third-party flag is the inverse of the preference:
                // "sp_block_third_cookies" true gives false here.
                cookieManager.setAcceptThirdPartyCookies(this, !block_third_cookies);
            }

            this.getSettings().setAppCacheEnabled(true);
            this.getSettings().setDatabaseEnabled(true);
            this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            if (disable_dom_storage) {
                this.getSettings().setDomStorageEnabled(false);
            } else {
                this.getSettings().setDomStorageEnabled(true);
            }


            // Password saving is only set through API 18; later platform versions no longer use
            // this setting.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)

            {
                this.getSettings().setSavePassword(true);
            }
        }

        // Remote debugging of web contents is process-wide and follows the app's debuggable flag,
        // so it is on only in debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(
                    (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        if (disable_javascript) {
            this.getSettings().setJavaScriptEnabled(false);
        } else {
            this.getSettings().setJavaScriptEnabled(true);
        }

        // From Lollipop on, mixed HTTP content on HTTPS pages follows the engine's compatibility
        // mode rather than being blocked outright.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }


        if (disable_javascript_redirect) {
            this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        } else {
            this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        }

        this.getSettings().setLightTouchEnabled(true);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.getSettings().setUserAgentString(TATWebView.currentUserAgent);

        this.setWebViewClient(new TATWebViewClient(activity));


        // The chrome client gets the normal container and the separate video layout so full-screen
        // video can be moved between them.
        final FrameLayout nonVideoLayout = activity.findViewById(R.id.webiew_container);
        this.videoLayout = activity.findViewById(R.id.videoLayout);
        TATWebChromeClient chromeClient = new TATWebChromeClient(activity, nonVideoLayout, videoLayout, null, this);
        // The callback flips the window between normal and full screen; flags are added with |=
        // and removed with &= ~, so any other window flags are left as they were.
        chromeClient.setOnToggledFullscreen(new TATWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                TATWebView.fullscreenMode = fullscreen;

                if (fullscreen) {
                    videoLayout.setVisibility(View.VISIBLE);
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    activity.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }

                    // Hides the soft keyboard so it does not cover the full-screen video.
                    WebViewActivity.hideKeyboardForFocusedView(TATWebView.this.activity, TATWebView.this.observableWebView);

                } else {
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    activity.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                    // Hidden only after the window flags are restored, so the video layout
                    // disappears once the normal UI is back.
                    videoLayout.setVisibility(View.GONE);
                }
            }
        });
        this.setWebChromeClient(chromeClient);

        this.setScrollViewCallbacks(this);

        TATWebView.currentUserAgent = sharedPreferences.getString("sp_userAgent", nativeUserAgent);

        // Every touch is fed to the scale detector so pinch-end can trigger reflow; returning
        // false lets the WebView still handle scrolling and taps.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TATWebView.this.mScaleDetector.onTouchEvent(event);
                if(TATWebView.this.observableWebView != null) {
                    TATWebView.this.observableWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
                }
                return false;
            }
        });

        // register context menu for links
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Context menus are registered only when the long press hits a link or an image
                // link, and unregistered otherwise; returning false lets the normal long-press
                // handling open the menu.
                WebView.HitTestResult result = TATWebView.this.observableWebView.getHitTestResult();

                if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

                    TATWebView.this.activity.registerForContextMenu(TATWebView.this.observableWebView);

                } else {
                    TATWebView.this.activity.unregisterForContextMenu(TATWebView.this.observableWebView);
                }


                return false;
            }
        });

        // From Marshmallow on, both storage permissions must already be granted; if either is
        // missing the permission request is made and this call starts no download.
        this.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype,
                                        final long contentLength) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(TATWebView.this.activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(TATWebView.this.activity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {

                        TATWebView.this.manageDownloads(url);

                    } else {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(TATWebView.this.activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                WebViewActivity.EXTERNAL_STORAGE_REQUEST_CODE);
                    }

                } else {
                    TATWebView.this.manageDownloads(url);
                }
            }
        });

        // Tor
        Boolean tor_enabled = sharedPreferences.getBoolean("tor_enabled", false);
        // The proxy on localhost port 8118 is set only when TorFragment.orbotInstalled reports
        // true and the "tor_enabled" preference is on; otherwise the view keeps its default
        // network path.
        boolean orbotInstalled = TorFragment.orbotInstalled(activity);

        if(orbotInstalled) {
            if(tor_enabled) {
                ProxyUtils.setProxy(context, TATWebView.this.observableWebView, "localhost", 8118, false);
            }
        }
    }

    /**
     * Asks the user to confirm a download and then starts it in one of three ways: page script for
     * blob URLs, WebViewActivity.downloadFile for URLs with the encoded "tapandtrust_download|"
     * marker, and the system DownloadManager for the rest.
     */
    private void manageDownloads(final String url) {
        AlertDialog.Builder builder;

        if (WebViewActivity.userAppTheme.equals("LIGHT")) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(TATWebView.this.activity, R.style.lightDialog));

        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(TATWebView.this.activity, R.style.darkDialog));

        }


        Uri uri = Uri.parse(url);
        File f = new File(uri + "");
        String fileName = f.getName();
        builder.setMessage("Download " + fileName);

        final AlertDialog.Builder dialogBuilder = builder;
        builder.setCancelable(false)
                .setPositiveButton(activity.getString(R.string.alert_not_default_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The "http" prefix also admits "https" URLs; any other scheme only shows
                        // a toast.
                        if (url.startsWith("http") || url.startsWith("blob:") || url.startsWith("tapandtrust_download:")) {

                            // A blob URL cannot be fetched by DownloadManager, so it is handed to
                            // a page-side function named blobDownload, which must exist in the
                            // page; evaluateJavascript needs KitKat, older versions use a
                            // javascript: URL.
                            if (url.startsWith("blob:")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    TATWebView.this.observableWebView.evaluateJavascript("blobDownload('" + url + "');", null);
                                } else {
                                    TATWebView.this.observableWebView.loadUrl("javascript:blobDownload('" + url + "');");
                                }
                            } else {
                                if (url.contains("tapandtrust_download%7C")) {
                                    WebViewActivity.downloadFile(activity, url, dialogBuilder);
                                } else {
                                    // Saved under the public Downloads folder with the derived
                                    // file name, visible to the media scanner, with a notification
                                    // kept until the download completes.
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                    request.allowScanningByMediaScanner();
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    final DownloadManager dm = (DownloadManager) TATWebView.this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                    dm.enqueue(request);
                                }
                            }
                            dialog.dismiss();

                        } else {
                            Toast.makeText(TATWebView.this.activity, "Sorry, it can't be downloaded!", Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        // The window can be null, so the soft input mode is only set when it exists.
        if (alert.getWindow() != null) {
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alert.show();
    }


    /**
     * Stores the view's back/forward state, title and URL into the tab row
     * WebViewActivity.currentTabsId, not into this view's tabId, so callers must set currentTabsId
     * to the matching tab first.
     */
    public static void saveWebview(Activity activity, WebView webview) {
        Bundle savedInstanceState = new Bundle(ClassLoader.getSystemClassLoader());

        webview.saveState(savedInstanceState);

        TATSqlite dbh = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase db = dbh.open();

        TATTabsDAO dao = new TATTabsDAO(activity, db);

        dao.updateTabs(WebViewActivity.currentTabsId, savedInstanceState, webview.getTitle(), webview.getUrl());

    }

    public long getTabId() {
        return tabId;
    }

    public boolean isPrivate() {
        return this.isPrivate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cookie switch is one for all tabs: it follows the tab that is shown.
        CookieManager.getInstance().setAcceptCookie(!this.isPrivate);
    }

    /**
     * Any positive scroll clears fixedHeader; scrolling back to the top does not set it again.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        if(scrollY > 0) {
            fixedHeader = false;

        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * On finger lift, when "sp_hide_toolbar" is on (default true), the bottom bar is hidden and
     * this tab is not an addon, an UP scroll sends TOP_BAR_SWITCH "0" and a DOWN scroll sends "1".
     * HIDE_HORIZONTAL_LINEAR is sent on every lift, with tab id -1.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        Boolean hide_toolbar = sharedPreferences.getBoolean("sp_hide_toolbar", true);
        if (hide_toolbar) {
            if (!WebViewActivity.bottomBarVisible && !this.observableWebView.isAddon()) {
                if (scrollState == scrollState.UP) {
                    WebViewActivity.sendResult(this.activity, "DO_ACTION", WebViewActivity.TOP_BAR_SWITCH, "0", this.tabId);
                } else if (scrollState == scrollState.DOWN) {
                    WebViewActivity.sendResult(this.activity, "DO_ACTION", WebViewActivity.TOP_BAR_SWITCH, "1", this.tabId);
                }
            }
        }

        WebViewActivity.sendResult(this.activity, "DO_ACTION", WebViewActivity.HIDE_HORIZONTAL_LINEAR, null, -1);

    }

    /**
     * Returning true consumes each scale step; onScaleBegin also returns true so the detector
     * tracks the whole gesture and reports onScaleEnd.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    /**
     * After a pinch, if "sp_text_reflow" is on (default true) and the view is shown, calls the
     * page's reflow() function 100 ms later.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("WOT_BROWSER_PREF", (Context.MODE_PRIVATE));
        Boolean text_reflow = sharedPreferences.getBoolean("sp_text_reflow", true);

        if (text_reflow) {
            if (TATWebView.this.observableWebView.isShown()) {
                if (!mIsRunning) {
                    // postDelayed returns false when the runnable could not be queued; mIsRunning
                    // then stays false, so the next gesture can try again, while a queued run
                    // clears the flag itself.
                    mIsRunning = TATWebView.this.observableWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                TATWebView.this.observableWebView.evaluateJavascript("reflow()", null);
                            } else {
                                TATWebView.this.observableWebView.loadUrl("javascript:reflow();");
                            }
                            mIsRunning = false;
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Set to 0 by the redirect check in detectMaliciousJS when a page is stopped; other values
     * come only through setUrlIsSafe.
     */
    private int urlIsSafe;

    public int getUrlIsSafe() {
        return urlIsSafe;
    }

    public void setUrlIsSafe(int urlIsSafe) {
        this.urlIsSafe = urlIsSafe;
    }

    public boolean isRedirect() {
        return isRedirect;
    }

    public boolean isInjected() {
        return injected;
    }

    public void setInjected(boolean injected) {
        this.injected = injected;
    }

    public boolean isExternalWebviewNotApproved() {
        return isExternalWebviewNotApproved;
    }

    public void setExternalWebviewNotApproved(boolean externalWebviewNotApproved) {
        isExternalWebviewNotApproved = externalWebviewNotApproved;
    }

    public String getUrlOfThePopup() {
        return urlOfThePopup;
    }

    public void setUrlOfThePopup(String urlOfThePopup) {
        this.urlOfThePopup = urlOfThePopup;
    }

    public boolean isWebviewError() {
        return webviewError;
    }

    public void setWebviewError(boolean webviewError) {
        this.webviewError = webviewError;
    }

    private boolean script_all_whitelisted;

    public boolean isScript_all_whitelisted() {
        return script_all_whitelisted;
    }

    public void setScript_all_whitelisted(boolean script_all_whitelisted) {
        this.script_all_whitelisted = script_all_whitelisted;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isUserInput() {
        return isUserInput;
    }

    public void setUserInput(boolean userInput) {
        isUserInput = userInput;
    }

    public boolean isPopupModal() {
        return isPopupModal;
    }

    public void setPopupModal(boolean popupModal) {
        isPopupModal = popupModal;
    }

    public String getDomainCallingThePopup() {
        return domainCallingThePopup;
    }

    public void setDomainCallingThePopup(String domainCallingThePopup) {
        this.domainCallingThePopup = domainCallingThePopup;
    }

    public boolean isAddon() {
        return isAddon;
    }

    public void setAddon(boolean addon) {
        isAddon = addon;
    }

    public String getRssUrl() {
        return rssUrl;
    }

    public void setRssUrl(String rssUrl) {
        this.rssUrl = rssUrl;
    }

    public String getWebViewContent() {
        return webViewContent;
    }

    public void setWebViewContent(String webViewContent) {
        this.webViewContent = webViewContent;
    }

    public ArrayList<String> getCurrentRssFeeds() {
        return currentRssFeeds;
    }

    public void setCurrentRssFeeds(ArrayList<String> currentRssFeeds) {
        this.currentRssFeeds = currentRssFeeds;
    }

    /**
     * Reads the row for tabId, turns the stored back/forward blob back into a Bundle with
     * TATTools.unserializeBundle and hands it to restoreState; it is the reverse of saveWebview.
     */
    public static void restore(Activity activity, long tabId, TATWebView webView) {
        TATSqlite dbh = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION);
        SQLiteDatabase db = dbh.open();

        TATTabsDAO dao = new TATTabsDAO(activity, db);

        TATTabs tab = dao.getTabsById(tabId);
        Bundle savedState = TATTools.unserializeBundle(tab.getWebBackForwardList());
        webView.restoreState(savedState);

    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getCurrentDomain() {
        return currentDomain;
    }

    public void setCurrentDomain(String currentDomain) {
        this.currentDomain = currentDomain;
    }

    /**
     * True only when a TATWebChromeClient was installed through setWebChromeClient and that
     * class's static fullscreen flag is set.
     */
    public boolean isVideoFullscreen() {
        return this.videoEnabledWebChromeClient != null && TATWebChromeClient.isVideoFullscreen;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setWebChromeClient(WebChromeClient client) {
        // Remembers the video-capable client so notifyVideoEnd and isVideoFullscreen can reach it;
        // other client types are passed on without being stored.
        if (client instanceof TATWebChromeClient) {
            this.videoEnabledWebChromeClient = (TATWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }

    /**
     * Bridges only reach pages loaded after they are added, so each load method registers them
     * before calling the super method.
     */
    public void loadData(String data, String mimeType, String encoding) {
        addJavascriptInterface();
        super.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        addJavascriptInterface();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Private tabs never load without headers: they are sent to the two-argument overload with
     * noCacheHeaders, which registers the bridges itself.
     */
    public void loadUrl(String url) {
        if (!this.isPrivate) {
            addJavascriptInterface();
            super.loadUrl(url);
        } else {
            loadUrl(url, TATWebView.noCacheHeaders);
        }
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        addJavascriptInterface();
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Registers "_VideoEnabledWebView" for the video-end signal and "HTMLOUT" for the page HTML;
     * the flag makes later calls do nothing.
     */
    @SuppressLint("AddJavascriptInterface")
    public void addJavascriptInterface() {
        if (!this.addedJavascriptInterface) {
            // Add javascript interface to be called when the video ends (must be done before page load)
            this.addJavascriptInterface(new TATWebView.JavascriptInterface(), "_VideoEnabledWebView");
            this.addJavascriptInterface(new HtmlJSInterface(this.activity, this.observableWebView), "HTMLOUT");
            this.addedJavascriptInterface = true;
        }
    }

    public void addDomainScriptList(String domain) {
        domainScriptList.add(domain);
    }

    public void resetDomainScriptList() {
        domainScriptList.clear();
    }

    public boolean containDomainScriptList(String domain) {
        return domainScriptList.contains(domain);
    }

    public ArrayList<String> getDomainScriptList() {
        return this.domainScriptList;
    }

    public int getDomainScriptListCount() {
        return domainScriptList.size();
    }

    /**
     * Static helper that just adds the given view to the container; it sets no layout parameters.
     */
    public static void addToView(FrameLayout webiew_container, WebView webView) {
        webiew_container.addView(webView);
    }

    /**
     * Wires a pull-to-refresh container to this tab: a pull longer than 200 reloads the page, and
     * the spinner is stopped at once rather than when loading ends.
     */
    public void pullToRefresh(final CustomSwipeRefreshLayout swipeContainer, final TATWebView webView) {

        swipeContainer.setDistanceToTriggerSync(200);
        swipeContainer.setColorSchemeResources(R.color.spinner_refresh);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();

                swipeContainer.setRefreshing(false);
            }
        });

        swipeContainer.setCanChildScrollUpCallback(new CustomSwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                // Returning true blocks the pull. A new page at scrollY 0 with fixedHeader true
                // cannot be refreshed; after scrolling to 300 and back to 0, fixedHeader is false
                // and scrollY is 0, so the pull is allowed.
                return webView.getScrollY() > 0 || fixedHeader;
            }
        });
    }

    /**
     * Exposed to pages as "_VideoEnabledWebView"; page script calls notifyVideoEnd when a video
     * finishes.
     */
    private class JavascriptInterface {
        @SuppressWarnings("unused")
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd() {
            // This code is not executed in the UI thread, so we must force that to happen
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Without a TATWebChromeClient there is no custom video view to hide, so
                    // nothing happens.
                    if (TATWebView.this.videoEnabledWebChromeClient != null) {
                        TATWebView.this.videoEnabledWebChromeClient.onHideCustomView();
                    }
                }
            });
        }
    }


    /**
     * Exposed to pages as "HTMLOUT"; it keeps its own copy of the current URL, taken fresh at each
     * getHTML call.
     */
    private class HtmlJSInterface {
        Activity activity;
        TATWebView tatWebView;
        String currentUrl;

        HtmlJSInterface(Activity activity, TATWebView tatWebView) {
            this.activity = activity;
            this.tatWebView = tatWebView;
        }

        @SuppressWarnings("deprecation")
        @android.webkit.JavascriptInterface
        public void getHTML(String html) {
            this.currentUrl = tatWebView.getCurrentUrl();
            detectMaliciousJS(html);

            Document doc = Jsoup.parse(html);
            // Only link elements whose type is exactly "application/rss+xml" count as feeds.
            Elements links = doc.select("link[type=application/rss+xml]");


            webViewContent = html;
            int rssCount = 0;
            currentRssFeeds = new ArrayList<>();
            if (links.size() > 0) {
                // Without a known current URL, relative feed links cannot be resolved, so the list
                // stays empty.
                if (this.currentUrl != null) {
                    try {

                        URL url = new URL(this.currentUrl);
                        String fullUrl = url.getProtocol() + "://" + url.getAuthority();

                        for (int i = 0; i < links.size(); i++) {

                            String rss_url = links.get(i).attr("href");
                            // Blank href values are skipped and not counted.
                            if (!rss_url.trim().equals("")) {

                                if (!rss_url.startsWith("http://") && !rss_url.startsWith("https://")) {
                                    if (rss_url.startsWith("/")) {
                                        rss_url = fullUrl + rss_url;
                                    } else {
                                        rss_url = fullUrl + "/" + rss_url;
                                    }
                                }

                                currentRssFeeds.add(rss_url);
                                rssCount++;
                            }
                        }

                        // The RSS icon is only signalled for the tab that is visible, so
                        // background tabs do not change it.
                        if (rssCount > 0) {
                            if (tatWebView.getVisibility() == View.VISIBLE) {
                                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.RSS_ICON, "1", tabId);
                            }
                        }

                    } catch (MalformedURLException e) {

                    }
                }
            }
        }

        /**
         * Looks in the HTML for two kinds of redirect scripts, works out the target URL, and then,
         * based on five-minute temporary whitelist and blacklist entries kept by domain, lets the
         * page continue, stops it silently, or stops it and asks the user.
         */
        private void detectMaliciousJS(String content) {
            boolean maliciousCode = false;
            boolean tmpWhitelisted = false;
            boolean tmpBlacklisted = false;
            String urlRedirect = null;

            Map<String,String> tmpWhitelist = TATTools.loadMap(activity, "tempRedirectWhitelist");
            Map<String,String> tmpBlacklist = TATTools.loadMap(activity, "tempRedirectBlacklist");

            // First pattern: a function that sets a number (group 2), an array of numbers (group
            // 3) and a start string (group 4), appends String.fromCharCode(array[i] - number) in a
            // loop, returns the string, and is run through setTimeout (group 5 is the delay).
            String regexRedirect = "function\\s*(\\w+)\\(\\)\\s*\\{\\s*";
            regexRedirect += "\\w+\\s*=\\s*(\\d+);\\s*";
            regexRedirect += "\\w+\\s*=\\s*\\[(.*)\\];\\s*";
            regexRedirect += "\\w+\\s*=\\s*(.*);\\s*";
            regexRedirect += "for\\s*\\(\\s*\\w+\\s*=\\s*0\\s*;\\s*\\w+\\s*<\\s*\\w+\\.length;\\s*\\w+\\+\\+\\s*\\)\\s*\\{\\s*";
            regexRedirect += "\\w+\\s*\\+=\\s*String\\.fromCharCode\\(\\w+\\[\\w+\\]\\s*-\\s*\\w+\\);\\s*";
            regexRedirect += "\\}\\s*";
            regexRedirect += "return\\s*\\w+;\\s*";
            regexRedirect += "\\}\\s*";
            regexRedirect += "setTimeout\\s*\\(\\w+\\(\\)\\s*,\\s*(\\d+)\\s*\\)";

            String regexRedirect2 = "<script.*>\\s*(window\\.){0,1}location(\\.href){0,1}\\s*=\\s*[\"'](.+)[\"']";

            Pattern redirectPattern = Pattern.compile(regexRedirect);
            Matcher redirectMatcher = redirectPattern.matcher(content);

            if (redirectMatcher.find()) {
                maliciousCode = true;
                MatchResult match = redirectMatcher.toMatchResult();

                String offsetText = match.group(2);
                String encryptedUTF = match.group(3);
                String[] codeParts = encryptedUTF.split(",");
                String decodedScript = match.group(4);
                // Each array entry minus the number becomes one character after the start string;
                // with number 3 and entries "107,104" the appended text is "he".
                for (String code : codeParts) {
                    decodedScript += Character.toString((char) (Integer.parseInt(code.trim()) - Integer.parseInt(offsetText)));
                }

                // The built text is taken to be an assignment such as location="..."; everything
                // after the first "=" with all quotes removed becomes the redirect target.
                String[] firstPart = decodedScript.split("=", 2);
                urlRedirect = firstPart[1];
                urlRedirect = urlRedirect.replace("\"", "");
                urlRedirect = urlRedirect.replace("'", "");
            }

            // Second pattern: a script tag followed on the same line by location or
            // window.location, with optional .href, assigned a quoted value; group 3 is that
            // value, and it replaces any target found by the first pattern.
            redirectPattern = Pattern.compile(regexRedirect2);
            redirectMatcher = redirectPattern.matcher(content);

            if (redirectMatcher.find()) {
                maliciousCode = true;
                MatchResult match = redirectMatcher.toMatchResult();

                urlRedirect = match.group(3);
            }

            // Entries store the time of approval in milliseconds and last five minutes: a value of
            // 1,000,000 is honoured until 1,300,000. The blacklist is only checked when the domain
            // parsed and is not whitelisted.
            if (maliciousCode) {
                String domain= null;
                try {
                    domain = TATTools.getDomainName(this.currentUrl);
                    if(tmpWhitelist.containsKey(domain)){
                        long whitelistedUntil = Long.valueOf(tmpWhitelist.get(domain)) + TimeUnit.MINUTES.toMillis(5);
                        if (whitelistedUntil > System.currentTimeMillis()){
                            tmpWhitelisted = true;
                        }
                    }
                } catch (URISyntaxException e) {
                }
                if(!tmpWhitelisted && domain != null){
                    if(tmpBlacklist.containsKey(domain)){
                        long blacklistedUntil = Long.valueOf(tmpBlacklist.get(domain)) + TimeUnit.MINUTES.toMillis(5);
                        if(blacklistedUntil > System.currentTimeMillis()){
                            tmpBlacklisted = true;
                        }
                    }
                }
                // Blacklisted: stop loading and mark the page unsafe without asking. Not
                // whitelisted: stop, mark and ask. Whitelisted: do nothing, so the page and its
                // redirect continue.
                if(tmpBlacklisted){
                    WebViewActivity.sendResult(this.activity, "DO_ACTION", WebViewActivity.STOP_LOADING, null, tabId);
                    this.tatWebView.setUrlIsSafe(0);
                } else if(!tmpWhitelisted){
                    WebViewActivity.sendResult(this.activity, "DO_ACTION", WebViewActivity.STOP_LOADING, null, tabId);
                    this.tatWebView.setUrlIsSafe(0);
                    if (!urlRedirect.startsWith("http://") && !urlRedirect.startsWith("https://")) {
                        urlRedirect = "http://" + urlRedirect;
                    }
                    if (Patterns.WEB_URL.matcher(urlRedirect).matches()) {
                        final String finalUrlRedirect = urlRedirect;
                        // The bridge runs on a thread of the web engine; the dialog needs the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlertRedirect(activity, finalUrlRedirect);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Shows the redirect dialog: the layout's progress bar is hidden and the target URL shown,
         * and the checkbox decides whether the answer is remembered for the current domain for
         * five minutes.
         */
        private void showAlertRedirect(Activity activity, final String url) {


            AlertDialog.Builder builder;
            String currentDomain;

            currentDomain = null;
            try {
                currentDomain = TATTools.getDomainName(this.currentUrl);
            } catch (URISyntaxException e) {
            }

            final View checkBoxView = View.inflate(activity, R.layout.temp_allow_check, null);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.temp_allow_redirect);

            ProgressBar pbar = checkBoxView.findViewById(R.id.data_redirect_loader);
            TextView url_redirect = checkBoxView.findViewById(R.id.data_redirect_url);

            if(url_redirect != null && pbar != null) {
                pbar.setVisibility(View.GONE);
                url_redirect.setText(url);
                url_redirect.setVisibility(View.VISIBLE);
            }

            if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                checkBox.setHintTextColor(ContextCompat.getColor(activity, R.color.black));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                checkBox.setTextColor(ContextCompat.getColor(activity, R.color.black));
            } else {
                checkBox.setHintTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                checkBox.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
            }

            builder.setView(checkBoxView);
            builder.setTitle(R.string.alert_redirect_detect_title);

            final String finalCurrentDomain = currentDomain;
            builder.setCancelable(false)
                    .setPositiveButton(R.string.set_yes, new DialogInterface.OnClickListener() {
                        @SuppressWarnings("unchecked")
                        public void onClick(DialogInterface dialogInterface, int id) {
                            // With the box ticked, "yes" stores the domain in the temporary
                            // whitelist before loading, so the same redirect found on the next
                            // page within five minutes does not stop it again.
                            if (checkBox.isChecked()) {
                                Map<String,String> tmpWhitelist = TATTools.loadMap(activity, "tempRedirectWhitelist");
                                tmpWhitelist.put(finalCurrentDomain, String.valueOf(System.currentTimeMillis()));
                                TATTools.saveMap(activity, "tempRedirectWhitelist", tmpWhitelist);
                            }

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Goes through the overridden loadUrl, so a private tab still
                                    // loads the target with the no-cache headers.
                                    TATWebView.this.observableWebView.loadUrl(url);
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.set_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Refusing also clears isExternalWebviewNotApproved; with the box
                            // ticked the domain is blacklisted, so later redirects from it within
                            // five minutes are stopped without asking.
                            TATWebView.this.observableWebView.setExternalWebviewNotApproved(false);
                            if (checkBox.isChecked()) {
                                Map<String,String> tmpBlacklist = TATTools.loadMap(activity, "tempRedirectBlacklist");
                                tmpBlacklist.put(finalCurrentDomain, String.valueOf(System.currentTimeMillis()));
                                TATTools.saveMap(activity, "tempRedirectBlacklist", tmpBlacklist);
                            }
                            dialog.cancel();
                        }
                    });

            TATWebView.alert_redirect = builder.create();

            TATWebView.alert_redirect.show();
        }
    }

    /**
     * View.generateViewId gives an id that does not clash with ids from the app's resources.
     */
    private int createId() {
        return View.generateViewId();
    }

}
