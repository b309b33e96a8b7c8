/*
 * Shows the whitelisted script domains in a list that loads page by page and can be filtered
 * through a search field. onCreateView starts an unfiltered first load. Typing in the field, or
 * its editor action, empties the list, cancels the current task and starts a new one for the
 * field's text. Scrolling to the last row asks for the next page once the last task has finished
 * and more rows exist. Each result comes back to onGetWhiteListScriptInterface, which appends the
 * rows and either sets a new adapter or refreshes the one already shown. The list, the reported
 * total and the current task are the state these paths share.
 */
package net.bralelor.mywotbrowser.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.asynctask.GetWhiteListScriptAsyncTask;
import net.bralelor.mywotbrowser.interfaces.OnGetWhiteListScriptInterface;
import net.bralelor.mywotbrowser.sqlite.TATWhiteListScript;
import net.bralelor.mywotbrowser.whitelist.WhiteListScript;
import net.bralelor.mywotbrowser.whitelist.WhiteListScriptAdapter;

public class WhiteListScriptFragment extends Fragment implements OnGetWhiteListScriptInterface{

	public Context activity;
	private LinearLayout layout;
	private EditText search;
	/**
	 * Each new query replaces this list, so its being empty is what tells the callback a first
	 * page has arrived.
	 */
	private static ArrayList<WhiteListScript> whiteListScripts;
	private ListView lv_whiteList;
	private RelativeLayout loader;
	private View rootView;
	/**
	 * The total number of matching rows, as reported by the last callback. It stays 0 until the
	 * first result arrives, so onScroll requests nothing before that.
	 */
	private int totalCount=0;
	/**
	 * The last load started. A new query cancels it, so an older query's rows never reach the new
	 * list, and onScroll asks for the next page only once it has finished.
	 */
	private GetWhiteListScriptAsyncTask getWhiteListScriptAsyncTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity=getActivity();
		rootView = inflater.inflate(R.layout.fragment_whitelist, container, false);
		loader=rootView.findViewById(R.id.loading_next);
		search=rootView.findViewById(R.id.searchfield_whitelist);
		lv_whiteList=rootView.findViewById(R.id.lv_whitelist);
		layout=rootView.findViewById(R.id.lv_whitelist_container);


		// The cast needs the field's background to be a shape drawable; its border becomes a 3
		// pixel teal stroke.
		final GradientDrawable shape = (GradientDrawable) search.getBackground();
		int borderWidth = 3;
		shape.setStroke(borderWidth, ContextCompat.getColor(activity, R.color.teal));

		whiteListScripts=new ArrayList <>();

		Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);
		if(dr!=null){
			// The cast needs ic_action_remove to be a bitmap drawable. It is scaled to a square of
			// WebViewActivity.sizeInDp on each side before it is set as the field's right-hand
			// drawable.
			Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
			Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
			search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		}else{
			search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_remove, 0);
		}

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {

				// The old list stays attached to the adapter, so the rows shown do not change
				// until the callback sets a new adapter.
				whiteListScripts=new ArrayList <>();

				getWhiteListScriptAsyncTask.cancel(false);
				// The third argument is the number of rows already loaded, 0 here for a fresh
				// query; the fourth is the page size.
				getWhiteListScriptAsyncTask=new GetWhiteListScriptAsyncTask(getActivity(), v.getText().toString(), 0, WebViewActivity.visibleElementByPage, WhiteListScriptFragment.this);
				getWhiteListScriptAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				// Only the editor action hides the list behind the loading panel; the callback
				// shows the list again and hides the panel.
				RelativeLayout loading=rootView.findViewById(R.id.loadingPanel);
				layout.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);

				return true;
			}
		});

		search.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// getCompoundDrawables returns left, top, right and bottom in that order, so index
				// 2 is the icon at the end of the field.
				final int DRAWABLE_RIGHT = 2;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release that lands within one icon width of the field's right edge clears
					// a non-empty field. The empty text then reaches onTextChanged, which reloads
					// the unfiltered list.
					if (search.length()>0 && event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						//Search was cleared
						search.setText("");
						return true;
					}else
						return false;
				}
				return false;
			}
		});

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// count is the number of characters this change inserted. When it is 0, for a
				// deletion or a clear, and the drawable can't be loaded, the fallback icon is the
				// search icon instead of the remove icon.
				if (count>0) {

					Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);
					if(dr!=null){
						Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
						Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
						search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
					}else{
						search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_remove, 0);
					}

				}else{

					Drawable dr = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_remove);
					if(dr!=null){
						Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
						Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, WebViewActivity.sizeInDp, WebViewActivity.sizeInDp, true));
						search.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
					}else{
						search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_search, 0);
					}

				}
				// Every edit starts a new query from offset 0, including the clear done by the
				// touch listener above.
				whiteListScripts=new ArrayList <>();
				getWhiteListScriptAsyncTask.cancel(false);
				getWhiteListScriptAsyncTask=new GetWhiteListScriptAsyncTask(getActivity(), s.toString(), 0, WebViewActivity.visibleElementByPage, WhiteListScriptFragment.this);
				getWhiteListScriptAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		lv_whiteList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {

				// Once every row is loaded, or while a load is pending, scrolling does nothing,
				// including keeping the loader in its current state.
				if(totalCount>totalItemCount && getWhiteListScriptAsyncTask.getStatus()==AsyncTask.Status.FINISHED){
					// The next page is requested only when the last visible row is the last loaded
					// one. For example, with 20 rows loaded, 12 of them visible from row 8 and a
					// total of 35, 8 + 12 = 20, so a load starts at offset 20.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						loader.setVisibility(View.VISIBLE);

						// No cancel is needed here, because the check above passes only for a task
						// that has finished.
						getWhiteListScriptAsyncTask=new GetWhiteListScriptAsyncTask(getActivity(), search.getText().toString(), totalItemCount, WebViewActivity.visibleElementByPage, WhiteListScriptFragment.this);
						getWhiteListScriptAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else {
						loader.setVisibility(View.GONE);
					}
				}
			}
		});

		// The listeners above call cancel and getStatus on this field, and it holds a task from
		// this line on.
		getWhiteListScriptAsyncTask=new GetWhiteListScriptAsyncTask(getActivity(), "", 0, WebViewActivity.visibleElementByPage, WhiteListScriptFragment.this);
		getWhiteListScriptAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	@Override
	public void onGetWhiteListScriptInterface(ArrayList<TATWhiteListScript> TATWhiteListScripts, int totalCount) {

		// onScroll compares this total with the loaded row count to decide whether more pages
		// exist.
		this.totalCount=totalCount;
		RelativeLayout loading=rootView.findViewById(R.id.loadingPanel);
		// A first page gets a new adapter; a next page is added to the list already shown.
		boolean firstPage=whiteListScripts.isEmpty();

		if(TATWhiteListScripts!=null){
			for(TATWhiteListScript script : TATWhiteListScripts){

				WhiteListScript whiteList=new WhiteListScript();
				whiteList.setDate(script.getDate());
				whiteList.setDomain(script.getDomain());
				// Only the value 1 marks the whole domain; any other value gives false.
				if(script.getAllSubDomains()==1){
					whiteList.setWholeDomain(true);
				}else{
					whiteList.setWholeDomain(false);
				}

				whiteListScripts.add(whiteList);

			}
		}

		// firstPage was computed before the rows were appended. An empty first page still installs
		// a new, empty adapter, which clears the results of the previous query.
		if(firstPage){
			WhiteListScriptAdapter whiteListScriptAdapter= new WhiteListScriptAdapter(getActivity(), whiteListScripts);
			lv_whiteList.setAdapter(whiteListScriptAdapter);
			whiteListScriptAdapter.notifyDataSetChanged();
		}else{
			((WhiteListScriptAdapter) lv_whiteList.getAdapter()).notifyDataSetChanged();
		}

		// All three indicators are reset on every result, whether it came from a first page or a
		// later one.
		layout.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		loader.setVisibility(View.GONE);
	}
}
