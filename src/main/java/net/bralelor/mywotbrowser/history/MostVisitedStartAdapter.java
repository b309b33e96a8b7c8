package net.bralelor.mywotbrowser.history;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATHistory;

/**
 * Adapter for the most visited sites shown on the start page.
 */
public class MostVisitedStartAdapter extends BaseAdapter{

	private Activity activity;
	/**
	 * The adapter reads this list in place, so any change the caller makes shows after the next
	 * refresh.
	 */
	private ArrayList<TATHistory> wotHistories;

	public MostVisitedStartAdapter(Activity activity, ArrayList<TATHistory> wotHistories) {
		
		this.activity=activity;
		this.wotHistories=wotHistories;
	}

    public int getCount() {
    	return wotHistories.size();
    }

    public Object getItem(int position) {
		return wotHistories.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
    	if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);

			// The theme is read only when a cell is inflated, so a recycled cell keeps the layout
			// it was first given.
			SharedPreferences sp  = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
			String theme = sp.getString("sp_app_theme", "LIGHT");

			if(theme.equals("LIGHT")) {
				convertView = layoutInflater.inflate(R.layout.gridview_tab_item, parent, false);
			}else{
				convertView = layoutInflater.inflate(R.layout.gridview_tab_item_dark, parent, false);
			}

    		holder = new ViewHolder();
			holder.favoriteContainerStart	= convertView.findViewById(R.id.favorite_container_start);
			holder.domain 					= convertView.findViewById(R.id.favorite_domain);
    		holder.favicon 		 			= convertView.findViewById(R.id.favorite_favicon);
    		holder.countView		 		= convertView.findViewById(R.id.count_view);
			holder.title		 			= convertView.findViewById(R.id.most_visited_title);
    		convertView.setTag(holder);
    	}else{
    		// A recycled cell reuses the holder stored in its tag, and every field is rebound
    		// below.
    		holder=(ViewHolder) convertView.getTag();
    	}

		final TATHistory wotHistory = wotHistories.get(position);

		// The count is passed as a string, because setText with an int would treat the number as a
		// string resource id.
		holder.countView.setText(String.valueOf(wotHistory.getCountEntries()));
		holder.domain.setText(wotHistory.getDomain().startsWith("www.") ? wotHistory.getDomain().replace("www.", "") : wotHistory.getDomain());
		holder.title.setText(wotHistory.getTitle());

		// The favicon file is named after the domain in WebViewActivity.path; if it can't be
		// loaded, favicon_empty is shown.
		Picasso.with(activity.getApplicationContext())
				.load("file:///" + WebViewActivity.path + "favicon_" + wotHistory.getDomain() + ".png")
				.error(R.drawable.favicon_empty)
				.into(holder.favicon);

		// The listener is set again on each bind, so a recycled cell opens the site it now shows.
		holder.favoriteContainerStart.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {

				//Action to launch browsing for given URL
				WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, wotHistory.getUrl(), WebViewActivity.currentTabsId); 
				//Action to close the browsing window
				WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.HIDE_HORIZONTAL_LINEAR, null, -1L);
				
			}
		});
		
		return convertView;
	}

    /**
     * Caches the cell's child views so that rebinding a recycled cell skips the findViewById
     * lookups.
     */
    static class ViewHolder {
		TextView domain,countView,title;
		ImageView favicon;
		LinearLayout favoriteContainerStart;

	}
}
