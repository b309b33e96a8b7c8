/*
 * Shows the browser's open tabs as a RecyclerView strip backed by the static list
 * WebViewActivity.tabses, which this adapter shares with the activity rather than copying. The
 * static current_position marks the selected tab. A tap updates it, saves the current page state
 * and switches the WebView. A long press asks whether to close that tab or, if the checkbox is
 * ticked, every tab. Closing keeps the tab rows in the database in step with the list, adjusts
 * current_position, and creates a fresh tab when none remain. After every change the adapter is
 * refreshed and the activity receives the new tab count.
 */
package net.bralelor.mywotbrowser.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;

public class HorizontalTabsAdapter extends RecyclerView.Adapter<HorizontalTabsAdapter.ViewHolder> {
    /**
     * This is the index into WebViewActivity.tabses of the highlighted tab. Being static, it is
     * shared by every instance of this adapter.
     */
    public static int current_position;
    private Activity activity;
    /**
     * Holds this adapter so the anonymous listeners below can call notifyDataSetChanged on it.
     */
    private RecyclerView.Adapter tabsAdapter;
    /**
     * Records the state of the "all tabs" checkbox in the open dialog and decides which branch the
     * Yes button takes.
     */
    private boolean all_tabs = false;
    public HorizontalTabsAdapter(Activity activity, ArrayList<Tabs> tabs) {
        // The passed list replaces the activity's static list, so later changes made through
        // either reference are seen by both.
        WebViewActivity.tabses = tabs;
        this.activity = activity;
        tabsAdapter = this;
    }

    public void add(int position, Tabs tab) {
        // The list is changed before the notification so the RecyclerView reads the new item at
        // that index.
        WebViewActivity.tabses.add(position, tab);
        notifyItemInserted(position);
    }

    public void remove(Tabs tab) {
        // The tab must be in the list. Otherwise indexOf gives -1 and the removal throws.
        int position = WebViewActivity.tabses.indexOf(tab);
        WebViewActivity.tabses.remove(position);
        notifyItemRemoved(position);
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtHeader;
        RelativeLayout mainContainer;

        public ViewHolder(View v) {
            super(v);
            txtHeader = v.findViewById(R.id.firstLine);
            mainContainer = v.findViewById(R.id.horizontal_tab_main);
            v.setClickable(true);
        }

    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tabs_results_horizontal, parent, false);
        // Private mode takes priority over the theme. Any theme value other than "LIGHT" selects
        // the dark selector.
        if (WebViewActivity.anonymous_mod){
            v.setBackgroundResource(R.drawable.shape_tab_private_selector);
        }else {
            if (WebViewActivity.userAppTheme.equals("LIGHT")){
                v.setBackgroundResource(R.drawable.shape_tab_selector);
            }else {
                v.setBackgroundResource(R.drawable.shape_tab_dark_selector);
            }
        }
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Tabs tabs = WebViewActivity.tabses.get(position);
        // Marking the view selected lets the background selector highlight the current tab.
        holder.itemView.setSelected(current_position == position);
        holder.txtHeader.setText(WebViewActivity.tabses.get(position).getTitle());
        holder.mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, so the list must not shift before the
                // next rebind.
                current_position = position;
                // The page state is saved before changeWebView moves from currentTabsId to the
                // tapped tab's id. The full refresh then moves the highlight.
                WebViewActivity.sendResult(activity, "DO_ACTION",WebViewActivity.SAVE_STATE,null,tabs.getId());
                WebViewActivity.changeWebView(activity,WebViewActivity.currentTabsId,tabs.getId(),false);
                tabsAdapter.notifyDataSetChanged();
            }
        });
        holder.mainContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Each question starts unticked, so a box ticked in an earlier dialog counts no more.
                all_tabs = false;
                View checkBoxView = View.inflate(activity, R.layout.all_checkbox,null);
                CheckBox checkBox = checkBoxView.findViewById(R.id.data_all_delete);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        all_tabs = isChecked;
                    }
                });
                AlertDialog.Builder builder;
                if (WebViewActivity.userAppTheme.equals("LIGHT")){
                    checkBox.setHintTextColor(ContextCompat.getColor(activity,R.color.black));
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.lightDialog));
                    checkBox.setTextColor(ContextCompat.getColor(activity,R.color.black));
                }else {
                    checkBox.setHintTextColor(ContextCompat.getColor(activity,R.color.dark_text_color));
                    checkBox.setTextColor(ContextCompat.getColor(activity,R.color.dark_text_color));
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.darkDialog));
                }
                // Because the dialog is not cancelable, it closes only through Yes or Cancel.
                builder.setMessage(activity.getString(R.string.remove_tab))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The holder's current layout position is read at click
                                        // time, because the bound position may be out of date
                                        // after earlier removals.
                                        final int position = holder.getLayoutPosition();
                                        Tabs current_tab = WebViewActivity.tabses.get(position);
                                        boolean need_to_change_tab = (current_position == position);
                                        boolean need_to_change_position = (current_position > position);
                                        if (!all_tabs){
                                            final SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
                                            // Closing the selected last tab moves the selection to
                                            // the new last tab. With 4 tabs and current 3,
                                            // deleting 3 sets current to 2, which is valid once
                                            // the size drops to 3.
                                            if (need_to_change_tab && (position == (WebViewActivity.tabses.size() -1)) && WebViewActivity.tabses.size() > 1){
                                                current_position = WebViewActivity.tabses.size() - 2;
                                            }
                                            // Closing a tab before the selected one shifts the
                                            // selection down. With current 3, deleting 1 makes
                                            // current 2, so the same tab stays highlighted.
                                            if (need_to_change_position){
                                                current_position = current_position - 1;
                                            }
                                            WebViewActivity.tabses.remove(position);
                                            new TATTabsDAO(activity, db).removeTabs(current_tab.getId());
                                            if (WebViewActivity.tabses.size() > 0){
                                                // When the closed tab was selected and was not last,
                                                // current_position is unchanged and now points at
                                                // the tab that followed it.
                                                Tabs new_tab = WebViewActivity.tabses.get(current_position);
                                                if (need_to_change_tab) {
                                                    WebViewActivity.changeWebView(activity,current_tab.getId(),new_tab.getId(),true);
                                                }
                                            }else if (WebViewActivity.tabses.size() == 0){
                                                // After the only tab closes, a new tab row is
                                                // inserted and its id becomes the current tab before
                                                // its WebView is created.
                                                WebViewActivity.currentTabsId = new TATTabsDAO(activity, db).insertTabs();
                                                WebViewActivity.createWebView(activity, WebViewActivity.anonymous_mod,false,WebViewActivity.currentTabsId,null);
                                            }
                                            tabsAdapter.notifyDataSetChanged();
                                        }else {
                                            final SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();
                                            // This deletes all stored tabs and then inserts one
                                            // fresh row. The shared list is cleared and replaced,
                                            // so the adapter shows zero items until something adds
                                            // to it.
                                            new TATTabsDAO(activity, db).removeAllTabs();
                                            WebViewActivity.currentTabsId = new TATTabsDAO(activity, db).insertTabs();
                                            WebViewActivity.tabses.clear();
                                            WebViewActivity.tabses = new ArrayList<>();
                                            WebViewActivity.createWebView(activity, WebViewActivity.anonymous_mod,false,WebViewActivity.currentTabsId,null);
                                            tabsAdapter.notifyDataSetChanged();
                                        }
                                        // The counter receives the list size after removal, passed
                                        // as a string.
                                        WebViewActivity.sendResult(activity, "DO_ACTION",WebViewActivity.SET_TAB_COUNTER,String.valueOf(WebViewActivity.tabses.size()),-1L);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setView(checkBoxView);
                final AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared static list, so any change made elsewhere must be followed by a notify
        // call to keep the view consistent.
        return WebViewActivity.tabses.size();
    }
}
