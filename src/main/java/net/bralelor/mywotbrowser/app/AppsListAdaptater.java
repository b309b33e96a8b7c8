package net.bralelor.mywotbrowser.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;

/**
 * Custom adapter for displaying an array of AppList objects.
 */
public class AppsListAdaptater extends BaseAdapter {
    private ArrayList<AppList> appLists;
    private LayoutInflater layoutInflater;
    /**
     * Reassigned on every getView call, so it refers to the holder of the last row bound, not to
     * any particular row.
     */
    public ViewHolder holder;

    /**
     * The list is kept by reference, not copied. Later changes to it appear on the next getCount
     * or getView call.
     */
    public AppsListAdaptater(Context context, ArrayList<AppList> appLists) {
        this.appLists = appLists;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * The number of items in the list is determined by the number of applications
     * in our array.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return appLists.size();
    }

    /**
     * Since the data comes from an array, just returning the index is
     * sufficient to get at the data. If we were using a more complex data structure,
     * we would return whatever object represents one row in the list.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return appLists.get(position);
    }

    /**
     * Use the array index as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        // An item's id is its position, so the id changes whenever the item moves in the list.
        return position;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.


        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // attachToRoot is false because the ListView attaches the row itself. The parent is
            // passed only so the layout params from the XML are applied.
            convertView = layoutInflater.inflate(R.layout.apps_list_view, parent, false);
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.browser_name);
            holder.packageNameView = convertView.findViewById(R.id.browser_packageName);
            holder.icon = convertView.findViewById(R.id.browser_icon);
            // The holder is stored as the tag so a recycled view can get it back in the else
            // branch below.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        holder.nameView.setText(appLists.get(position).getName());
        holder.packageNameView.setText(appLists.get(position).getPackageName());

        // All three child views are set on every call, so a recycled row never keeps data from its
        // previous position.
        holder.icon.setImageDrawable(appLists.get(position).getIcon());
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    static class ViewHolder {
        TextView nameView;
        TextView packageNameView;
        ImageView icon;
    }


}
