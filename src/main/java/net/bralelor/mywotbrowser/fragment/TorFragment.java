/*
 * Shows Tor settings in a host activity, choosing between an install panel and an enable switch
 * depending on whether orbotInstalled finds the package named by orbotPN. The switch state lives
 * in the private WOT_BROWSER_PREF preferences under tor_enabled, which this fragment both reads
 * and writes; when Orbot is missing it forces that flag to false. The link buttons hand a LOAD_URL
 * action and a page address to WebViewActivity.sendResult and then finish the host activity. The
 * switch sends a proxy action the same way but leaves the host open.
 */
package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

public class TorFragment extends Fragment {

    /**
     * Package name checked by orbotInstalled and appended to both store URIs by the install
     * button; being public and static, it is reachable without an instance.
     */
    public static String orbotPN = "org.torproject.android";
    /**
     * Host activity, set in onAttach and again in onCreateView; the click listeners use it for
     * preferences, colors and finishing the host.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tor, container, false);
        activity = getActivity();
        // Checked once per view creation, so installing or removing Orbot while this view exists
        // does not change the panels until the view is made again.
        boolean orbotinstalled = orbotInstalled(activity);

        // Saved switch state, false when never written; it is applied to the switch only in the
        // installed branch below.
        Boolean tor_enabled = activity.getSharedPreferences("WOT_BROWSER_PREF", Activity.MODE_PRIVATE).getBoolean("tor_enabled", false);

        LinearLayout install_orbot_container = rootView.findViewById(R.id.install_orbot_container);
        LinearLayout orbot_installed_container = rootView.findViewById(R.id.orbot_installed_container);
        SwitchCompat orbot_activated = rootView.findViewById(R.id.orbot_activated);
        TextView about_tor = rootView.findViewById(R.id.about_tor);
        FancyButton install_orbot_all = rootView.findViewById(R.id.install_orbot_all);

        FancyButton install_orbot = rootView.findViewById(R.id.install_orbot);
        FancyButton tor_check = rootView.findViewById(R.id.tor_check);

        // Only the exact strings LIGHT and DARK restyle the buttons; any other theme value keeps
        // the layout's colors. In DARK the install-all button also uses plain teal as its focus
        // color.
        if (WebViewActivity.userAppTheme.equals("LIGHT")) {
            tor_check.setBackgroundColor(ContextCompat.getColor(activity, R.color.purple));
            tor_check.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.purple_p));
            tor_check.setBorderColor(ContextCompat.getColor(activity, R.color.purple));
            install_orbot_all.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue));
            install_orbot_all.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.blue_p));
            install_orbot_all.setBorderColor(ContextCompat.getColor(activity, R.color.blue));
        } else if (WebViewActivity.userAppTheme.equals("DARK")) {
            tor_check.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
            tor_check.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.teal_p));
            tor_check.setBorderColor(ContextCompat.getColor(activity, R.color.teal));
            install_orbot_all.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
            install_orbot_all.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
            install_orbot_all.setBorderColor(ContextCompat.getColor(activity, R.color.teal));
        }

        // Sends a LOAD_URL action for the Tor check page, then finishes the host so the user
        // leaves this screen.
        tor_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, "https://check.torproject.org/", -1L);
                activity.finish();
            }
        });
        about_tor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, "https://www.torproject.org/about/overview", -1L);
                activity.finish();
            }
        });

        // This listener and the colors above are set before the install branch, so they apply
        // whether or not Orbot is found.
        install_orbot_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, "https://www.apk4fun.com/apk/6793/", -1L);
                activity.finish();
            }
        });

        // Orbot missing: show only the install panel, hide the Tor check button and reset
        // tor_enabled to false, so an earlier saved true does not outlive the app it needs.
        if (!orbotinstalled) {
            if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                install_orbot.setBackgroundColor(ContextCompat.getColor(activity, R.color.purple));
                install_orbot.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.purple_p));
                install_orbot.setBorderColor(ContextCompat.getColor(activity, R.color.purple));
            } else if (WebViewActivity.userAppTheme.equals("DARK")) {
                install_orbot.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
                install_orbot.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.teal_p));
                install_orbot.setBorderColor(ContextCompat.getColor(activity, R.color.teal));
            }
            orbot_installed_container.setVisibility(View.GONE);
            install_orbot_container.setVisibility(View.VISIBLE);
            tor_check.setVisibility(View.GONE);

            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            SharedPreferences.Editor editor = activity.getSharedPreferences("WOT_BROWSER_PREF", Activity.MODE_PRIVATE).edit();
            editor.putBoolean("tor_enabled", false);
            editor.apply();
        } else {
            tor_check.setVisibility(View.VISIBLE);
            orbot_installed_container.setVisibility(View.VISIBLE);
            install_orbot_container.setVisibility(View.GONE);
            // setChecked runs before the listener is attached, so restoring the saved state
            // neither rewrites the preference nor sends a proxy action.
            orbot_activated.setChecked(tor_enabled);

            orbot_activated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Each toggle saves the new value first, then sends SET_PROXY when turned on
                    // or REMOVE_PROXY when turned off, with a null URL since no page is loaded.
                    SharedPreferences.Editor editor = activity.getSharedPreferences("WOT_BROWSER_PREF", Activity.MODE_PRIVATE).edit();
                    editor.putBoolean("tor_enabled", isChecked);
                    editor.apply();
                    if (isChecked){
                        WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.SET_PROXY, null, -1L);
                    } else {
                        WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.REMOVE_PROXY, null, -1L);
                    }
                }
            });
        }

        // Tries the market: scheme first; if no app handles it, the ActivityNotFoundException path
        // opens the store's web page instead. The host is finished either way.
        install_orbot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + orbotPN)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + orbotPN)));
                }
                activity.finish();
            }
        });
        return rootView;
    }

    /**
     * Returns true only when getPackageInfo succeeds; a missing package throws
     * NameNotFoundException, which leaves the result false.
     */
    public static boolean orbotInstalled(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(orbotPN, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            //Ignore
        }
        return app_installed;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() returns the host once super.onAttach has run, so the field is set before
        // onCreateView.
        activity = getActivity();
    }
}
