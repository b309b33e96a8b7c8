/*
 * Handles browser events for the app's tabbed web views. Page progress drives progress-bar
 * messages to the activity and a one-time injection of a dark-mode stylesheet and a text-reflow
 * script. Received icons update the matching tab entry and are saved as PNG files per domain, and
 * console output is appended as HTML to four shared strings. Window requests either open in an
 * add-on overlay or pass a redirect check backed by time-stamped whitelist and blacklist maps,
 * which may ask the user before opening a tab. Fullscreen video swaps the page view for a video
 * container until it is hidden or completes, and file chooser requests store the page's callback
 * in shared activity state before starting a picker for a result.
 */
package net.bralelor.mywotbrowser.actions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.utils.TATTools;

import static net.bralelor.mywotbrowser.activities.WebViewActivity.FILECHOOSER_RESULTCODE;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.HIDE_PROGRESS;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.NOTIFY_HORIZONTAL;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.REQUEST_SELECT_FILE;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.SET_PROGRESS;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.SET_TAB_COUNTER;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.SHOW_PROGRESS;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.TOP_BAR_SWITCH;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.addonIsDisplayed;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.anonymous_mod;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.consoleError;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.consoleInfo;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.consoleLog;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.consoleWarn;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.createWebView;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.currentTabsId;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.path;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.sendResult;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.tabses;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.uploadMessage;
import static net.bralelor.mywotbrowser.activities.WebViewActivity.userAppTheme;
import static net.bralelor.mywotbrowser.utils.TATTools.getDomainName;
import static net.bralelor.mywotbrowser.utils.TATTools.getTabIdFromWebviewId;
import static net.bralelor.mywotbrowser.utils.TATTools.loadMap;
import static net.bralelor.mywotbrowser.utils.TATTools.saveMap;

/**
 * Implements the MediaPlayer listeners so that a native VideoView shown in fullscreen reports
 * being prepared and finishing back to this client.
 */
public class TATWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener  {

    /**
     * View made invisible while a custom view is shown and made visible again afterwards; the
     * single-argument constructor leaves it null.
     */
    private View activityNonVideoView;
    /**
     * Container that receives the video frame in onShowCustomView and has it removed in
     * onHideCustomView.
     */
    private ViewGroup activityVideoView;
    /**
     * Optional view hidden once a native player is prepared; when null, that step does nothing.
     */
    private View loadingView;
    /**
     * Used only to run the video-end script; only the five-argument constructor sets it, so other
     * instances skip that script.
     */
    private TATWebView webView;
    /**
     * Domain of the page that asked for the latest window, reset on each onCreateWindow call.
     */
    private String domain;
    private Activity activity;
    /**
     * Last redirect dialog created; static, so it is shared by every instance and replaced by each
     * new dialog.
     */
    static AlertDialog alert_redirect;
    /**
     * Shortcut item taken from a freshly inflated menu_item layout; it is disabled while a visible
     * page is loading.
     */
    private ImageView shortcut_add;

    /**
     * Handle passed to the tab DAO for inserting and counting tab rows.
     */
    private SQLiteDatabase db;

    /**
     * Static, so every constructor that clears it and every show or hide of a custom view affects
     * all instances.
     */
    public static boolean isVideoFullscreen; // Indicates if the video is being displayed using a custom view (typically full-screen)

    /**
     * Set together with videoViewCallback in onShowCustomView, and both are cleared in
     * onHideCustomView.
     */
    private FrameLayout videoViewContainer;
    private CustomViewCallback videoViewCallback;
    /**
     * Optional listener for fullscreen changes; when null, no notification is sent.
     */
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * Minimal constructor: it leaves the video views, loading view and web view null and does not
     * touch isVideoFullscreen.
     */
    public TATWebChromeClient(Activity activity) {
        this.activity = activity;
        // Gets the database helper through TATSqlite.getInstance and opens it; every constructor
        // repeats this call.
        this.db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the shortcut item found below belongs to a view hierarchy
        // this class never adds to the screen.
        View view = inflater.inflate(R.layout.menu_item, null);
        shortcut_add = view.findViewById(R.id.nav_shorcut);
    }

    /**
     * Adds the two views that are swapped during fullscreen video, but has no loading view and no
     * web view for the end-of-video script.
     */
    public TATWebChromeClient(Activity activity, View activityNonVideoView, ViewGroup activityVideoView) {
        this.activity = activity;
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = null;
        this.webView = null;
        // Resets the static fullscreen flag, which every other instance shares.
        this.isVideoFullscreen = false;
        this.db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_item, null);
        shortcut_add = view.findViewById(R.id.nav_shorcut);
    }

    /**
     * Same as the previous constructor, plus a loading view that onPrepared hides.
     */
    public TATWebChromeClient(Activity activity, View activityNonVideoView, ViewGroup activityVideoView, View loadingView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = null;
        this.isVideoFullscreen = false;
        this.activity = activity;
        this.db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_item, null);
        shortcut_add = view.findViewById(R.id.nav_shorcut);
    }

    /**
     * Package-private full constructor; it is the only one that sets webView, which the HTML5
     * end-of-video script in onShowCustomView needs.
     */
    TATWebChromeClient(Activity activity, View activityNonVideoView, ViewGroup activityVideoView, View loadingView, TATWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
        this.isVideoFullscreen = false;
        this.activity = activity;
        this.db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_item, null);
        shortcut_add = view.findViewById(R.id.nav_shorcut);
    }

    /**
     * Maps progress onto activity messages for the view's tab. Below 100, a visible view shows and
     * updates its progress bar; at 100, a visible view hides it; a hidden view sends no progress
     * messages. Example: progress 35 on a visible view not yet injected sends SHOW_PROGRESS,
     * injects the assets, then sends SET_PROGRESS with "35".
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress < 100) {
            if (view.getVisibility() == View.VISIBLE) {
                sendResult(activity, "DO_ACTION", SHOW_PROGRESS, null, ((TATWebView) view).getTabId());
                // The view's injected flag makes this run once per view until something resets it;
                // progress 5 or 20 skips it, and 21 or more runs it.
                if (!((TATWebView) view).isInjected() && newProgress > 20) { // inject only once, when progress changed is > 20
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                    // Text reflow is on unless the preference has been stored as false.
                    Boolean text_reflow = sharedPreferences.getBoolean("sp_text_reflow", true);
                    // Only the DARK theme gets the night-mode stylesheet; any other theme value
                    // skips it.
                    if (userAppTheme.equals("DARK")) {
                        TATWebViewClient.injectCssFile(activity, view, "nightmode.css");
                    }
                    if (text_reflow) {
                        TATWebViewClient.injectScriptFile(activity, view, "textreflowjq.js");
                    }
                    ((TATWebView) view).setInjected(true);
                }
                sendResult(activity, "DO_ACTION", SET_PROGRESS, String.valueOf(newProgress), ((TATWebView) view).getTabId());
                // Disables the shortcut item during loading; nothing in this class enables it
                // again at 100.
                if (shortcut_add != null) {
                    shortcut_add.setEnabled(false);
                    shortcut_add.setClickable(false);
                }
            }
            ((TATWebView) view).addJavascriptInterface();
        } else {
            // At 100 only the hide message is sent; injection and interface setup happen only in
            // the earlier updates.
            if (view.getVisibility() == View.VISIBLE) {
                sendResult(activity, "DO_ACTION", HIDE_PROGRESS, null, ((TATWebView) view).getTabId());
            }
        }
    }

    /**
     * Does two independent jobs: it refreshes the title and domain of the tab whose id matches
     * this view, then writes the icon as a PNG named after the page's domain.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        try {
            // The tab id is derived from the view id; any failure during lookup or domain parsing
            // is swallowed so the icon can still be saved.
            int currentId = getTabIdFromWebviewId(view.getId());
            for (Tabs tab: tabses) {
                if (tab.getId() == currentId) {
                    tab.setTitle(view.getTitle());
                    tab.setDomain(getDomainName(view.getUrl()));
                    // Only the first tab with a matching id is updated, and then the horizontal
                    // tab list is told to refresh.
                    sendResult(activity, "DO_ACTION", NOTIFY_HORIZONTAL);
                    break;
                }
            }
        } catch (Exception ex) {
            // ignored
        }

        String domainName;
        try {
            // A URL that cannot be parsed ends the method, because the file name needs the domain.
            domainName = getDomainName(view.getUrl());
        } catch (URISyntaxException e) {
            return;
        }
        // With no icon, nothing is written, although the tab refresh above has already run.
        if (icon == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            // For domain example.org the file is path + "favicon_example.org.png", and a later
            // icon for the same domain overwrites it.
            out = new FileOutputStream(path + "favicon_" + domainName + ".png");
            // PNG is lossless, so Bitmap.compress ignores the quality value 100.
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Runs only if the icon was written without an exception.
            TATWebViewClient.checkGoForward(activity, view);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether or not writing succeeded.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends each message to one of four shared HTML strings chosen by level, formatted as "line
     * - message<br/>". Returning true marks every message as handled by this client.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (cm.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
            consoleLog = consoleLog + cm.lineNumber() + " - " + cm.message() + "<br/>";
        } else if (cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            consoleWarn = consoleWarn + cm.lineNumber() + " - " + cm.message() + "<br/>";
        } else if ( cm.messageLevel() == ConsoleMessage.MessageLevel.DEBUG || cm.messageLevel() == ConsoleMessage.MessageLevel.TIP) {
            consoleInfo = consoleInfo + cm.lineNumber() + " - " + cm.message() + "<br/>";
        } else if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // Error entries are wrapped in font tags: the line label in one color and the italic
            // message in another.
            consoleError = consoleError + "<font color='#009688'>line " + cm.lineNumber() + "</font> - <font color='#F44336'><i>" + cm.message() + "</i></font><br/>";
        }
        return true;
    }

    /**
     * Decides how a page's request for a new window is served. An add-on view gets an overlay
     * WebView in the add-on panel. Any other view is checked against the temporary redirect lists:
     * a whitelisted domain opens directly in a new tab, a blacklisted one is refused by returning
     * false, and otherwise a hidden view captures the popup while a dialog asks the user.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
        boolean result = false;
        // Add-on path: the new window is loaded into a throwaway WebView shown in the add-on
        // panel.
        if (((TATWebView) view).isAddon()) {
            addonIsDisplayed = true;
            final LinearLayout addon_container = activity.findViewById(R.id.addon_container);
            FrameLayout webiew_addon_container = activity.findViewById(R.id.webiew_addon_container);
            final WebView webview_addon = new WebView(activity);
            webview_addon.getSettings().setUseWideViewPort(true);
            webview_addon.getSettings().setSupportZoom(true);
            webview_addon.getSettings().setDisplayZoomControls(false);
            webview_addon.getSettings().setBuiltInZoomControls(true);
            // With multiple windows off, window requests from the overlay are not delivered as new
            // windows.
            webview_addon.getSettings().setSupportMultipleWindows(false);
            webview_addon.setVerticalScrollBarEnabled(true);
            webview_addon.setHorizontalScrollBarEnabled(true);
            // Any navigation the overlay starts is moved to the opening view, which loads the URL
            // there, restores the top bar, destroys the overlay and hides the panel.
            webview_addon.setWebViewClient(new WebViewClient() {
                // Stops the opening view's current load before handing it the URL the overlay
                // began loading.
                public void onPageStarted(WebView addonView, String url, Bitmap favicon) {
                    view.stopLoading();
                    view.loadUrl(url);
                    sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "1", ((TATWebView) view).getTabId());
                    webview_addon.destroy();
                    addon_container.setVisibility(View.GONE);
                }
                // Returns true so the overlay never loads the URL itself.
                public boolean shouldOverrideUrlLoading(WebView addonView, String url) {
                    view.loadUrl(url);
                    sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "1", ((TATWebView) view).getTabId());
                    webview_addon.destroy();
                    addon_container.setVisibility(View.GONE);
                    return true;
                }
            });
            // Credit label in the add-on panel; tapping it opens a fixed page in the opening view
            // and closes the overlay.
            TextView myxt_url = activity.findViewById(R.id.myxt_url);
            String message = "<font color='#000000'><b>page</b></font><font color='#0099ff'><b>X</b></font><font color='#000000'><b>url</b></font> by <b>Alvoren</b>";
            myxt_url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.loadUrl("https://www.mywot.com/en/forum/67486-offering-pagexurl-a-js-bookmark-to-extract-web-page-urls");
                    sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "1", ((TATWebView) view).getTabId());
                    webview_addon.destroy();
                    addon_container.setVisibility(View.GONE);
                }
            });
            // Html.fromHtml with a mode flag exists from API 24; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myxt_url.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                myxt_url.setText(Html.fromHtml(message));
            }
            webview_addon.getSettings().setJavaScriptEnabled(true);
            webiew_addon_container.addView(webview_addon);
            FloatingActionButton hide_addon_webview = activity.findViewById(R.id.hide_addon_webview);
            // The top bar is switched off ("0") while the panel shows; every close path switches
            // it back on with "1".
            sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "0", ((TATWebView) view).getTabId());
            // getColorStateList with a theme argument needs API 23.
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                hide_addon_webview.setBackgroundTintList(activity.getResources().getColorStateList(R.color.red, activity.getTheme()));
            } else {
                hide_addon_webview.setBackgroundTintList(activity.getResources().getColorStateList(R.color.red));
            }
            // Unlike the other close paths, this one sends -1 as the tab id and clears
            // addonIsDisplayed.
            hide_addon_webview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "1", -1L);
                    webview_addon.destroy();
                    addon_container.setVisibility(View.GONE);
                    addonIsDisplayed = false;
                }
            });
            addon_container.setVisibility(View.VISIBLE);
            result = true;
            // Giving the new WebView to the transport and sending the message is how WebView
            // delivers the window's content into it; result true confirms a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webview_addon);
            resultMsg.sendToTarget();
        } else {
            boolean tmpWhitelisted = false;
            boolean tmpBlacklisted = false;
            // domain is reset here so a URL that fails to parse leaves it null and nothing is stored
            // for it. Each dialog below keeps its own copy, as another may open before it is answered.
            domain = null;
            // Both maps are reloaded from storage on each call and map a domain to the time, in
            // milliseconds as a string, at which the user chose to remember it.
            Map<String, String> tmpWhitelist = loadMap(activity, "tempRedirectWhitelist");
            Map<String, String> tmpBlacklist = loadMap(activity, "tempRedirectBlacklist");
            try {
                domain = getDomainName(view.getUrl());
                // Entries expire after 300000 ms: a domain stored at time T counts while T +
                // 300000 is later than now, so for T = 1000000 it counts until now reaches
                // 1300000.
                if (tmpWhitelist.containsKey(domain) && (Long.valueOf(tmpWhitelist.get(domain)) + 300000L) > System.currentTimeMillis()) {
                    tmpWhitelisted = true;
                }
            } catch (URISyntaxException e) {

            }
            // The whitelist wins: the blacklist is checked only if the domain is not currently
            // whitelisted and only for a parsed domain.
            if (!tmpWhitelisted) {
                if (domain != null && tmpBlacklist.containsKey(domain) && (Long.valueOf(tmpBlacklist.get(domain)) + 300000L) > System.currentTimeMillis()) {
                    tmpBlacklisted = true;
                }
            }
            if (tmpWhitelisted) {
                // A new tab row is inserted first, and its id becomes the current tab id before
                // the placeholder is created with it.
                currentTabsId = new TATTabsDAO(activity, db).insertTabs();
                // As in the asking path below, a hidden placeholder takes the window; holding the
                // new tab's id, it opens the popup's page in that tab once
                // TATWebViewClient.onPageStarted reads its URL.
                TATWebView placeholder = new TATWebView(activity, anonymous_mod, true, currentTabsId);
                placeholder.setVisibility(View.GONE);
                TATWebView.addToView(activity.findViewById(R.id.webiew_container), placeholder);
                // The modal and user-gesture flags are recorded on the opening view, not on the
                // new one.
                if (dialog) {
                    ((TATWebView) view).setPopupModal(true);
                }
                if (userGesture) {
                    ((TATWebView) view).setUserInput(true);
                }
                // The tab counter is refreshed from the database count, which now includes the row
                // just inserted.
                int count = new TATTabsDAO(activity, db).countTabs();
                sendResult(activity, "DO_ACTION", SET_TAB_COUNTER, String.valueOf(count), ((TATWebView) view).getTabId());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(placeholder);
                resultMsg.sendToTarget();
                result = true;
            } else if (tmpBlacklisted) {
                // Returning false without sending resultMsg refuses the window, so a popup from a
                // blacklisted domain is dropped without asking.
                result = false;
            } else {
                ((TATWebView) view).setExternalWebviewNotApproved(true);
                // Capture view created with tab id -1; the Yes button reads the popup's URL back
                // from it through getUrlOfThePopup.
                final TATWebView tatWebView = new TATWebView(activity, anonymous_mod, true, -1L);
                FrameLayout webiew_container = activity.findViewById(R.id.webiew_container);
                tatWebView.setVisibility(View.GONE);
                TATWebView.addToView(webiew_container, tatWebView);
                if (dialog) {
                    ((TATWebView) view).setPopupModal(true);
                }
                if (userGesture) {
                    ((TATWebView) view).setUserInput(true);
                }
                // The window is granted before the user answers, so the popup loads into the
                // hidden view while the dialog is open.
                result = true;
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(tatWebView);
                resultMsg.sendToTarget();
                ((TATWebView) view).setDomainCallingThePopup(null);
                View checkBoxView = View.inflate(activity, R.layout.temp_allow_check, null);
                final CheckBox checkBox = checkBoxView.findViewById(R.id.temp_allow_redirect);
                final String popupDomain = domain;
                AlertDialog.Builder builder;
                // Any theme other than LIGHT gets the dark dialog style and dark text colors.
                if (userAppTheme.equals("LIGHT")) {
                    checkBox.setHintTextColor(ContextCompat.getColor(activity, R.color.black));
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                    checkBox.setTextColor(ContextCompat.getColor(activity, R.color.black));
                } else { // DARK
                    checkBox.setHintTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                    checkBox.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                }
                builder.setView(checkBoxView);
                // Not cancelable, so the dialog closes only through Yes or No.
                builder.setTitle(R.string.alert_redirect_detect_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.set_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, final int id) {
                                        // With the box checked, Yes stores the domain with the
                                        // current time in the whitelist, so popups from it open
                                        // without asking for the next 300000 ms.
                                        if (checkBox.isChecked() && popupDomain != null) {
                                            Map<String, String> tmpWhitelist = loadMap(activity, "tempRedirectWhitelist");
                                            tmpWhitelist.put(popupDomain, String.valueOf(System.currentTimeMillis()));
                                            saveMap(activity, "tempRedirectWhitelist", tmpWhitelist);
                                        }
                                        // Opens a new tab with the captured popup URL, then
                                        // destroys the hidden capture view.
                                        currentTabsId = new TATTabsDAO(activity, db).insertTabs();
                                        createWebView(activity, anonymous_mod, false,  currentTabsId, tatWebView.getUrlOfThePopup());
                                        tatWebView.destroy();
                                    }
                                })
                        .setNegativeButton(R.string.set_no,
                                new DialogInterface.OnClickListener() {
                                    // No opens nothing: it clears the opener's pending flag,
                                    // destroys the capture view, and with the box checked adds the
                                    // domain to the blacklist for 300000 ms.
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        ((TATWebView) view).setExternalWebviewNotApproved(false);
                                        tatWebView.destroy();
                                        if (checkBox.isChecked() && popupDomain != null) {
                                            Map<String, String> tmpBlacklist = loadMap(activity, "tempRedirectBlacklist");
                                            tmpBlacklist.put(popupDomain, String.valueOf(System.currentTimeMillis()));
                                            saveMap(activity, "tempRedirectBlacklist", tmpBlacklist);
                                        }
                                        dialog.cancel();
                                    }
                                });
                // Kept in the static field, so each new dialog replaces the previous reference.
                alert_redirect = builder.create();
                alert_redirect.show();
            }
        }
        return result;
    }

    /**
     * Interface to let the Activity know about toggling of fullscreen.
     */
    interface ToggledFullscreenCallback {
        /**
         * Called with true when a custom view takes over the screen and with false when it is
         * removed.
         */
        void toggledFullscreen(boolean fullscreen);
    }

    /**
     * Single listener slot: a later call replaces the earlier listener, and null turns
     * notifications off.
     */
    void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    /**
     * Shows a FrameLayout custom view in place of the page; any other view type is ignored and its
     * callback is not stored.
     */
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (view instanceof FrameLayout) {
            // A video wants to be shown
            FrameLayout frameLayout = (FrameLayout) view;
            // The focused child decides which end-of-video mechanism is used below.
            View focusedChild = frameLayout.getFocusedChild();

            // Save video related variables
            this.isVideoFullscreen = true;
            this.videoViewContainer = frameLayout;
            this.videoViewCallback = callback;

            // Hide the non-video view, add the video view, and show it
            activityNonVideoView.setVisibility(View.INVISIBLE);
            // Fills the video container with the frame, then tells the activity, with tab id -1,
            // to hide the top bar.
            activityVideoView.addView(videoViewContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activityVideoView.setVisibility(View.VISIBLE);
            sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "0", -1L); // notify the activity

            /*
             * Set listeners so we are notified when the fullscreen video
             * has ended.
             */

            if (focusedChild instanceof android.widget.VideoView) {
                // A native VideoView reports prepared, completion and error events to this
                // object's MediaPlayer callbacks.
                android.widget.VideoView videoView = (android.widget.VideoView) focusedChild;
                // Handle all the required events

                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            } else if (webView != null && webView.getSettings().getJavaScriptEnabled() && focusedChild instanceof SurfaceView) {
                // Inject a script that reports the end of the HTML5 video

                String js = "javascript:";
                js += "var _ytrp_html5_video_last;";
                js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                {
                    js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                    js += "function _ytrp_html5_video_ended() {";
                    {
                        js += "_VideoEnabledWebView.notifyVideoEnd();";  // Must match Javascript interface name and method of VideoEnableWebView
                    }
                    js += "}";
                    js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                }
                js += "}";
                // Loading a javascript: URL runs the script in the current page.
                webView.loadUrl(js);
            }

            // Notify full-screen change
            if (toggledFullscreenCallback != null) {
                toggledFullscreenCallback.toggledFullscreen(true);
            }
        }
    }

    /**
     * Variant with an orientation argument; the requested orientation is ignored.
     */
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        onShowCustomView(view, callback);
    }

    /**
     * Undoes onShowCustomView only while a custom view is showing, so repeated calls do nothing.
     */
    @SuppressWarnings("deprecation")
    public void onHideCustomView() {
        if (isVideoFullscreen) {
            // Hide the video view, remove it, and show the non-video view
            activityVideoView.setVisibility(View.INVISIBLE);
            activityVideoView.removeView(videoViewContainer);
            activityNonVideoView.setVisibility(View.VISIBLE);
            // Sends tab id -1 again, switching the top bar back on.
            sendResult(activity, "DO_ACTION", TOP_BAR_SWITCH, "1", -1L);

            // Call back, except with the chromium webview
            if (videoViewCallback != null && !videoViewCallback.getClass().getName().contains(".chromium.")) {
                videoViewCallback.onCustomViewHidden();
            }

            // Reset video related variables
            isVideoFullscreen = false;
            videoViewContainer = null;
            videoViewCallback = null;

            // Notify full-screen change
            if (toggledFullscreenCallback != null) {
                toggledFullscreenCallback.toggledFullscreen(false);
            }
        }
    }

    public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }

    public void onPrepared(android.media.MediaPlayer mediaPlayer) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses onHideCustomView, so the same state reset and notifications happen as when WebView
     * closes the view.
     */
    public void onCompletion(android.media.MediaPlayer mediaPlayer) {
        // Means video is finished, should leave fullscreen and continue browsing (in non fullscreen)
        onHideCustomView();
    }

    /**
     * Returns false, so the error is reported as not handled here and the player's default
     * handling applies.
     */
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        return false;
    }

    // file upload callback (hidden method)
    @SuppressWarnings("all")
    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        WebViewActivity.mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    // file upload callback (hidden method)
    @SuppressWarnings("all")
    protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        WebViewActivity.mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    // file upload callback (hidden method)
    @SuppressWarnings("all")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        WebViewActivity.mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    // file upload callback (public method)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // A request still pending is answered with null first, so its page stops waiting before
        // the new callback takes the slot.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        uploadMessage = filePathCallback;

        // The intent is built from the page's chooser parameters, so the page's accept types apply
        // here, unlike in the overloads above.
        Intent intent = fileChooserParams.createIntent();
        try {
            activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            uploadMessage = null;
            Toast.makeText(activity.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
        // Returning true tells WebView that filePathCallback will be answered later.
        return true;
    }

}
