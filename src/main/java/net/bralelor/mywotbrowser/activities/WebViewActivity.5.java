package net.bralelor.mywotbrowser.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import java.net.URISyntaxException;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.interfaces.OnFavoriteInterface;
import net.bralelor.mywotbrowser.interfaces.OnHistoryQuerySearchInterface;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;
import net.bralelor.mywotbrowser.utils.TATTools;

@SuppressLint("UseSparseArrays")
public class WebViewActivity extends AppCompatActivity implements OnFavoriteInterface, OnHistoryQuerySearchInterface {

    // Menu contextuel
    private static String contexttualLinkURL = null;

    /**
     * Static, so all instances of this activity share the current tab id and the anonymous flag.
     */
    public static long currentTabsId = -1;
    public static boolean anonymous_mod = false;
    private Activity activity;

    private LinearLayout icons_container;

    private TextView tab_counter;
    private ObservableWebView targetedwebview;

    private RelativeLayout tabs_menu;
    private RelativeLayout tabs_horizontal_add_container;
    private RelativeLayout tabs_classic_container;
    private RelativeLayout option;

    //Vue spéciale mode espion
    private ImageView exit_spy;

    // Reçoit l'URL du lien ciblé, demandée par requestFocusNodeHref
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs asynchronously after requestFocusNodeHref. Until it runs, contexttualLinkURL
            // may still be null, and the item handlers then fall back to getExtra().
            WebViewActivity.contexttualLinkURL = (String) msg.getData().get("url");
        }
    };

    public void showTabIcon() {
        icons_container.setVisibility(View.VISIBLE);
        // The tabs menu button appears only on screens below the large size class.
        if (isTablet(activity)) {
            tabs_menu.setVisibility(View.GONE);
        } else {
            tabs_menu.setVisibility(View.VISIBLE);
        }

        tabs_horizontal_add_container.setVisibility(View.VISIBLE);
        tabs_classic_container.setVisibility(View.VISIBLE);

        // Anonymous mode swaps the options button for the exit button; the same switch is applied
        // in hideTabIcon.
        if (!anonymous_mod) {
            option.setVisibility(View.VISIBLE);
        } else {
            exit_spy.setVisibility(View.VISIBLE);
        }
    }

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

    public static boolean isTablet(Activity activity) {
        // The masked size is compared by value, so both LARGE and XLARGE screens count as tablets.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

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
            // Unknown and editable-text targets get no custom menu and keep whatever the menu
            // already held.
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
                        // These item ids (2 new tab, 3 private tab, 4 copy, 5 scorecard, 6
                        // download) must match the cases in onContextItemSelected.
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
                        Message msg = mHandler.obtainMessage();
                        // For image links getExtra() holds the image source, not the link target,
                        // so the href is requested here and arrives later through mHandler.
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
                        // In anonymous mode the private-tab item (3) is not offered for either
                        // link type.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String urlToOpen;
        WebView.HitTestResult result = targetedwebview.getHitTestResult();
        // For copy (4) and download (6) this extra is used directly. For an image link it is the
        // image address.
        String extra = result.getExtra();
        ClipboardManager clipboard;
        ClipData clip;
        // The database is opened on every item selection, under name "tap_and_trust" and version
        // 7.
        SQLiteDatabase db = TATSqlite.getInstance(getApplicationContext(), "tap_and_trust", null, 7).open();

        switch (item.getItemId()) {
            /* Nouvel onglet */
            case 2:
                result = targetedwebview.getHitTestResult();
                // The href from the handler is used only for image links. Otherwise the extra is
                // used and the stored href is cleared, so it cannot carry over to a later menu.
                if (WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE == result.getType() && contexttualLinkURL != null) {
                    urlToOpen = contexttualLinkURL;
                } else {
                    urlToOpen = result.getExtra();
                    contexttualLinkURL = null;
                }
                // The current tab is saved under the old currentTabsId before a new row id
                // replaces it at insertTabs. Reversing these steps would write the old page's
                // state into the new tab.
                Bundle savedInstanceState = new Bundle(ClassLoader.getSystemClassLoader());
                targetedwebview.saveState(savedInstanceState);
                new TATTabsDAO(getApplicationContext(), db).updateTabs(currentTabsId, savedInstanceState, targetedwebview.getTitle(), targetedwebview.getUrl());
                targetedwebview.stopLoading();
                currentTabsId = new TATTabsDAO(activity, db).insertTabs();
                createWebView(activity, anonymous_mod, false, currentTabsId, urlToOpen);
                // The counter text must parse as an integer, or parseInt throws. For example, "3"
                // becomes "4".
                CharSequence counter = tab_counter.getText();
                if (counter != null) {
                    String newValue = String.valueOf(Integer.parseInt(counter.toString()) + 1);
                    tab_counter.setText(newValue);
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
                switchToIncognito(urlToOpen);
                return true;
            /* Copier l'URL */
            case 4:
                clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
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
                    String domaineName = TATTools.getDomainName(urlToOpen);
                    // Only the domain returned by TATTools.getDomainName is appended to the
                    // scorecard address, so any path or query is dropped.
                    String myWotUrl = "https://www.mywot.com/scorecard/" + domaineName;
                    targetedwebview.loadUrl(myWotUrl);
                } catch (URISyntaxException e) {
                    // When the URL cannot be parsed, nothing is loaded, but the item still counts
                    // as handled.
                    e.printStackTrace();
                }
                return true;
            /* Téléchargement du Liens*/
            case 6:
                downloadFile(activity, extra, null);
                return true;
            default:
                // Returning false lets other handlers process ids this switch does not know.
                return false;
        }
    }
}
