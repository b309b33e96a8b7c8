/*
 * Shows and edits the WOT filter settings stored in the private "WOT_BROWSER_PREF" preferences.
 * There are two minimum-rating spinners, one for trust and one for child safety, and switches for
 * the icon set, blocking unknown sites and disabling WOT. onCreateView reads each stored value,
 * sets the widgets from it, then attaches listeners that write every change straight back with
 * apply. The spinners show localized rating labels, and item_wot_rating converts between those
 * labels and the stored integer thresholds in both directions. Turning WOT off or on also sends an
 * action to WebViewActivity.
 */
package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.mywot.MyWOTActions;

/**
 * Display settings of the WOT extension
 */
public class SettingsWOTFragment extends Fragment {

    public Activity activity;
    public String userAppTheme;
    private View rootView;

    /**
     * Maps each rating label's text to its threshold number. Spinner entries are looked up by
     * their displayed text, so the strings in the wot_trust and wot_child arrays must match these
     * keys exactly.
     */
    private Map<String, Integer> item_wot_rating = new HashMap<String, Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        activity = this.getActivity();

        rootView = inflater.inflate(R.layout.fragment_settings_wot, container, false);

        // Must run before getIndex and before the spinner listeners below, because both read the
        // label-to-number map.
        instanceValueRating();

        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);

        // A missing threshold defaults to 60, which is the value mapped to the rat_good label.
        final int min_child_pref = sharedpreferences.getInt("sp_min_child", 60);
        final int min_trust_pref = sharedpreferences.getInt("sp_min_trust", 60);

        final Boolean disable_wot = sharedpreferences.getBoolean("sp_disable_wot", false);

        final Boolean block_unknown_pref = sharedpreferences.getBoolean("sp_block_unknown", false);
        final Boolean wot_icon = sharedpreferences.getBoolean("sp_wot_icon_sets", true);


        // Draws the rating circles from the stored thresholds, so they show the saved state before
        // any spinner event fires.
        MyWOTActions.getCircle(min_child_pref,  rootView.findViewById(R.id.wot_rating_child));
        MyWOTActions.getCircle(min_trust_pref,  rootView.findViewById(R.id.wot_rating_trust));

        userAppTheme = sharedpreferences.getString("sp_app_theme", "LIGHT");

        int spinnerRessource;

        // The light theme uses the platform dropdown row. Any other stored theme value uses the
        // app's dark_spinner layout, for both the closed spinner and its dropdown.
        if (this.userAppTheme.equals("LIGHT")) {
            spinnerRessource = android.R.layout.simple_spinner_dropdown_item;
        } else {
            spinnerRessource = R.layout.dark_spinner;
        }

        Spinner spinner_trust = rootView.findViewById(R.id.wot_trust_spinner);
        ArrayAdapter<String> spinnerArrayAdapterTrust = new ArrayAdapter<String>(activity, spinnerRessource, getResources().getStringArray(R.array.wot_trust));
        spinnerArrayAdapterTrust.setDropDownViewResource(spinnerRessource);

        spinner_trust.setAdapter(spinnerArrayAdapterTrust);
        // Turns the stored number back into a position. For example, 60 becomes "60", which
        // matches the label mapped to 60; a value with no matching label falls back to position 0.
        spinner_trust.setSelection(getIndex(spinner_trust, String.valueOf(min_trust_pref)));


        Spinner spinner_child = rootView.findViewById(R.id.wot_child_spinner);
        ArrayAdapter<String> spinnerArrayAdapterChild = new ArrayAdapter<String>(activity, spinnerRessource, getResources().getStringArray(R.array.wot_child));
        spinnerArrayAdapterChild.setDropDownViewResource(spinnerRessource);
        spinner_child.setAdapter(spinnerArrayAdapterChild);
        spinner_child.setSelection(getIndex(spinner_child, String.valueOf(min_child_pref)));


        SwitchCompat button_wot_icon_sets = rootView.findViewById(R.id.wot_icon_sets);
        button_wot_icon_sets.setChecked(wot_icon);

        // Each switch listener reopens the same preferences file and writes only its own key, so
        // the switches are independent of each other.
        button_wot_icon_sets.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("sp_wot_icon_sets", isChecked);
                editor.apply();

            }
        });


        SwitchCompat button = rootView.findViewById(R.id.block_unknown_sets);
        button.setChecked(block_unknown_pref);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("sp_block_unknown", isChecked);
                editor.apply();

            }
        });


        SwitchCompat button_disable_wot = rootView.findViewById(R.id.disable_wot_sets);

        button_disable_wot.setChecked(disable_wot);

        button_disable_wot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("sp_disable_wot", isChecked);

                // Checking the switch sends "0" with WOT_ICON_SWITCH and unchecking it sends "1".
                // The action is sent before the preference edit is applied.
                if (isChecked) {
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.WOT_ICON_SWITCH, "0", -1L);
                } else {
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.WOT_ICON_SWITCH, "1", -1L);
                }

                editor.apply();

            }
        });


        // Android usually reports the initial selection through onItemSelected as well, so opening
        // the screen rewrites the same threshold and redraws its circle.
        spinner_trust.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // The selected label is turned back into its number through item_wot_rating; for
                // example, choosing the rat_poor label stores 20.
                editor.putInt("sp_min_trust", item_wot_rating.get(parentView.getItemAtPosition(position).toString()));
                editor.apply();

                // Redraws the trust circle for the newly chosen threshold so it matches the saved
                // value.
                MyWOTActions.getCircle(item_wot_rating.get(parentView.getItemAtPosition(position).toString()),  rootView.findViewById(R.id.wot_rating_trust));

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }

        });

        // Same flow as the trust spinner, but it writes sp_min_child and redraws the child circle.
        spinner_child.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("sp_min_child", item_wot_rating.get(parentView.getItemAtPosition(position).toString()));
                editor.apply();

                MyWOTActions.getCircle(item_wot_rating.get(parentView.getItemAtPosition(position).toString()), rootView.findViewById(R.id.wot_rating_child));

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }

        });

        return rootView;

    }

    /**
     * Returns the first position whose mapped value equals rating, ignoring case. If nothing
     * matches, it returns 0, so the first entry is selected.
     */
    private int getIndex(Spinner spinner, String rating) {

        // Starts at 0 so that a value with no matching label selects the first entry.
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares as strings: the label at position i is mapped to its number, the number is
            // turned into text, and that text is checked against rating.
            if (item_wot_rating.get(spinner.getItemAtPosition(i).toString()).toString().equalsIgnoreCase(rating)) {
                index = i;
                break;
            }
        }
        return index;

    }

    /**
     * Fills the label-to-threshold map from string resources. rat_desa maps to -1, and the other
     * labels run from 0 to 80 in steps of 20.
     */
    public void instanceValueRating() {
        this.item_wot_rating.put(getString(R.string.rat_desa), -1);
        this.item_wot_rating.put(getString(R.string.rat_very_poor), 0);
        this.item_wot_rating.put(getString(R.string.rat_poor), 20);
        this.item_wot_rating.put(getString(R.string.rat_ins), 40);
        this.item_wot_rating.put(getString(R.string.rat_good), 60);
        this.item_wot_rating.put(getString(R.string.rat_very_good), 80);
    }


}
