/*
 * Shows one of several screens chosen by the "fragment_tag" extra. TOR, HISTORY, FAVORITE,
 * FAVORITE_IMPORT and unknown tags each get a single fragment placed in frame_container. SETTINGS,
 * WHITELIST and JAVASCRIPT instead get a tab strip linked both ways to a ViewPager fed by a pager
 * adapter. onCreate applies the theme from WebViewActivity.userAppTheme and inflates the layout
 * before calling displayView, which looks up views in that layout. The static isRunning flag is
 * true between onStart and onStop. Up always finishes the activity, and Back does too except on
 * the favourites screen while FavoritetFragment.index is not 0.
 */
package net.bralelor.mywotbrowser.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.fragment.FavoritetFragment;
import net.bralelor.mywotbrowser.fragment.FavoritetImportFragment;
import net.bralelor.mywotbrowser.fragment.HistorytFragment;
import net.bralelor.mywotbrowser.fragment.TorFragment;
import net.bralelor.mywotbrowser.mywot.PagerAdapter;
import net.bralelor.mywotbrowser.mywot.PagerAdapterJavascript;
import net.bralelor.mywotbrowser.mywot.PagerAdapterWhitelist;

public class TATFragmentActivity extends AppCompatActivity {

    /**
     * Kept as a field so the FAVORITE_IMPORT case can hand the whole intent bundle, including
     * "file_content", to its fragment.
     */
    private Bundle extras;
    /**
     * Stays null when the intent has no extras; onKeyDown compares it with the constant first, so
     * a null value does not throw.
     */
    private String fragmentTag;
    /**
     * Public and static, so it can be read without a reference to the activity; set in onStart and
     * cleared in onStop.
     */
    public static boolean isRunning = false;
    /**
     * A field rather than a local so the anonymous tab listeners in every tabbed case can move the
     * same pager.
     */
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up; any value other than LIGHT or DARK keeps the theme the activity already has.
        if (WebViewActivity.userAppTheme.equals("LIGHT")) {
            super.setTheme(R.style.AppTheme);
        } else if (WebViewActivity.userAppTheme.equals("DARK")) {
            super.setTheme(R.style.AppThemeDark);
        }

        // get Fragment tag + title
        extras = getIntent().getExtras();
        // Without extras, no layout is set and fragmentTag stays null; back then just finishes.
        if (extras != null) {
            fragmentTag = extras.getString("fragment_tag");
            String fragmentTitle = extras.getString("fragment_title");
            // The tabbed screens request FEATURE_NO_TITLE, which must happen before
            // setContentView, and use layout_tabs because displayView looks up tab_layout and
            // pager there.
            if (fragmentTag != null && (fragmentTag.equals("SETTINGS") || fragmentTag.equals("WHITELIST") || fragmentTag.equals("JAVASCRIPT"))) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.layout_tabs);
            } else {
                // activity_fragment supplies frame_container, the target of the fragment
                // transaction at the end of displayView.
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_fragment);
            }
            // Must run after setContentView, since every case calls findViewById or replaces into
            // a container from the inflated layout.
            displayView(fragmentTag, fragmentTitle);
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    /*
     * Display the view.
     */
    private void displayView(String fragmentTag, String fragmentTitle) {

        Fragment fragment;
        // Callers must pass a non-null tag, because a switch on a null String throws
        // NullPointerException. Single-fragment cases assign a fragment, while tabbed cases set it
        // to null so that the transaction below is skipped.
        switch (fragmentTag) {
            case "TOR":
                // In each case LIGHT picks a screen-specific action bar drawable and DARK the
                // shared dark one; any other theme value leaves the bar unchanged.
                if (getSupportActionBar() != null) {
                    if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_tor));
                    } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_dark));
                    }
                }
                fragment = new TorFragment();
                break;
            case "HISTORY":
                if (getSupportActionBar() != null) {
                    if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_history));
                    } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_dark));
                    }
                }

                fragment = new HistorytFragment();
                break;
            case "FAVORITE":
                if (getSupportActionBar() != null) {
                    if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_favorites));
                    } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_dark));
                    }
                }
                // The favourites screen starts with an "index" argument of 0; onKeyDown lets Back
                // finish this activity only while FavoritetFragment.index is 0.
                Bundle args = new Bundle();
                args.putInt("index", 0);
                fragment = new FavoritetFragment();
                fragment.setArguments(args);
                break;
            case "FAVORITE_IMPORT":
                if (getSupportActionBar() != null) {
                    if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_favorites));
                    } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_dark));
                    }
                }
                fragment = new FavoritetImportFragment();
                // The fragment receives the same bundle this activity was started with, so it sees
                // "file_content" as put there by onActivityResult.
                fragment.setArguments(extras);
                break;
            case "SETTINGS":

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(fragmentTitle);
                    // Showing the home-as-up arrow makes onOptionsItemSelected receive
                    // android.R.id.home, which finishes the activity.
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                    if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_settings));
                    } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_dark));
                    }
                }

                TabLayout tabLayout = findViewById(R.id.tab_layout);
                // Tab order defines the page positions. For example, selecting "MyWOT" gives
                // position 1, and the listener below calls setCurrentItem(1).
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.browser)));
                tabLayout.addTab(tabLayout.newTab().setText("MyWOT"));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_about)));
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

                if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                    tabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.purple));
                    tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_n), ContextCompat.getColor(getApplicationContext(), R.color.purple));
                } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                    tabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_main_over));
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
                    tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_c), ContextCompat.getColor(getApplicationContext(), R.color.teal));
                }

                viewPager = findViewById(R.id.pager);
                // The tab count is read after the three addTab calls, so the adapter is built with
                // 3. These pages go through the support fragment manager, while single-fragment
                // screens use the framework manager.
                final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
                viewPager.setAdapter(adapter);
                // This listener makes a swipe on the pager select the matching tab. The tab
                // listener below does the reverse, so both stay in step.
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

                // With no fragment, the replace transaction after the switch is skipped; the pager
                // already holds the content.
                fragment = null;
                break;
            case "WHITELIST":

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(fragmentTitle);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                    if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_whitelist));
                    } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_dark));
                    }
                }

                // Unlike SETTINGS, colours are applied before the tabs are added; the two tabs
                // give the whitelist adapter a count of 2.
                TabLayout tabLayout_w = findViewById(R.id.tab_layout);
                if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                    tabLayout_w.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    tabLayout_w.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
                    tabLayout_w.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_n), ContextCompat.getColor(getApplicationContext(), R.color.teal));
                } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                    tabLayout_w.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_main_over));
                    tabLayout_w.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
                    tabLayout_w.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_c), ContextCompat.getColor(getApplicationContext(), R.color.teal));
                }
                tabLayout_w.addTab(tabLayout_w.newTab().setText("WOT"));
                tabLayout_w.addTab(tabLayout_w.newTab().setText("Scripts"));
                tabLayout_w.setTabGravity(TabLayout.GRAVITY_FILL);

                viewPager = findViewById(R.id.pager);
                final PagerAdapterWhitelist adapter_w = new PagerAdapterWhitelist(getSupportFragmentManager(), tabLayout_w.getTabCount());
                viewPager.setAdapter(adapter_w);
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout_w));

                tabLayout_w.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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
                fragment = null;
                break;
            case "JAVASCRIPT":

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(fragmentTitle);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                    if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_javascript));
                    } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_action_bar_dark));
                    }
                }

                // Four tabs give the JavaScript adapter a count of 4. The light theme uses brown
                // as the accent, while the dark theme uses teal as the other tabbed screens do.
                TabLayout tabLayout_j = findViewById(R.id.tab_layout);
                if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                    tabLayout_j.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                    tabLayout_j.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.brown));
                    tabLayout_j.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_n), ContextCompat.getColor(getApplicationContext(), R.color.brown));
                } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                    tabLayout_j.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_main_over));
                    tabLayout_j.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.teal));
                    tabLayout_j.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.gray_c), ContextCompat.getColor(getApplicationContext(), R.color.teal));
                }
                tabLayout_j.addTab(tabLayout_j.newTab().setText("Log"));
                tabLayout_j.addTab(tabLayout_j.newTab().setText("Info"));
                tabLayout_j.addTab(tabLayout_j.newTab().setText("Warn"));
                tabLayout_j.addTab(tabLayout_j.newTab().setText("Error"));
                tabLayout_j.setTabGravity(TabLayout.GRAVITY_FILL);

                viewPager = findViewById(R.id.pager);
                final PagerAdapterJavascript adapter_j = new PagerAdapterJavascript(getSupportFragmentManager(), tabLayout_j.getTabCount());
                viewPager.setAdapter(adapter_j);
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout_j));

                tabLayout_j.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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
                fragment = null;
                break;
            default:
                // Any other tag shows favourites without the "index" argument and without changing
                // the action bar background.
                fragment = new FavoritetFragment();
                break;
        }

        // Only single-fragment screens reach here; they share the title and Up setup that the
        // tabbed cases do inside the switch.
        if (fragment != null) {
            // Tag of the fragment being shown
            String FRAGMENT_TAG = fragmentTag;
            // Set title as action bar title
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(fragmentTitle);
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            }

            // The framework FragmentManager is used because these fragments extend
            // android.app.Fragment. Each replace is added to the back stack under the name
            // "fav_nav_0".
            FragmentManager fragmentManager = getFragmentManager();
            // replacing the fragment
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment, FRAGMENT_TAG)
                    .addToBackStack("fav_nav_0")
                    .commit();
        }

    }

    /**
     * Handle action bar item clicks here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // Up finishes this activity instead of navigating to a parent; every other item is left to
        // the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * The bookmarks file chosen from the favourites screen (request 1223) opens the import screen,
     * as a file opened from another app does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1223 && data != null && data.getDataString() != null) {
            // A fresh instance of this activity is started on top with the FAVORITE_IMPORT tag,
            // and the picked item's data string travels as "file_content".
            Intent intent = new Intent(getApplicationContext(), TATFragmentActivity.class);
            Bundle b = new Bundle();
            b.putString("fragment_tag", "FAVORITE_IMPORT");
            b.putString("file_content", data.getDataString());
            b.putString("fragment_title", getString(R.string.favorite_import));
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A null tag or any tag other than FAVORITE finishes on Back. FAVORITE finishes only when
        // FavoritetFragment.index is 0; otherwise only the superclass handles the key. In every
        // case the superclass result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && !"FAVORITE".equals(fragmentTag)) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && "FAVORITE".equals(fragmentTag) && FavoritetFragment.index == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The activity is about to become visible.
        isRunning = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The activity is no longer visible (it is now "stopped")
        isRunning = false;
    }

}
