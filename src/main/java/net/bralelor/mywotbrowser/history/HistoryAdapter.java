/*
 * Binds browsing history entries to list rows and handles each row's open and delete actions. Rows
 * are inflated in a light or dark layout, chosen by the stored theme, and reused through a view
 * holder. Each row shows its time, a date header when the entry is flagged as first, its title,
 * its URL and its cached favicon. A tap sends the URL to the browser. The delete button runs a
 * background removal whose callback takes the entry out of the list it was given and refreshes it,
 * so the caller's list changes as well.
 */
package net.bralelor.mywotbrowser.history;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.TATFragmentActivity;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.ManageHistoryAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnHistoryInterface;
import net.bralelor.mywotbrowser.mywot.MyWOTCache;

public class HistoryAdapter extends BaseAdapter implements OnHistoryInterface{

	private Activity activity;
	private ArrayList<History> histories;
	private LayoutInflater layoutInflater;
	/**
	 * The adapter keeps a reference to itself so that onHistoryInterface can refresh it.
	 */
	private HistoryAdapter historyAdapter;
	private DateFormat df;
	private DateFormat tf;

	public HistoryAdapter(Activity activity, ArrayList<History> histories) {

		this.activity=activity;
		this.histories=histories;
		this.historyAdapter=this;
		
		layoutInflater =LayoutInflater.from(activity);

		Locale user_locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From Android N on, the configuration holds a list of locales, and the first one is
			// the user's preferred locale.
			user_locale = activity.getResources().getConfiguration().getLocales().get(0);
		}
		else{
			user_locale = activity.getResources().getConfiguration().locale;
		}
		
		// The day header shows the date and a row its time, each in the user's locale.
		df = DateFormat.getDateInstance(DateFormat.SHORT, user_locale);
		tf = DateFormat.getTimeInstance(DateFormat.SHORT, user_locale);
	}

	public int getCount() {
		return histories.size();
	}

	public Object getItem(int position) {
		return histories.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
    	// A new row is inflated only when no recycled view is passed in; otherwise the holder
    	// stored in its tag is reused.
    	if (convertView == null) {
    		layoutInflater=LayoutInflater.from(activity);

			// The theme is read only when a row is inflated, so a recycled row keeps the layout it
			// was first given.
			SharedPreferences sp  = activity.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
			String theme = sp.getString("sp_app_theme", "LIGHT");

			if(theme.equals("LIGHT")) {
				convertView = layoutInflater.inflate(R.layout.history_results, parent, false);
			}else{
				convertView = layoutInflater.inflate(R.layout.history_results_dark, parent, false);
			}

    		holder = new ViewHolder();
			holder.date 			= convertView.findViewById(R.id.history_date);
    		holder.url 	    		= convertView.findViewById(R.id.history_url);
			holder.title 			= convertView.findViewById(R.id.history_title);
			holder.buttonDelete		= convertView.findViewById(R.id.history_delete);
			holder.favicon 		 	= convertView.findViewById(R.id.history_favicon);
			holder.mainDateHistoryContainer	= convertView.findViewById(R.id.main_date_history_container);
			holder.mainDateHistory			= convertView.findViewById(R.id.main_date_history);
    		convertView.setTag(holder);
    	}else{
    		holder=(ViewHolder) convertView.getTag();
    	}

		final History history = histories.get(position);

		// The date header is set on every bind, because a recycled row may carry the visibility
		// set for another entry.
		if(history.isFirst()){
			holder.mainDateHistoryContainer.setVisibility(View.VISIBLE);
		}else{
			holder.mainDateHistoryContainer.setVisibility(View.GONE);
		}

		// Entries that cannot be removed have their delete button hidden.
		if(!history.isCanBeRemoved())
			holder.buttonDelete.setVisibility(View.GONE);
		else
			holder.buttonDelete.setVisibility(View.VISIBLE);

		holder.title.setText(history.getTitle());
		holder.url.setText(history.getUrl());

		// The same parsed date feeds both the row's time and the header's date.
		Date dateD=MyWOTCache.stringToDate(activity, history.getDate());
		
		holder.date.setText(tf.format(dateD));
		holder.mainDateHistory.setText(df.format(dateD));

		// The favicon is read from a file named after the entry's domain in WebViewActivity.path;
		// if it can't be loaded, favicon_empty is shown.
		Picasso.with(activity.getApplicationContext())
				.load("file:///" + WebViewActivity.path + "favicon_" + history.getDomain() + ".png")
				.error(R.drawable.favicon_empty)
				.into(holder.favicon);
		
		holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Action 0 deletes the entry. The callback then removes the row where the entry is
				// now, as rows may have moved since this one was bound; a second tap finds none.
				ManageHistoryAsyncTask manageHistoryAsyncTask= new ManageHistoryAsyncTask(activity, ManageHistoryAsyncTask.ACTION_REMOVE_ID, history, position, new OnHistoryInterface() {
					@Override
					public void onHistoryInterface(int bound, int action) {
						int row = histories.indexOf(history);
						if(row >= 0)
							HistoryAdapter.this.onHistoryInterface(row, action);
					}
				});
				manageHistoryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// The whole row container, not just the title, opens the entry.
		LinearLayout history_container=convertView.findViewById(R.id.history_container);
    	history_container.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {

				//Action to launch browsing for given URL
				WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.LOAD_URL, history.getUrl(), WebViewActivity.currentTabsId);
				//Action to close browsing window with history fragment
				WebViewActivity.sendResult(activity, "DO_ACTION", WebViewActivity.HIDE_HORIZONTAL_LINEAR, null, -1L);
				
				// The hosting activity is closed only while TATFragmentActivity reports that it is
				// running.
				if(TATFragmentActivity.isRunning && activity!=null)
					activity.finish();
			}
		});

		return convertView;
	}

	/**
	 * Caches the row's child views so that rebinding a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		TextView date,title,url,mainDateHistory;
		FancyButton buttonDelete;
		ImageView favicon;
		LinearLayout mainDateHistoryContainer;
	}

     /**
      * position must be a valid index into the list, or ArrayList.remove throws. Any action other
      * than ACTION_REMOVE_ID is ignored.
      */
     public void onHistoryInterface(int position, int action){
		 if(action==ManageHistoryAsyncTask.ACTION_REMOVE_ID){
	    	 histories.remove(position);
	    	 historyAdapter.notifyDataSetChanged();
		 }
     }
}
