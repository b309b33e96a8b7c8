/*
 * Shows a non-cancelable themed dialog that asks whether to go on and open a URL, with a checkbox
 * to remember the answer. The URL arrives in the finalUrl_str intent extra. On confirm, a checked
 * box stores an expiry time fifteen minutes ahead in shared preferences. Then WebViewActivity is
 * asked through sendResult to load the URL. Either button finishes the activity.
 */
package net.bralelor.mywotbrowser.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;

import java.util.Date;

import net.bralelor.mywotbrowser.R;

public class TATErrorActivity extends Activity {

    protected Activity activity;
    /**
     * URL opened on confirm, read from the intent extra in onCreate; it is null if the extra is
     * absent.
     */
    private String finalUrl_str="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);
        // A transparent window background means only the dialog shows, not a window behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity=this;
        finalUrl_str = getIntent().getStringExtra("finalUrl_str");
        // A separately inflated copy of the layout becomes the dialog body, so the checkbox read
        // on confirm is the one the user sees.
        final View checkBoxView=View.inflate(this, R.layout.dialog_custom,null);
        final CheckBox checkbox_remember=checkBoxView.findViewById(R.id.checkbox_remember);
        
        AlertDialog.Builder builder;
        // Any theme value other than LIGHT gets the dark dialog style and text color.
        if(WebViewActivity.userAppTheme.equals("LIGHT")) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
            checkbox_remember.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        }
        else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
            checkbox_remember.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_text_color));
        }

        builder.setTitle(getString(R.string.set_wot_protection_title));
        builder.setMessage(getString(R.string.url_wot_error));
        builder.setView(checkBoxView);
        builder .setCancelable(false)
                .setPositiveButton(getString(R.string.set_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if(checkbox_remember.isChecked()){
                                    //save to pref
                                    Date date = new Date(System.currentTimeMillis());
                                    long LASTTIME = date.getTime();
                                    long FIFTEEN_MIN = 60 * 1000 * 15;
                                    // The stored value is a moment, not a duration: with a current
                                    // time of 1,000,000 ms it saves 1,000,000 + 900,000 =
                                    // 1,900,000 under default_action_api_error_time.
                                    long date_save_api_error = LASTTIME + FIFTEEN_MIN;

                                    final SharedPreferences pref = activity.getSharedPreferences("WOT_BROWSER_PREF", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putLong("default_action_api_error_time", date_save_api_error);
                                    editor.apply();
                                }
                                //open url
	                            WebViewActivity.sendResult(activity,"DO_ACTION",WebViewActivity.LOAD_URL,finalUrl_str,-1L);
                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancel closes without saving a preference or asking for the URL to
                            // load.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                finish();
                            }
                        }).show();
    }

}
