/*
 * Binds a list of open tabs to rows that show each tab's favicon, domain, title and a delete
 * button. The row whose index equals the static HorizontalTabsAdapter.current_position is
 * highlighted, and this adapter both reads and writes that index. Colors follow the "sp_app_theme"
 * preference, which is read again on every bind. A row click makes that tab current and hands the
 * old and new tab ids to WebViewActivity. A delete click removes the tab from the list and the
 * database, shifts the shared index, and either switches web views or opens a fresh tab when none
 * remain.
 */
package net.bralelor.mywotbrowser.tabs;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.sqlite.TATTabsDAO;

public class TabsAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Tabs> tabses;
    /**
     * Lets the click listeners, where this means the listener, call notifyDataSetChanged on the
     * adapter.
     */
    private TabsAdapter tabsAdapter;

    private LayoutInflater layoutInflater;

    public TabsAdapter(Activity activity, ArrayList<Tabs> tabses) {
        this.activity = activity;
        this.tabses = tabses;
        tabsAdapter = this;
        layoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return tabses.size();
    }

    @Override
    public Tabs getItem(int position) {
        return tabses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so after a deletion every later tab takes a new id.
        return position;
    }

    /**
     * Child views are found once when a row is first inflated and stored as the row's tag, so a
     * recycled row skips the findViewById lookups.
     */
    static class ViewHolder
    {
        LinearLayout tabs_container;
        ImageView favicon;
        TextView domain;
        TextView title;
        FancyButton buttonDelete;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        String userAppTheme = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE).getString("sp_app_theme", "LIGHT");

        if (convertView == null) {
            layoutInflater = LayoutInflater.from(activity);
            convertView = layoutInflater.inflate(R.layout.tabs_results, parent, false);

            holder = new ViewHolder();

            holder.tabs_container = convertView.findViewById(R.id.tabs_container);
            holder.favicon = convertView.findViewById(R.id.favorite_favicon);
            holder.domain = convertView.findViewById(R.id.tab_domain);
            holder.title = convertView.findViewById(R.id.tab_title);
            holder.buttonDelete = convertView.findViewById(R.id.tab_delete);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();

        }

        final Tabs tabs = getItem(position);

        // Both branches set a color because rows are recycled: without the else, a row that was
        // highlighted would keep the highlight when reused for another position.
        if(position == HorizontalTabsAdapter.current_position){
            if(userAppTheme.equals("LIGHT")) {
                holder.tabs_container.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue_p));
            }
            else{
                holder.tabs_container.setBackgroundColor(ContextCompat.getColor(activity, R.color.teal));
            }
        }
        else{
            if(userAppTheme.equals("LIGHT")) {
                holder.tabs_container.setBackgroundColor(ContextCompat.getColor(activity, R.color.menu_over));
            }
            else{
                holder.tabs_container.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_main_s));
            }

        }

        // Only "LIGHT" and "DARK" restyle the delete button; any other stored value keeps whatever
        // styling the inflated or reused row already has.
        if(userAppTheme.equals("LIGHT")) {
            holder.buttonDelete.setIconPadding(2, 2, 2, 2);
            holder.buttonDelete.setIconColor(ContextCompat.getColor(activity, R.color.red));
            holder.buttonDelete.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            holder.buttonDelete.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.red_p));
            holder.buttonDelete.setBorderColor(ContextCompat.getColor(activity, R.color.red));
        }
        else if(userAppTheme.equals("DARK")){
            holder.buttonDelete.setIconPadding(2, 2, 2, 2);
            holder.buttonDelete.setIconColor(ContextCompat.getColor(activity, R.color.teal));
            holder.buttonDelete.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            holder.buttonDelete.setFocusBackgroundColor(ContextCompat.getColor(activity, R.color.teal_p));
            holder.buttonDelete.setBorderColor(ContextCompat.getColor(activity, R.color.teal));
        }

        if(tabs != null) {

            holder.title.setText(tabs.getTitle());

            if(tabs.getDomain() != null){
                holder.domain.setText(tabs.getDomain().startsWith("www.")  ? tabs.getDomain().replace("www.","") : tabs.getDomain());
            }
            else{
                holder.domain.setText("");
            }

            if(tabs.getDomain() != null && !tabs.getDomain().equals("")){
                // Reads favicon_<domain>.png under WebViewActivity.path, the same naming TATTools
                // uses; a missing or unreadable file shows the bundled default icon.
                Picasso.with(activity).load("file:///"+ WebViewActivity.path+"favicon_"+tabs.getDomain()+".png").error(R.drawable.favicon_browser).into(holder.favicon);
            }
            else{
                Picasso.with(activity).load(R.drawable.favicon_browser).into(holder.favicon);
            }

            holder.tabs_container.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The shared index is set before the refresh so that the redraw highlights the
                    // clicked row.
                    HorizontalTabsAdapter.current_position= position;

                    WebViewActivity.sendResult(activity, "DO_ACTION",WebViewActivity.SAVE_STATE, null, tabs.getId());
                    WebViewActivity.changeWebView(activity,WebViewActivity.currentTabsId, tabs.getId(), false);
                    tabsAdapter.notifyDataSetChanged();
                    WebViewActivity.sendResult(activity, "DO_ACTION",WebViewActivity.HIDE_HORIZONTAL_LINEAR, null, -1);
                }
            });

            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // position is the value captured when this row was bound; the refresh at the
                    // end rebinds the rows, so later clicks use indexes of the shortened list.
                    final Tabs currentTabs = tabses.get(position);
                    boolean needTochangeTab = HorizontalTabsAdapter.current_position == position ? true : false;
                    boolean needTochangePosition = HorizontalTabsAdapter.current_position > position ? true : false;
                    SQLiteDatabase db = TATSqlite.getInstance(activity, "tap_and_trust", null, TATSqlite.DB_VERSION).open();

                    // Worked cases with four tabs: current 3, delete 3 moves current to 2, the new
                    // last entry; current 3, delete 1 lowers current to 2 so it stays on the same
                    // tab; current 1, delete 1 keeps 1, which then names the tab that followed.
                    // With a single tab neither change applies and the index stays 0.
                    if(needTochangeTab && position == tabses.size()-1 && tabses.size() > 1){
                        HorizontalTabsAdapter.current_position = tabses.size()-2;
                    }
                    if(needTochangePosition){
                        HorizontalTabsAdapter.current_position = HorizontalTabsAdapter.current_position-1;
                    }

                    tabses.remove(position);
                    TATTabsDAO tabsDAO = new TATTabsDAO(activity, db);

                    tabsDAO.removeTabs(currentTabs.getId());

                    if(tabses.size() > 0){

                        // After the adjustments the index lies inside the shortened list; the web
                        // view is switched only when the deleted tab was the current one.
                        final Tabs newTab = tabses.get(HorizontalTabsAdapter.current_position);

                        if(needTochangeTab){
                            WebViewActivity.changeWebView(activity, currentTabs.getId(), newTab.getId(), true);
                        }
                    }
                    else{
                        // Removing the only tab inserts a new tab row, makes its id current and
                        // creates a web view for it using the current anonymous_mod setting.
                        WebViewActivity.currentTabsId = new TATTabsDAO(activity, db).insertTabs();
                        WebViewActivity.createWebView(activity, WebViewActivity.anonymous_mod, false, WebViewActivity.currentTabsId, null);
                    }

                    tabsAdapter.notifyDataSetChanged();
                    // The counter receives the new list size as text.
                    WebViewActivity.sendResult(activity, "DO_ACTION",WebViewActivity.SET_TAB_COUNTER, String.valueOf(tabses.size()), -1);
                }
            });

        }
        else{
            convertView = null;
        }
        return convertView;

    }


}
