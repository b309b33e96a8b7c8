/*
 * Backs a list of whitelisted domains. Each row shows the domain, its stored date formatted for
 * the user's locale, and a delete button. getView inflates a light or dark row once per new view,
 * chosen by the sp_app_theme preference, and caches the row's widgets in a ViewHolder tag. A
 * delete tap starts a ManageWhiteListAsyncTask on the thread pool. When the task calls back, the
 * entry is found again in the list and removed through onDeleteDomainInterface, which also
 * refreshes the list view. The list passed to the constructor is the one mutated, so its owner
 * sees each removal.
 */
package net.bralelor.mywotbrowser.whitelist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.asynctask.ManageWhiteListAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnDeleteDomainInterface;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class WhiteListAdapter extends BaseAdapter implements OnDeleteDomainInterface {

    /**
     * Must be an Activity, because getView casts it when it parses the stored date.
     */
    private Context context;
    private ArrayList<WhiteList> whiteLists;
    /**
     * Refers to this same instance, so that onDeleteDomainInterface can call notifyDataSetChanged
     * on it.
     */
    private WhiteListAdapter whiteListAdapter;


    public WhiteListAdapter(Context context,  ArrayList<WhiteList> whiteLists) {
        this.context = context;
        this.whiteLists = whiteLists;
        whiteListAdapter = this;

    }

    @Override
    public int getCount() {
        return whiteLists.size();
    }

    @Override
    public Object getItem(int position) {
        return whiteLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so every row after a deleted one gets a new id; they do not
        // stay with a domain.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) { //initial convertView param
            LayoutInflater inflater= LayoutInflater.from(context);
            // The theme is read only when a new row is inflated, so a recycled row keeps the
            // layout it was first built with. Any stored value other than LIGHT picks the dark
            // layout.
            SharedPreferences sharedPreferences = context.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
            if (sharedPreferences.getString("sp_app_theme", "LIGHT").equals("LIGHT")) {
                convertView = inflater.inflate(R.layout.whitelist_results, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.whitelist_results_dark, parent, false);
            }
            viewHolder = new WhiteListAdapter.ViewHolder();
            viewHolder.domainName = convertView.findViewById(R.id.whitelist_domain);
            viewHolder.date = convertView.findViewById(R.id.whitelist_date);
            viewHolder.buttonDelete  = convertView.findViewById(R.id.whitelist_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WhiteListAdapter.ViewHolder) convertView.getTag();
        }

        final WhiteList whiteList = whiteLists.get(position);
        viewHolder.domainName.setText(whiteList.getDomain());

        Locale user_locale;
        // From Android N on, the configuration holds a locale list whose first entry is the
        // primary locale; older versions only offer the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            user_locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            user_locale = context.getResources().getConfiguration().locale;
        }
        // Both parts use the SHORT style, so the row gets a compact date and time in the order the
        // locale uses.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, user_locale);
        Date dateD = MyWOTCache.stringToDate((Activity)context, whiteList.getDate());
        viewHolder.date.setText(df.format(dateD));

        // Read back from the TextView so the listener below can capture it as a final String.
        final String domain = viewHolder.domainName.getText().toString();


        // The listener is replaced on every bind, so a recycled row deletes the domain it shows
        // now. The row removed is where that entry is once deleted, as rows may have moved since
        // this bind; a second tap finds none.
        viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ManageWhiteListAsyncTask(context, ManageWhiteListAsyncTask.ACTION_REMOVE_DOMAIN, domain, position, new OnDeleteDomainInterface() {
                    @Override
                    public void onDeleteDomainInterface(int bound) {
                        // The position passed to the callback is not used here. A result of -1
                        // means the entry is no longer in the list, and the removal is skipped, so
                        // remove is never given an invalid index.
                        int row = whiteLists.indexOf(whiteList);
                        if (row >= 0)
                            WhiteListAdapter.this.onDeleteDomainInterface(row);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView domainName;
        TextView date;
        FancyButton buttonDelete;
    }
    //Interface after deleting
    @Override
    public void onDeleteDomainInterface(int position) {
        // remove(int) throws for an index out of range; the callbacks in this file only pass an
        // index found by indexOf. After notifyDataSetChanged, the list rebinds every remaining
        // row, each now one position lower than before if it followed the removed one.
        this.whiteLists.remove(position);
        this.whiteListAdapter.notifyDataSetChanged();
    }
}
