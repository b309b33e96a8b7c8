package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.actions.TATWebView;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.sqlite.TATHistory;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabs;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.tabs.HorizontalTabsAdapter;
import net.bralelor.mywotbrowser.tabs.Tabs;
import net.bralelor.mywotbrowser.tabs.TabsAdapter;
import net.bralelor.mywotbrowser.utils.TATTools;

/**
 * Tab ids are long, so listOfTabs is a HashMap with Long keys rather than a SparseArray, which
 * takes int keys.
 */
@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity implements
        OnFavoriteInterface,OnHistoryQuerySearchInterface {

    public static String google_query;
    private Activity activity;
    public static ValueCallback<Uri> mUploadMessage;
    public static ValueCallback<Uri[]> uploadMessage;

    private HorizontalTabsAdapter horizontalTabsAdapter;

    public static ArrayList<Tabs> tabses;
    private TabsAdapter tabsAdapter;
    private ObservableWebView targetedwebview;
    private ImageView rss_feeds;
    private ImageButton ic_option;
    private ImageButton new_horizontal_tab;
    private LinearLayout tabs_classic_container_linear;

    private TextView tab_counter;
    private ImageView ic_tabs;

    private LinearLayout bar_container;


    private ImageView find_prev;
    private ImageView find_next;
    private ImageView find_exit;
    private EditText find_text;


    public static String userAppTheme;
    public static long currentTabsId = -1;
    public static boolean anonymous_mod = false;
    public static boolean homeMode = false;

    /**
     * Maps a tab id to the view id of that tab's WebView, which is then found with findViewById.
     * Look it up with a Long key, since a boxed Integer never matches.
     */
    public static HashMap<Long, Integer> listOfTabs = new HashMap<>();

    public static boolean addonIsDisplayed = false;

    private ViewPager viewPager;
    private ImageView exit_spy;

    private int RSSid;

    private String RSStag;

    public static boolean bottomBarVisible = false;
    public static PopupWindow popupWindow;


    /**
     * Holds the tab that was current before switching to incognito, so switchToNormal can return
     * to it.
     */
    public long storedTabId;

    private AutoCompleteTextView search;

    interface SearchRequestedCallback {
        void onSearchRequested();
    }

    public void setSearchRequestedCallback(SearchRequestedCallback searchRequestedCallback) {
        // Does nothing: the callback is not stored
    }

    /**
     * Enters private mode with one fresh tab that loads the given url.
     */
    private void switchToIncognito(String url) {
        SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();


        // Must run before insertTabs below overwrites currentTabsId, or the normal tab to return
        // to is lost.
        storedTabId = currentTabsId;

        anonymous_mod = true;

        TATTabsDAO mibTabsDao = new TATTabsDAO(getApplicationContext(), db);
        // Drops private rows left from an earlier session, so the counter below counts only the
        // new private tab plus stored normal tabs.
        mibTabsDao.removeAllAnonymousTab();

        tabses.clear();

        mibTabsDao = new TATTabsDAO(getApplicationContext(), db);
        currentTabsId = mibTabsDao.insertTabs();

        TATTabsDAO tmp = new TATTabsDAO(activity, db);
        int count = tmp.countTabs();

        tab_counter.setText(String.valueOf(count));

        changeLayout(true);

        createWebView(activity, true, false, currentTabsId, url);
    }

    /**
     * Leaves private mode. Normal tabs are rebuilt from the database, and private tabs lose their
     * WebViews.
     */
    private void switchToNormal() {
        anonymous_mod = false;

        SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, 7).open();

        TATTabsDAO tmpDao = new TATTabsDAO(activity, db);
        ArrayList<TATTabs> lol = tmpDao.getAllTabs();

        // Rows with no WebView in listOfTabs are not put back in the list. Rows whose private flag
        // is neither 0 nor 1 are skipped.
        tabses.clear();

        for (TATTabs tab_tmp : lol) {
            if (tab_tmp.getIsPrivate() == 1) {
                // The long cast makes the key box to Long. An int would box to Integer, and the
                // lookup would return null.
                if (listOfTabs.get((long) tab_tmp.getId()) != null) {
                    WebView tmp_web = (WebView) findViewById(listOfTabs.get((long) tab_tmp.getId()));
                    if (tmp_web != null)
                        tmp_web.destroy();
                }
            } else if (tab_tmp.getIsPrivate() == 0) {
                if (listOfTabs.get((long) tab_tmp.getId()) != null) {
                    Tabs tab = new Tabs();
                    tab.setTitle(tab_tmp.getTitle());
                    tab.setBundleWebview(tab_tmp.getWebBackForwardList());
                    tab.setDate(tab_tmp.getDate());

                    WebView tmp_web = (WebView) findViewById(listOfTabs.get((long) tab_tmp.getId()));
                    // A tab whose WebView is gone or has no url yet is shown as about:blank with
                    // an empty domain.
                    if (tmp_web != null && tmp_web.getUrl() != null) {
                        tab.setUrl(tmp_web.getUrl());
                        try {
                            tab.setDomain(TATTools.getDomainName(tmp_web.getUrl()));
                        } catch (URISyntaxException e) {
                            tab.setDomain("");
                        }
                    } else {
                        tab.setUrl("about:blank");
                        tab.setDomain("");
                    }

                    tab.setId(tab_tmp.getId());
                    tab.setIsPrivate(0);
                    tabses.add(tab);
                }
            }
        }

        tmpDao = new TATTabsDAO(activity, db);
        // Private rows are deleted only after the loop, because the loop needs them to find and
        // destroy their WebViews.
        tmpDao.removeAllAnonymousTab();

        if (isTablet(activity))
            horizontalTabsAdapter.notifyDataSetChanged();
        else
            tabsAdapter.notifyDataSetChanged();

        // Moves from the current private tab back to storedTabId.
        changeWebView(activity, currentTabsId, storedTabId, false);
        changeLayout(false);
    }
    /**
     * Deletes the cache directory itself, not just its contents. Any exception is swallowed, so a
     * partial delete goes unnoticed.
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
     * Deletes depth first and stops at the first entry that fails, leaving the rest in place.
     * Returns false for null. A plain file is simply deleted.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open popup is closed on a configuration change the activity handles itself, rather
        // than staying up over the changed layout.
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
                // A blank result means there is nothing to load, so the current page stays as it
                // is.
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
        popupWindow.dismiss();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the file chooser from Lollipop on and takes a Uri array. Request 1 is the
        // older chooser that takes a single Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == 101) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Each callback is answered once and then cleared, so a later result cannot reach a
            // finished chooser.
            uploadMessage = null;
            return;
        } else if (requestCode == 1) {
            if (mUploadMessage == null)
                return;
            // A cancelled pick still answers the page, with null.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            return;
        }

        // Any other result that carries a data string opens the favorite import screen. This
        // happens before the request code switch below.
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
            case 100: {
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first entry is the recognizer's best match. It is placed in the search
                    // field and loaded like a typed query.
                    search.setText(result.get(0));
                    search.setSelection(search.getText().length());
                    // Moving focus to the page takes it away from the search field.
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


    boolean doubleBackToExitPressedOnce = false;

    /**
     * The first press shows a toast and arms exit for 5000 ms (5 s). A second press within that
     * time runs the default back action. Returns true only when the press merely armed exit.
     */
    private Boolean doubleTapToExit() {
        Boolean response;
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            response = false;
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.toast_click_back), Toast.LENGTH_SHORT).show();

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

    @Override
    public void onBackPressed() {
        // Back closes the first of these that is open: the tab list on phones, then the addon
        // panel, then page history or exit.
        if (!isTablet(activity) && tabs_classic_container_linear.getVisibility() == View.VISIBLE) {
            tabs_classic_container_linear.setVisibility(View.GONE);
        } else if (addonIsDisplayed) {
            FrameLayout addonContainer = (FrameLayout) findViewById(R.id.webiew_addon_container);

            // Every child of the addon container is cast to WebView and destroyed.
            for (int i = 0; i < addonContainer.getChildCount(); i++) {
                WebView mWebView = (WebView) addonContainer.getChildAt(i);
                mWebView.destroy();
            }


            LinearLayout addon_container = (LinearLayout) findViewById(R.id.addon_container);
            addon_container.setVisibility(View.GONE);
            addonIsDisplayed = false;

            sendResult(activity, "DO_ACTION", 25, "1", -1);
        } else {
            // While the bottom bar, home mode or fullscreen is active, back neither walks page
            // history nor exits.
            if (!(bottomBarVisible || homeMode || TATWebView.fullscreenMode)) {
                if (targetedwebview.canGoBack()) {
                    targetedwebview.goBack();
                } else {
                    doubleTapToExit();
                }
            }

            // Home pages 0 to 2 leave home mode. Page 4 steps back to 3, and page 3 steps back to
            // 2.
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
     * Uses request code 100, which onActivityResult handles as a speech result.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void hideKeyboardForFocusedView(Activity activity, View view) {
        InputMethodManager _inputMethodManager;
        _inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a view there is no window token, so the keyboard is left as it is.
        if (view != null) {
            _inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public static void showKeyboardForFocusedView(Activity activity, View view) {
        InputMethodManager _inputMethodManager;
        _inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not user initiated, so the input method may decline
        // to show.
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

        if (wotHistories != null) {

            List<String> autocompleteData = new ArrayList<String>();
            ArrayAdapter<String> autoCompleteAdapter;

            for (TATHistory mibH : wotHistories)
                autocompleteData.add(mibH.getUrl());

            // Any theme other than LIGHT gets the dark drop-down layout.
            if (userAppTheme.equals("LIGHT"))
                autoCompleteAdapter = new ArrayAdapter<>(this, R.layout.drop_down_white, autocompleteData);
            else
                autoCompleteAdapter = new ArrayAdapter<>(this, R.layout.drop_down_dark, autocompleteData);
            search.setAdapter(autoCompleteAdapter);
            autoCompleteAdapter.notifyDataSetChanged();
        }
    }

    private void redrawTopIcon() {
        Drawable drawableOption;

        // Normal mode colors by theme. Private mode uses white in every theme and also colors the
        // exit_spy icon, leaving rss_feeds and ic_option unchanged.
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
     * Only LIGHT and DARK are handled, so any other theme value leaves these views as they are.
     * Each background must be a GradientDrawable for the casts to hold.
     */
    private void redrawMenuSearch() {
        Drawable drawableOption;
        GradientDrawable gradientDrawable;

        if (userAppTheme.equals("LIGHT")) {

            gradientDrawable = (GradientDrawable) search.getBackground();
            // The stroke width of 3 is in pixels, so it looks thinner on denser screens.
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
}
