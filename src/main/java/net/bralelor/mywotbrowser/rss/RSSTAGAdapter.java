/*
 * Lists saved feed tags with their count and a marker for unread content, and lets the user open
 * or rename a tag. A tap on a row's right container starts WebViewActivity with the tag in the
 * rssTag extra. A long press opens a dialog holding the current tag. On OK, a non-blank trimmed
 * name is written through TATRSSDAO.updateTAGs with the old and new tag, then copied into the
 * item, and the list is refreshed. Both buttons hide the soft keyboard. The context must be an
 * Activity, since it is cast and used to start activities and build dialogs.
 */
package net.bralelor.mywotbrowser.rss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.text.Selection;
import android.text.Spannable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATRSS;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class RSSTAGAdapter extends BaseAdapter {
    /**
     * Static, so each new adapter replaces the list every instance reads.
     */
    private static ArrayList<TATRSS> TATRSSes;
    private LayoutInflater layoutInflater;
    private Context context;
    private Activity activity;
    private RSSTAGAdapter rssAdapter;

    public RSSTAGAdapter(Context context, ArrayList<TATRSS> results) {
        this.TATRSSes = results;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        // Self-reference so the dialog's OK listener can refresh this adapter.
        this.rssAdapter = this;
        this.activity = (Activity) context;
    }

    @Override
    public int getCount() {
        return TATRSSes.size();
    }

    @Override
    public Object getItem(int position) {
        return TATRSSes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            layoutInflater = LayoutInflater.from(context);

            // Row layouts follow the sp_app_theme preference read at inflation, while the rename
            // dialog below follows WebViewActivity.userAppTheme.
            SharedPreferences sharedPref = context.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
            String spAppTheme = sharedPref.getString("sp_app_theme", "LIGHT");

            if(spAppTheme.equals("LIGHT")){
                convertView = layoutInflater.inflate(R.layout.rss_tag_results, parent, false);
            }else{
                convertView = layoutInflater.inflate(R.layout.rss_tag_results_dark, parent, false);
            }

            holder = new ViewHolder();
            holder.tag = convertView.findViewById(R.id.rss_tag);
            holder.count = convertView.findViewById(R.id.rss_count);
            holder.newContainer = convertView.findViewById(R.id.new_container);
            holder.rssRightContainer = convertView.findViewById(R.id.rss_right_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TATRSS item = TATRSSes.get(position);

        // The count is turned into a string because passing an int to setText would be read as a
        // resource ID.
        holder.count.setText(String.valueOf(item.getCount()));
        holder.tag.setText(item.getTag());

        // Listeners are set again on every bind so a recycled row acts on the item it now shows.
        holder.rssRightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("rssTag", item.getTag());
                activity.startActivity(intent);
            }
        });

        holder.rssRightContainer.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the tap listener does not also fire.
            @Override  public boolean onLongClick(View v) {

                // custom dialog
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Label for the tag field
                TextView tagLabel = new TextView(activity);
                tagLabel.setText("TAG");
                // Editable field for the tag
                final EditText tagText = new EditText(activity);

                AlertDialog.Builder builder;
                if (WebViewActivity.userAppTheme.equals("LIGHT")) {
                    tagText.setHintTextColor(ContextCompat.getColor(activity, R.color.black));
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                    tagText.setTextColor(ContextCompat.getColor(activity, R.color.black));
                } else {
                    tagText.setHintTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                    tagText.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color));
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                }
                layout.addView(tagLabel);
                layout.addView(tagText);
                // 25 dp converted to pixels and truncated: density 2.0 gives 50 px, density 1.5
                // gives 37 px.
                float scale = context.getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (25*scale);
                layout.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);

                builder.setView(layout);

                tagText.setText(item.getTag());
                // Places the cursor after the current tag so typing appends to it.
                Selection.setSelection(tagText.getText(), tagText.getText().length());

                // Not cancelable, so back presses and outside taps do not dismiss it; only the two
                // buttons close the dialog.
                builder.setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.alert_not_default_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
                                String newTag = tagText.getText().toString().trim();
                                // A blank entry leaves the tag unchanged, but the dialog still
                                // closes and the keyboard is hidden.
                                if (!newTag.trim().equals("")) {
                                    TATRSSDAO rssDAO = new TATRSSDAO(activity, db);
                                    // The old tag is read from the item before it is overwritten,
                                    // so this call must come before setTag.
                                    rssDAO.updateTAGs(item.getTag(), newTag);
                                    item.setTag(newTag.trim());
                                    rssAdapter.notifyDataSetChanged();
                                }
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(tagText.getWindowToken(), 0);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(tagText.getWindowToken(), 0);
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                // Asks for the soft keyboard to show as soon as the dialog opens; getWindow is
                // checked because it may be null.
                if (alert.getWindow() != null) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                alert.show();

                return true;
            }
        });

        if(item.getUnread()>0){
            holder.newContainer.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
            // they have unread content.
            holder.newContainer.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView tag;
        TextView count;
        LinearLayout newContainer;
        LinearLayout rssRightContainer;
    }
}
