/*
 * Handles WebView callbacks for the browser's TATWebView tabs, casting every view it receives to
 * TATWebView. Requests pass through shouldInterceptRequestCommon, which flags castable video
 * streams and swaps scripts from domains in hpHostDomainsAsList for an empty asset unless the page
 * domain is whitelisted. onPageStarted resets per-page state, runs the WOT reputation check and
 * lets the load go on only when the view reports urlIsSafe == 1; onPageFinished updates tab
 * metadata and injects asset CSS and JS. UI changes go out as WebViewActivity.sendResult messages
 * keyed by tab id, and much of the shared state lives in WebViewActivity statics.
 */
package net.bralelor.mywotbrowser.actions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.TATManageAppsActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.ManageHistoryAsyncTask;
import net.bralelor.mywotbrowser.history.History;
import net.bralelor.mywotbrowser.interfaces.OnHistoryInterface;
import net.bralelor.mywotbrowser.mywot.MyWOTActions;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScript;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScriptDAO;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.utils.TATTools;

/**
 * Implements OnHistoryInterface so that it can act as the callback for the history insert task in
 * doUpdateVisitedHistory; that callback does nothing here.
 */
public class TATWebViewClient extends WebViewClient implements OnHistoryInterface {

    /**
     * Host activity, used for assets, preferences, dialogs, findViewById and as the sendResult
     * target.
     */
    private android.app.Activity activity = null;
    /**
     * Database handle opened once in the constructor and reused for every whitelist lookup made
     * during interception and page start.
     */
    private SQLiteDatabase db;
    /**
     * Static and shared by all instances, and compared by contains() against domain strings; while
     * it is null or empty, script blocking is skipped entirely.
     */
    public static List hpHostDomainsAsList = null;

    TATWebViewClient(Activity activity) {
        this.activity = activity;
        this.db = TATSqlite.getInstance(this.activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Any pinch-zoom change sends SET_REFRESHING with "0" for this view's tab before the base
        // handling runs.
        WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.SET_REFRESHING, "0", ((TATWebView) view).getTabId());
        super.onScaleChanged(view, oldScale, newScale);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The base request overload forwards to this string overload, so on API 21+ the common
        // logic runs only in the request overload; without this SDK check it would run twice for
        // each request.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return shouldInterceptRequestCommon(view, url, super.shouldInterceptRequest(view, url));
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        WebResourceResponse r;
        // The annotation does not stop the call on older APIs, so the SDK check is repeated here;
        // below Lollipop this overload just defers to the base class.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String urlNew = webResourceRequest.getUrl().toString();
            r = shouldInterceptRequestCommon(view, urlNew, super.shouldInterceptRequest(view, webResourceRequest));
        } else {
            r = super.shouldInterceptRequest(view, webResourceRequest);
        }
        return r;
    }

    /**
     * r is the default response from the base class; it is returned unchanged unless the request
     * is a blocked script, in which case it becomes the empty JS asset.
     */
    private WebResourceResponse shouldInterceptRequestCommon(WebView view, String urlNew, WebResourceResponse r) {
        // Detect castable video streams
        if (WebViewActivity.chromecastEnabled && WebViewActivity.somethingToCast && (urlNew.contains(".mp4?") || urlNew.endsWith(".mp4") || urlNew.contains(".m3u8?") || urlNew.endsWith(".m3u8"))) {
            Map<String, List<String>> header = TATTools.getHeader(urlNew);
            List<String> contentType = null;
            if (header != null) {
                // Header keys are matched case-insensitively, and if several match, the last one
                // wins; a null map leaves contentType null, so nothing is cast.
                for (Map.Entry<String, List<String>> field : header.entrySet()) {
                    if ("Content-Type".equalsIgnoreCase(field.getKey())) {
                        contentType = field.getValue();
                    }
                }
            }
            // Only the first value is compared, lowercased and exact, so "video/mp4; codecs=x"
            // does not match while "VIDEO/MP4" does.
            if (contentType != null && contentType.size() > 0 && (contentType.get(0).toLowerCase().equals("video/mp4") || contentType.get(0).toLowerCase().equals("application/vnd.apple.mpegurl"))) {
                // The static castURL keeps the most recently detected stream, then the cast button
                // and top bar are shown for this tab.
                WebViewActivity.castURL = urlNew;
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.CAST_SWITCH, "1", ((TATWebView) view).getTabId());
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.TOP_BAR_SWITCH, "1", ((TATWebView) view).getTabId());
            }
        }
        // Blocking applies only when the feature is on, the page is not fully whitelisted and the
        // host list has at least one entry.
        if (WebViewActivity.blockTrackingScript && !((TATWebView) view).isScript_all_whitelisted() && hpHostDomainsAsList != null && hpHostDomainsAsList.size() >= 1) {
            String url_domain = null;
            try {
                // A URL that cannot be parsed leaves url_domain null, and the request then passes
                // through untouched.
                url_domain = TATTools.getDomainName(urlNew);
            } catch (URISyntaxException e) {
            }
            // Only third-party requests are candidates: the domain must differ from the page
            // domain set in onPageStarted and must appear in the host list.
            if (url_domain != null && !url_domain.equals(((TATWebView) view).getCurrentDomain()) && hpHostDomainsAsList.contains(url_domain)) {
                // The URL is HTML-escaped before it is appended to the static console log buffer,
                // which onPageStarted clears.
                String consoleMsg = "<font color='#009688'>Blocked:</font><br/><font color='#F44336'>" + TextUtils.htmlEncode(urlNew) + "'</font><br/>";
                WebViewActivity.consoleLog += consoleMsg;
                TATWhiteListScriptDAO whiteListScriptDAO = new TATWhiteListScriptDAO(activity, db);
                TATWhiteListScript whiteListScript = whiteListScriptDAO.getWOTWhiteListByDomainName(url_domain);
                // Each listed domain is counted once per page, because onPageStarted resets the
                // view's domain list; later requests to the same domain skip the counter update.
                if (!((TATWebView) view).containDomainScriptList(url_domain)) {
                    ((TATWebView) view).addDomainScriptList(url_domain);
                    if (whiteListScript == null || ((TATWebView) view).isScript_all_whitelisted()) {
                        // The counter is the number of distinct listed domains seen on this page,
                        // and it is sent only while this view is the visible one.
                        int blocked_script = ((TATWebView) view).getDomainScriptListCount();
                        if (view.getVisibility() == View.VISIBLE) {
                            WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.UPDATE_COUNTER, String.valueOf(blocked_script), ((TATWebView) view).getTabId());
                        }
                    }
                }
                // With a whitelist row for the domain, the original response is kept; otherwise
                // empty.js replaces it, or null comes back if that asset cannot be opened, which
                // lets WebView load the script itself.
                if (whiteListScript == null && !((TATWebView) view).isScript_all_whitelisted()) {
                    r = getEmptyJSFile();
                }
            }
        }
        return r;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ((TATWebView) view).resetScroll();
        /* Night mode injection */
        if (WebViewActivity.userAppTheme.equals("DARK")) {
            // The night-mode stylesheet is injected here, at page start and at page finish, so the
            // dark theme is applied at each stage of a navigation.
            TATWebViewClient.injectCssFile(activity, view, "nightmode.css");
        }
        // Returning true consumes the navigation; for example, "mailto:x" goes to
        // TATManageAppsActivity under the "intent_url" extra, and the start page URL is exempt
        // even if its scheme is not http(s).
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.equals(WebViewActivity.url_start_page)) {
            // Non-web scheme: hand the URL over to an external app
            Intent myIntent = new Intent(activity, TATManageAppsActivity.class);
            myIntent.putExtra("intent_url", url);
            activity.startActivity(myIntent);
            view.stopLoading();
            return true;
        } else {
            // Any exception is swallowed here; if getDomainName throws, the tab's title is already
            // updated but its domain is not, and NOTIFY_HORIZONTAL is not sent.
            try {
                // Maps the WebView id to the tab id so that the matching Tabs entry in the static
                // tab list can be updated.
                int tabId = TATTools.getTabIdFromWebviewId(view.getId());
                for (Tabs item : WebViewActivity.tabses) {
                    if (item.getId() == tabId) {
                        item.setTitle(view.getTitle());
                        item.setDomain(TATTools.getDomainName(view.getUrl()));
                        WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.NOTIFY_HORIZONTAL);
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        // false lets the WebView load http(s) URLs and the start page itself.
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPageFinished(WebView view, String url) {
        ((TATWebView) view).setCurrentUrl(url);
        ((TATWebView) view).resetScroll();
        // Refreshes the forward-button state now that the history entry is final.
        checkGoForward(activity, view);
        // Resets the cache mode to the default once each page has finished loading.
        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        try {
            int tabId = TATTools.getTabIdFromWebviewId(view.getId());
            for (Tabs item : WebViewActivity.tabses) {
                if (item.getId() == tabId) {
                    item.setTitle(view.getTitle());
                    item.setDomain(TATTools.getDomainName(view.getUrl()));
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.NOTIFY_HORIZONTAL);
                    break;
                }
            }
        } catch (Exception e) {
        }
        super.onPageFinished(view, url);
        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        // Preferences come from "WOT_BROWSER_PREF"; both meta.js and the text-reflow script
        // default to enabled when the key is absent.
        boolean displayWOTIcons = sharedpreferences.getBoolean("sp_wot_icon_sets", true);

        if (WebViewActivity.userAppTheme.equals("DARK")) {
            TATWebViewClient.injectCssFile(activity, view, "nightmode.css");
        }

        if (displayWOTIcons) {
            TATWebViewClient.injectScriptFile(activity, view, "meta.js");
        }
        Boolean text_reflow = sharedpreferences.getBoolean("sp_text_reflow", true);
        if (text_reflow) {
            TATWebViewClient.injectScriptFile(activity, view, "textreflowjq.js");
        }
        // The progress indicator for this tab is hidden before the page-level calls below are
        // made.
        WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.HIDE_PROGRESS, null, ((TATWebView) view).getTabId());
        // getHTMLJS is not called in anonymous mode; evaluateJavascript is used on KitKat and
        // later, and a javascript: URL before that.
        if (!WebViewActivity.anonymous_mod) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript("getHTMLJS()", null);
            } else {
                view.loadUrl("javascript:getHTMLJS();");
            }
        }
        // redirectLinkis is invoked by name in the page when "sp_redirect_linkis" is on, which it
        // is by default.
        boolean redirect_linkis = sharedpreferences.getBoolean("sp_redirect_linkis", true);
        if (redirect_linkis) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript("redirectLinkis()", null);
            } else {
                view.loadUrl("javascript:redirectLinkis();");
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // If the failing URL carries a referrer parameter that is not a javascript: URL, that
        // referrer is loaded in place of the error screen; otherwise the error is stored on the
        // view and shown.
        final String refferURL = goBackIfRefferWithError(failingUrl);
        if (refferURL == null || isJavascriptUrl(refferURL)) {
            ((TATWebView) view).setWebviewError(true);
            ((TATWebView) view).setErrorMessage(description);
            displayWebviewError(activity, (TATWebView) view);
        } else {
            view.loadUrl(refferURL);
        }
    }

    public static void displayWebviewError(final android.app.Activity activity, final TATWebView tatWebView) {
        // Only the visible tab shows the error panel; a hidden tab keeps its error flag and
        // message for later display.
        if (tatWebView.getVisibility() == View.VISIBLE) {
            final RelativeLayout error_webview_container;
            final TextView error_message;
            final FancyButton button_reload_page_error;

            error_webview_container = activity.findViewById(R.id.error_webview_container);
            error_message = activity.findViewById(R.id.error_message);
            button_reload_page_error = activity.findViewById(R.id.button_reload_page_error);
            WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.TOP_BAR_SWITCH, "1", tatWebView.getTabId());
            // Re-enabled each time the panel is shown, since a click disables it to ignore
            // repeated taps.
            button_reload_page_error.setEnabled(true);
            // The text is the localized title, a blank line, then the stored description, e.g.
            // "<title>\n\nnet::ERR_NAME_NOT_RESOLVED".
            String errorMessage = activity.getString(R.string.refresh_page_error_title) + "\n\n" + tatWebView.getErrorMessage();
            error_message.setText(errorMessage);
            error_webview_container.setVisibility(View.VISIBLE);
            // The old listener is cleared first so that the button acts only on the tab that
            // showed the error most recently.
            button_reload_page_error.setOnClickListener(null);
            button_reload_page_error.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back when there is history, which leaves the failing page; otherwise it
                    // retries with a reload.
                    if (tatWebView.canGoBack()) {
                        tatWebView.goBack();
                    } else {
                        tatWebView.reload();
                    }
                    button_reload_page_error.setEnabled(false);
                }
            });
        }
    }

    /**
     * Hides the shared error panel whatever tab is current; onPageStarted calls this first for
     * each new load.
     */
    public static void hideWebviewError(android.app.Activity activity) {
        RelativeLayout error_webview_container;
        error_webview_container = activity.findViewById(R.id.error_webview_container);
        error_webview_container.setVisibility(View.GONE);
    }

    @Override
    public void onFormResubmission(WebView view, @NonNull final Message dontResend, @NonNull final Message resend) {
        AlertDialog.Builder builder;
        // Only "LIGHT" selects the light dialog style; any other theme value gets the dark one,
        // and the same rule applies to the SSL dialog.
        if (WebViewActivity.userAppTheme.equals("LIGHT")) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
        }
        // Yes sends resend and No sends dontResend; because the dialog is cancelable, dismissing
        // it sends neither message.
        builder.setMessage(activity.getString(R.string.message_resubmission)).setCancelable(true)
                .setPositiveButton(activity.getString(R.string.set_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        resend.sendToTarget();
                    }
                }).setNegativeButton(activity.getString(R.string.set_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dontResend.sendToTarget();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedSslError(WebView view, @NonNull final SslErrorHandler handler, @NonNull SslError error) {
        // Each flagged error becomes a bullet line; for example, an expired certificate with a
        // host mismatch gives "* SSL EXPIRED\n* SSL IDMISMATCH\n".
        List<String> errorCodeMessageCodes = getAllSslErrorMessageCodes(error);
        String message = "";
        for (String messageCode : errorCodeMessageCodes) {
            message += "* " + messageCode + "\n";
        }
        AlertDialog.Builder builder;
        if (WebViewActivity.userAppTheme.equals("LIGHT")) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
        }
        // The dialog is not cancelable, so the load stays paused until the user picks Go (proceed)
        // or Quit (cancel).
        builder.setMessage(message)
                .setTitle(activity.getString(R.string.refresh_page_error_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.btn_go), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(activity.getString(R.string.btn_quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @NonNull
    private static List<String> getAllSslErrorMessageCodes(@NonNull SslError error) {
        List<String> errorCodeMessageCodes = new ArrayList<>();
        if (error.hasError(SslError.SSL_DATE_INVALID)) {
            errorCodeMessageCodes.add("SSL DATE INVALID");
        }
        if (error.hasError(SslError.SSL_EXPIRED)) {
            errorCodeMessageCodes.add("SSL EXPIRED");
        }
        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            errorCodeMessageCodes.add("SSL IDMISMATCH");
        }
        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            errorCodeMessageCodes.add("SSL NOT YET VALID");
        }
        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            errorCodeMessageCodes.add("SSL UNTRUSTED");
        }
        if (error.hasError(SslError.SSL_INVALID)) {
            errorCodeMessageCodes.add("SSL INVALID");
        }
        return errorCodeMessageCodes;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The error panel from a previous failure is cleared before anything else runs.
        hideWebviewError(activity);
        ((TATWebView) view).resetScroll();
        // The current domain feeds the third-party test in shouldInterceptRequestCommon; it is
        // null when the URL cannot be parsed.
        try {
            ((TATWebView) view).setCurrentDomain(TATTools.getDomainName(url));
        } catch (URISyntaxException e) {
            ((TATWebView) view).setCurrentDomain(null);
        }
        // Updates the forward-button state at the start of the load as well as at its end.
        checkGoForward(activity, view);
        if (WebViewActivity.anonymous_mod) {
            if (!url.equals(WebViewActivity.url_start_page) && !url.contains("tt_xwt=__y")) {
                view.stopLoading();
                if (url.contains("?")) {
                    view.loadUrl(url + "&tt_xwt=__y");
                } else {
                    view.loadUrl(url + "?&tt_xwt=__y");
                }
            }
        }
        WebViewActivity.hideKeyboardForFocusedView(activity, view);
        // Test if is redirect popup
        if (((TATWebView) view).isRedirect() && ((TATWebView) view).isExternalWebviewNotApproved()) {
            // A redirect view that has not been approved never displays its page; its URL is
            // captured here instead.
            view.stopLoading();
            if (!url.equals("about:blank")) {
                ((TATWebView) view).setUrlOfThePopup(url);
                // A placeholder holding a tab id was allowed without asking: its page opens there.
                if (((TATWebView) view).getTabId() != -1) {
                    // The URL is reopened through createWebView under the same tab id, and this
                    // view is destroyed.
                    WebViewActivity.createWebView(activity, WebViewActivity.anonymous_mod, false, ((TATWebView) view).getTabId(), url);
                    view.destroy();
                }
                // Check if dialog not null and if it's already opened
                if (TATWebChromeClient.alert_redirect != null && TATWebChromeClient.alert_redirect.isShowing()) {
                    ProgressBar pbar = TATWebChromeClient.alert_redirect.findViewById(R.id.data_redirect_loader);
                    TextView url_redirect = TATWebChromeClient.alert_redirect.findViewById(R.id.data_redirect_url);
                    if (url_redirect != null && pbar != null) {
                        pbar.setVisibility(View.GONE);
                        url_redirect.setText(url);
                        url_redirect.setVisibility(View.VISIBLE);
                    }
                }
            }
            WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.HIDE_PROGRESS, null, ((TATWebView) view).getTabId());
        } else {
            // A disabled WOT or the start page counts as safe without any lookup.
            boolean wot_disable = TATTools.WOTDisabled(activity);
            if (wot_disable || url.equals(WebViewActivity.url_start_page)) {
                ((TATWebView) view).setUrlIsSafe(1);
            } else {
                // Shows the WOT loader while the reputation call is made, then hides it below.
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.WOT_LOADER, "1", ((TATWebView) view).getTabId());
                try {
                    //Check if is connected to the Internet
                    if (TATTools.isOnline(activity)) {
                        MyWOTActions myWOT = new MyWOTActions(activity, (TATWebView) view, url);
                        myWOT.MyWOTCallService();
                    }
                } catch (URISyntaxException e) {
                }
            }
            WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.WOT_LOADER, "0", ((TATWebView) view).getTabId());
            // The load continues only when urlIsSafe is 1 at this point; any other value stops it.
            if (((TATWebView) view).getUrlIsSafe() != 1) {
                view.stopLoading();
            } else {
                super.onPageStarted(view, url, favicon);
                ((TATWebView) view).setScript_all_whitelisted(false);
                ((TATWebView) view).resetDomainScriptList();
                // All toolbar and search-bar updates target only the visible tab.
                if (view.getVisibility() == View.VISIBLE) {
                    WebViewActivity.changeWOTIcon(activity, url);
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.RSS_ICON, "0", ((TATWebView) view).getTabId());
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.TOP_BAR_SWITCH, "1", ((TATWebView) view).getTabId());
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.UPDATE_SEARCHBAR, url, ((TATWebView) view).getTabId());
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.UPDATE_COUNTER, "0", ((TATWebView) view).getTabId());
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.SET_FOCUS, null, ((TATWebView) view).getTabId());
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.START_PAGE, url.equals(WebViewActivity.url_start_page) ? "1" : "0", ((TATWebView) view).getTabId());
                    // homeMode is one-shot: the first visible safe page start clears it and sends
                    // SWITCH_HOME.
                    if (WebViewActivity.homeMode) {
                        WebViewActivity.homeMode = false;
                        WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.SWITCH_HOME, null, ((TATWebView) view).getTabId());
                    }
                }
                ((TATWebView) view).setInjected(false);
                if (((TATWebView) view).isWebviewError()) {
                    ((TATWebView) view).setWebviewError(false);
                }
                String currentDomain = null;
                try {
                    // The whitelist lookup uses view.getUrl(); a row with allSubDomains == 1 turns
                    // off script blocking for the whole page.
                    currentDomain = TATTools.getDomainName(view.getUrl());
                    TATWhiteListScriptDAO whiteListScriptDAO = new TATWhiteListScriptDAO(activity, db);
                    TATWhiteListScript whiteListScript = whiteListScriptDAO.getWOTWhiteListByDomainName(currentDomain);
                    if (whiteListScript != null && whiteListScript.getAllSubDomains() == 1) {
                        ((TATWebView) view).setScript_all_whitelisted(true);
                    }
                } catch (URISyntaxException e) {
                }

                /* Night mode injection */
                if (WebViewActivity.userAppTheme.equals("DARK")) {
                    TATWebViewClient.injectCssFile(activity, view, "nightmode.css");
                }

                // Console buffers are shared statics, so each safe page start clears them for
                // every tab.
                WebViewActivity.consoleError = "";
                WebViewActivity.consoleWarn = "";
                WebViewActivity.consoleInfo = "";
                WebViewActivity.consoleLog = "";

                // Records the domain that opened a popup modal only once, on its first safe page
                // start.
                if (((TATWebView) view).isPopupModal() && ((TATWebView) view).getDomainCallingThePopup() == null) {
                    ((TATWebView) view).setDomainCallingThePopup(currentDomain);
                }
                // Hides the cast button until a new stream is detected for this page.
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.CAST_SWITCH, "0", ((TATWebView) view).getTabId());
            }
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // History is skipped for popup modals, reloads, the start page and anonymous mode.
        if (!((TATWebView) view).isPopupModal() && !isReload && !url.equals(WebViewActivity.url_start_page) && !WebViewActivity.anonymous_mod) {
            try {
                History history = new History();
                history.setTitle(view.getTitle());
                history.setUrl(url);
                String domain = TATTools.getDomainName(url);
                history.setDomain(domain);
                // The insert runs on the thread pool executor using the application context, so
                // the UI thread is not blocked; the title is read when the entry is recorded.
                ManageHistoryAsyncTask asyncHistory = new ManageHistoryAsyncTask(activity.getApplicationContext(), ManageHistoryAsyncTask.ACTION_INSERT_URL,
                        history, 0, this);
                asyncHistory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and injects it as a script element
     * in the page head; any IOException means nothing is injected.
     */
    public static void injectScriptFile(android.app.Activity activity, WebView view, String scriptFile) {
        InputStream input;
        try {
            input = activity.getAssets().open(scriptFile);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            // String-ify the script byte-array using BASE64 encoding
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);" + "var script = document.createElement('script');" + "script.type = 'text/javascript';" + "script.innerHTML = window.atob('" + encoded + "');" + "parent.appendChild(script)" + "})()");
        } catch (IOException e) {
        }
    }

    /**
     * Works the same way as injectScriptFile, but the decoded text goes into a style element.
     */
    public static void injectCssFile(android.app.Activity activity, WebView view, String scriptFile) {
        InputStream input;
        try {
            input = activity.getAssets().open(scriptFile);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            // String-ify the stylesheet byte-array using BASE64 encoding
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);" + "var style = document.createElement('style');" + "style.type = 'text/css';" + "style.innerHTML = window.atob('" + encoded + "');" + "parent.appendChild(style)" + "})()");
        } catch (IOException e) {
        }
    }

    /**
     * Insert results from the history task need no handling here.
     */
    @Override
    public void onHistoryInterface(int position, int action) {
    }

    /**
     * Builds a text/javascript response from the empty.js asset; it returns null when the asset
     * cannot be opened.
     */
    private WebResourceResponse getEmptyJSFile() {
        WebResourceResponse res = null;
        try {
            res = new WebResourceResponse("text/javascript", "UTF-8", activity.getAssets().open("empty.js"));
        } catch (IOException e) {
        }
        return res;
    }

    public static void checkGoForward(Activity activity, WebView view) {
        // Sends HISTORY_NEXT with "1" when forward navigation is possible and "0" otherwise, for
        // the view's tab.
        if (view.canGoForward()) {
            WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.HISTORY_NEXT, "1", ((TATWebView) view).getTabId());
        } else {
            WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.HISTORY_NEXT, "0", ((TATWebView) view).getTabId());
        }
    }

    private static boolean isJavascriptUrl(String url) {
        // Surrounding spaces and case are ignored, so " JavaScript:alert(1)" is true, while a URL
        // with no scheme gives false.
        String scheme = Uri.parse(url.trim()).getScheme();
        return scheme != null && scheme.trim().equalsIgnoreCase("javascript");
    }

    private String goBackIfRefferWithError(String url) {
        Uri myUri = Uri.parse(url);
        if (myUri != null && myUri.getEncodedQuery() != null) {
            String[] splited = myUri.getEncodedQuery().split("&");
            for (String element : splited) {
                if (element.startsWith("referrer")) {
                    // Only the text between the first and second '=' is kept, so "referrer=a=b"
                    // yields "a", and an element with no value is skipped.
                    String[] splitedURL = element.split("=");
                    if (splitedURL.length > 1 && splitedURL[1] != null) {
                        return Uri.decode(splitedURL[1]);
                    }
                }
            }
        }
        // null means no usable referrer was found, and the caller then shows the error panel.
        return null;
    }
}
