/*
 * Shows the about screen. Two logo images hand a site address back to WebViewActivity and close
 * the host, and contact, share and rate buttons launch outside apps through intents. onCreateView
 * inflates the layout, tints the three buttons from the saved app theme and wires every listener.
 * onAttach stores the host activity in a field that the click handlers read later, so those
 * handlers rely on onAttach having run before any click.
 */
package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

public class AboutFragment extends Fragment {

    /**
     * Host activity captured in onAttach; the click handlers read it for the package name and to
     * finish the screen.
     */
    private Activity activity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        ImageView wot_logo = rootView.findViewById(R.id.logo_wot_site);
        ImageView hphosts_logo = rootView.findViewById(R.id.logo_hphosts);

        TextView  aboutThanks = rootView.findViewById(R.id.about_thanks);
        // LinkMovementMethod makes links inside the thanks text respond to taps; without it they
        // are drawn but ignore touches.
        aboutThanks.setMovementMethod(LinkMovementMethod.getInstance());

        wot_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the LOAD_URL action and the address to WebViewActivity.sendResult with -1L
                // as the last argument, then finishes the host activity only if the field has been
                // set.
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, "https://www.mywot.com", -1L);
                if (activity!=null){
                    activity.finish();
                }
            }
        });

        hphosts_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off as the other logo, differing only in the address passed.
                WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, "http://www.hosts-file.net/", -1L);
                if (activity!=null){
                    activity.finish();
                }
            }
        });

        FancyButton contact_btn   = rootView.findViewById(R.id.button_contact);
        FancyButton share_btn     = rootView.findViewById(R.id.button_share);
        FancyButton rate_btn      = rootView.findViewById(R.id.button_rate);

        // The theme is read from the private WOT_BROWSER_PREF store and falls back to LIGHT when
        // sp_app_theme has never been saved.
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
        String userAppTheme        = sharedpreferences.getString("sp_app_theme", "LIGHT");

        // LIGHT tints purple and DARK tints teal; any other stored value leaves the colours from
        // the layout. The same two-way choice repeats below for the share and rate buttons.
        if(userAppTheme.equals("LIGHT")) {
            contact_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            contact_btn.setFocusBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple_p));
            contact_btn.setBorderColor(ContextCompat.getColor(getContext(), R.color.purple));
        } else if (userAppTheme.equals("DARK")){
            contact_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal));
            contact_btn.setFocusBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal_p));
            contact_btn.setBorderColor(ContextCompat.getColor(getContext(), R.color.teal));
        }

        if(userAppTheme.equals("LIGHT")) {
            share_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            share_btn.setFocusBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple_p));
            share_btn.setBorderColor(ContextCompat.getColor(getContext(), R.color.purple));
        } else if (userAppTheme.equals("DARK")){
            share_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal));
            share_btn.setFocusBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal_p));
            share_btn.setBorderColor(ContextCompat.getColor(getContext(), R.color.teal));
        }

        if(userAppTheme.equals("LIGHT")) {
            rate_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            rate_btn.setFocusBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple_p));
            rate_btn.setBorderColor(ContextCompat.getColor(getContext(), R.color.purple));
        } else if (userAppTheme.equals("DARK")){
            rate_btn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal));
            rate_btn.setFocusBackgroundColor(ContextCompat.getColor(getContext(), R.color.teal_p));
            rate_btn.setBorderColor(ContextCompat.getColor(getContext(), R.color.teal));
        }



        contact_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle email
                // addresses, and the subject line is prefilled.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@app-support.example", null));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Tap&Trust] - Android app");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
            }
        });

        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared text ends with a store page address built from getPackageName, so it
                // always points at the package that is actually running.
                String shareBody = "Website safety check with Tap&Trust - https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Tap&Trust - Google Play");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        rate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the market: scheme first. If no installed app handles it, startActivity
                // throws ActivityNotFoundException and the catch opens the same listing as an
                // https page instead.
                final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });


        return rootView;
    }


    /**
     * super.onAttach runs first so that getActivity already returns the host when it is stored for
     * the handlers registered in onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

}
