/*
 * Shows a dialog-styled list of apps that can open the URL given in the "intent_url" extra.
 * Without an "rss_feed_app" list, TATLaunchApp supplies the candidates: none closes the screen,
 * one is launched at once, and several are listed. With that list, its package names become the
 * rows, and picking this app's own package opens WebViewActivity with "RSS_URL" instead of calling
 * launchAppRSS. The work runs in onResume, so the list is rebuilt each time the activity resumes,
 * and it closes when no URL is given.
 */
package net.bralelor.mywotbrowser.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.app.AppList;
import net.bralelor.mywotbrowser.app.AppsListAdaptater;
import net.bralelor.mywotbrowser.app.TATLaunchApp;

public class TATManageAppsActivity extends Activity {

    public ArrayList<AppList> apps;
    public AppList app;
    /**
     * Holds this activity as a Context; it is cast back to Activity for TATLaunchApp and used from
     * inside the click listeners.
     */
    private Context activity;
    private String intent_url, packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_apps_prompt);

        LinearLayout lv_browsers_prompt_container = findViewById(R.id.lv_browsers_prompt_container);
        if (WebViewActivity.userAppTheme.equals("LIGHT")) {
            lv_browsers_prompt_container.setBackgroundResource(R.drawable.shape_alert_dialog);
        } else {
            lv_browsers_prompt_container.setBackgroundResource(R.drawable.shape_alert_dialog_dark);
        }

        // A transparent window background leaves only the container's rounded drawable visible as
        // the dialog shape.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        activity = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getIntent() == null) {
            finish();
        }
        Intent i = getIntent();
        intent_url = i.getExtras().getString("intent_url");
        ArrayList<String> intent_app = getIntent().getStringArrayListExtra("rss_feed_app");

        // A URL alone asks TATLaunchApp for candidate apps, a URL with an app list uses that list,
        // and any other combination finishes.
        if (intent_app == null && intent_url != null) {
            ListView lv = findViewById(R.id.lv_browser_prompt);

            List<String> listOfBrowsers = new TATLaunchApp((Activity) activity, intent_url).getAutoAppsPackageName();
            // For example, one candidate package is launched directly without showing the list,
            // and three candidates produce three rows.
            if (listOfBrowsers.size() == 0) {
                finish();
            } else if (listOfBrowsers.size() == 1) {
                new TATLaunchApp((Activity) activity, intent_url).launchApp(listOfBrowsers.get(0));
                finish();
            } else if (listOfBrowsers.size() > 1) {

                apps = new ArrayList<>();

                for (String browserPackageName : listOfBrowsers) {

                    // Each row's icon and label are looked up from its package name; the package
                    // name itself is stored so the click handler can recover it.
                    Drawable icon = new TATLaunchApp((Activity) activity, intent_url).getApplicationIcon(browserPackageName);
                    String name = new TATLaunchApp((Activity) activity, intent_url).getApplicationName(browserPackageName);
                    app = new AppList();
                    app.setName(name);
                    app.setPackageName(browserPackageName);
                    app.setIcon(icon);
                    apps.add(app);
                }
                lv.setAdapter(new AppsListAdaptater(activity, apps));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The package to launch is read from the row's browser_packageName text
                        // view rather than from the click position, so the adapter must fill that
                        // view.
                        TextView packageNameView = view.findViewById(R.id.browser_packageName);
                        packageName = packageNameView.getText().toString();
                        new TATLaunchApp((Activity) activity, intent_url).launchApp(packageName);
                        finish();
                    }
                });
            }
        } else if (intent_app != null && intent_url != null) {
            ListView lv = findViewById(R.id.lv_browser_prompt);

            apps = new ArrayList<>();

            for (String browserPackageName : intent_app) {

                Drawable icon = new TATLaunchApp((Activity) activity, intent_url).getApplicationIcon(browserPackageName);
                String name = new TATLaunchApp((Activity) activity, intent_url).getApplicationName(browserPackageName);
                app = new AppList();
                app.setName(name);
                app.setPackageName(browserPackageName);
                app.setIcon(icon);
                apps.add(app);
            }
            lv.setAdapter(new AppsListAdaptater(activity, apps));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView packageNameView = view.findViewById(R.id.browser_packageName);
                    packageName = packageNameView.getText().toString();

                    // When the chosen package is this app, the feed URL opens in WebViewActivity
                    // under "RSS_URL" instead of going through launchAppRSS.
                    if (activity.getPackageName().equals(packageName)) {
                        Intent i = new Intent(TATManageAppsActivity.this, WebViewActivity.class);
                        i.putExtra("RSS_URL", intent_url);
                        startActivity(i);
                        finish();
                    } else {
                        new TATLaunchApp((Activity) activity, intent_url).launchAppRSS(packageName);
                        finish();
                    }
                }
            });

        } else {
            finish();
        }

    }
}
