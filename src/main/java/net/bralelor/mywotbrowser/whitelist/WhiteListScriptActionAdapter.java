/*
 * Backs a list of domains, each shown with a switch that adds it to or removes it from the script
 * whitelist. getView inflates a light or dark row from the sp_app_theme preference, caches the
 * text and switch in a ViewHolder, and then restores the switch's checked and enabled state from
 * the row's WhiteListScriptAction. Toggling the switch stores the new state on that object and
 * starts a ManageWhiteListScriptAsyncTask on the thread pool with the insert or remove action. The
 * adapter itself is the task's callback, and its callback body is empty, so rows stay in the list
 * after either action.
 */
package net.bralelor.mywotbrowser.whitelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.asynctask.ManageWhiteListScriptAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnDeleteDomainInterface;

public class WhiteListScriptActionAdapter extends BaseAdapter implements OnDeleteDomainInterface {

    private Context context;
    private ArrayList<WhiteListScriptAction> whiteListScriptActions;
    /**
     * Set in the constructor and set again each time a new row is inflated.
     */
    private LayoutInflater layoutInflater;


    public WhiteListScriptActionAdapter(Context context,  ArrayList<WhiteListScriptAction> whiteListScriptActions) {
        this.context = context;
        this.whiteListScriptActions = whiteListScriptActions;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return whiteListScriptActions.size();
    }

    @Override
    public Object getItem(int position) {
        return whiteListScriptActions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and do not stay with a domain.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) { //initial convertView param
            layoutInflater = LayoutInflater.from(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
            // Read only for a newly inflated row; any value other than LIGHT selects the dark
            // layout.
            if (sharedPreferences.getString("sp_app_theme", "LIGHT").equals("LIGHT")) {
                convertView = layoutInflater.inflate(R.layout.script_item, parent, false);
            } else {
                convertView = layoutInflater.inflate(R.layout.script_item_dark, parent, false);
            }
            viewHolder = new WhiteListScriptActionAdapter.ViewHolder();
            viewHolder.domainName = convertView.findViewById(R.id.script_domain);
            viewHolder.switchButton = convertView.findViewById(R.id.script_switch);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WhiteListScriptActionAdapter.ViewHolder) convertView.getTag();
        }

        final WhiteListScriptAction whiteListScriptAction = whiteListScriptActions.get(position);
        viewHolder.domainName.setText(whiteListScriptAction.getDomain());
        // Read back from the TextView so the switch listener can capture it as a final String.
        final String domain = viewHolder.domainName.getText().toString();

        // Detach the listener of a recycled row so restoring the state does not trigger it
        viewHolder.switchButton.setOnCheckedChangeListener(null);
        // getWhitelisted and getIsDisabled are unboxed here, so both must be set on every item
        // before the list is shown.
        viewHolder.switchButton.setChecked(whiteListScriptAction.getWhitelisted());
        // Both branches are needed, because a recycled switch keeps the enabled state of the row
        // it showed before. A disabled switch still shows its checked state, but the user cannot
        // toggle it, so it starts no task.
        if (whiteListScriptAction.getIsDisabled()) {
            viewHolder.switchButton.setEnabled(false);
        } else {
            viewHolder.switchButton.setEnabled(true);
        }

        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The task gets 1 when the switch is turned on and 0 when it is turned off. The row
                // keeps the new state, so a rebind shows it.
                whiteListScriptAction.setWhitelisted(isChecked);
                if (isChecked) {
                    // position is the one from this bind; since the listener is replaced on each
                    // bind, it belongs to the item the row shows now.
                    new ManageWhiteListScriptAsyncTask(context, ManageWhiteListScriptAsyncTask.ACTION_INSERT_DOMAIN, domain, position, WhiteListScriptActionAdapter.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new ManageWhiteListScriptAsyncTask(context, ManageWhiteListScriptAsyncTask.ACTION_REMOVE_DOMAIN, domain, position, WhiteListScriptActionAdapter.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView domainName;
        SwitchCompat switchButton;
    }
    //Interface after deleting
    @Override
    public void onDeleteDomainInterface(int position) {

    }
}
