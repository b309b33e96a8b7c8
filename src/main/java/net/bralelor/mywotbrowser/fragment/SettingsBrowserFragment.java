package net.bralelor.mywotbrowser.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;

/**
 * Display settings of the browser
 */
public class SettingsBrowserFragment extends Fragment {

    public Activity activity;
    public String userAppTheme;
    private View rootView;

    /**
     * Values stored in sp_app_theme, in the order of R.array.set_browser_theme_labels.
     */
    private static final String[] APP_THEMES = {"LIGHT", "DARK"};

    /**
     * Keys of WebViewActivity.searchEngines stored in sp_search_engine, in the order of
     * R.array.set_browser_search_engine_labels.
     */
    private static final String[] SEARCH_ENGINES = {"GOOGLE", "DUCKDUCKGO", "YAHOO", "YANDEX", "BING", "BAIDU", "QWANT", "STARTPAGE"};

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        activity = this.getActivity();

        rootView = inflater.inflate(R.layout.fragment_settings_browser, container, false);

        SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);

        userAppTheme = sharedpreferences.getString("sp_app_theme", "LIGHT");

        int spinnerRessource;

        if (this.userAppTheme.equals("LIGHT")) {
            spinnerRessource = android.R.layout.simple_spinner_dropdown_item;
        } else {
            spinnerRessource = R.layout.dark_spinner;
        }

        Spinner spinner_theme = rootView.findViewById(R.id.sp_app_theme_spinner);
        ArrayAdapter<String> spinnerArrayAdapterTheme = new ArrayAdapter<String>(activity, spinnerRessource, getResources().getStringArray(R.array.set_browser_theme_labels));
        spinnerArrayAdapterTheme.setDropDownViewResource(spinnerRessource);
        spinner_theme.setAdapter(spinnerArrayAdapterTheme);
        spinner_theme.setSelection(getIndex(APP_THEMES, userAppTheme));

        spinner_theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                // The spinner also reports its first selection once laid out, and again after the
                // recreation below; only a value that differs from the stored one goes on.
                if (APP_THEMES[position].equals(sharedpreferences.getString("sp_app_theme", "LIGHT"))) {
                    return;
                }
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("sp_app_theme", APP_THEMES[position]);
                editor.apply();

                // Screens opened from now on take the static; this one is rebuilt to follow.
                WebViewActivity.userAppTheme = APP_THEMES[position];
                getActivity().recreate();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }

        });


        Spinner spinner_engine = rootView.findViewById(R.id.sp_search_engine_spinner);
        ArrayAdapter<String> spinnerArrayAdapterEngine = new ArrayAdapter<String>(activity, spinnerRessource, getResources().getStringArray(R.array.set_browser_search_engine_labels));
        spinnerArrayAdapterEngine.setDropDownViewResource(spinnerRessource);
        spinner_engine.setAdapter(spinnerArrayAdapterEngine);
        // Readers upper-case the stored name, so it is matched here ignoring case.
        spinner_engine.setSelection(getIndex(SEARCH_ENGINES, sharedpreferences.getString("sp_search_engine", "GOOGLE")));

        spinner_engine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("sp_search_engine", SEARCH_ENGINES[position]);
                editor.apply();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }

        });


        EditText start_page = rootView.findViewById(R.id.sp_start_page_edit);
        // Set before the watcher is added, so showing the stored page writes nothing.
        start_page.setText(sharedpreferences.getString("sp_start_page", ""));
        start_page.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty value makes the browser open its own start page.
                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("sp_start_page", s.toString().trim());
                editor.apply();

            }
        });


        // Defaults are the ones the readers use when the key is absent.
        initSwitch(sharedpreferences, R.id.sp_chromecast_switch, "sp_chromecast", true);
        initSwitch(sharedpreferences, R.id.sp_tracking_switch, "sp_tracking", true);
        initSwitch(sharedpreferences, R.id.sp_clear_exit_switch, "sp_clear_exit", false);
        initSwitch(sharedpreferences, R.id.sp_search_engine_default_switch, "sp_search_engine_default", false);
        initSwitch(sharedpreferences, R.id.sp_disable_javascript_switch, "sp_disable_javascript", false);
        initSwitch(sharedpreferences, R.id.sp_disable_javascript_redirect_switch, "sp_disable_javascript_redirect", true);
        initSwitch(sharedpreferences, R.id.sp_save_data_form_switch, "sp_save_data_form", false);
        initSwitch(sharedpreferences, R.id.sp_dom_storage_switch, "sp_dom_storage", false);
        initSwitch(sharedpreferences, R.id.sp_block_third_cookies_switch, "sp_block_third_cookies", true);
        initSwitch(sharedpreferences, R.id.sp_hide_toolbar_switch, "sp_hide_toolbar", true);
        initSwitch(sharedpreferences, R.id.sp_text_reflow_switch, "sp_text_reflow", true);
        initSwitch(sharedpreferences, R.id.sp_redirect_linkis_switch, "sp_redirect_linkis", true);
        initSwitch(sharedpreferences, R.id.sp_other_apps_switch, "sp_other_apps", true);

        return rootView;

    }

    /**
     * Shows the stored value of key on the switch viewId, then writes every change to key and
     * passes it on to the browser (applySwitch).
     */
    private void initSwitch(SharedPreferences sharedpreferences, int viewId, final String key, boolean defaultValue) {

        SwitchCompat button = rootView.findViewById(viewId);
        button.setChecked(sharedpreferences.getBoolean(key, defaultValue));

        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences sharedpreferences = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(key, isChecked);
                editor.apply();

                applySwitch(key, isChecked);

            }
        });

    }

    /**
     * Makes the browser follow a changed switch at once: statics read only when the browser
     * starts are updated, and open tabs get their DO_ACTION. Several keys are inverted (true
     * turns the feature off). Other keys are read each time they are used.
     */
    private void applySwitch(String key, boolean isChecked) {

        switch (key) {
            case "sp_tracking":
                WebViewActivity.blockTrackingScript = isChecked;
                break;
            case "sp_chromecast":
                WebViewActivity.chromecastEnabled = isChecked;
                if (isChecked) {
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.CAST_INITIALIZE, "1", -1L);
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.CHROMECAST_SWITCH, "1", -1L);
                } else {
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.CHROMECAST_SWITCH, "0", -1L);
                    WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.CAST_INITIALIZE, "0", -1L);
                }
                break;
            case "sp_save_data_form":
                // 6 saves form data, 7 stops it.
                WebViewActivity.sendResult(activity, "DO_ACTION", isChecked ? WebViewActivity.REMOVE_FORMDATA : WebViewActivity.SET_FORMDATA);
                break;
            case "sp_disable_javascript":
                // 8 enables JavaScript, 9 disables it.
                WebViewActivity.sendResult(activity, "DO_ACTION", isChecked ? WebViewActivity.REMOVE_JAVASCRIPT : WebViewActivity.SET_JAVASCRIPT);
                break;
            case "sp_disable_javascript_redirect":
                // 10 lets JavaScript open windows, 11 stops it.
                WebViewActivity.sendResult(activity, "DO_ACTION", isChecked ? WebViewActivity.REMOVE_JAVASCRIPTOPENWINDOWS : WebViewActivity.SET_JAVASCRIPTOPENWINDOWS);
                break;
            case "sp_dom_storage":
                // 12 enables DOM storage, 13 disables it.
                WebViewActivity.sendResult(activity, "DO_ACTION", isChecked ? WebViewActivity.REMOVE_DOMSTORAGE : WebViewActivity.SET_DOMSTORAGE);
                break;
            default:
                break;
        }

    }

    /**
     * Returns the position of value in values, ignoring case, or 0 (the first entry, also the
     * default) when it is not there.
     */
    private int getIndex(String[] values, String value) {

        int index = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                index = i;
                break;
            }
        }
        return index;

    }

}
