/*
 * Binds a list of saved feeds to rows that show the title, URL, total count and unread count, and
 * turns long presses into an edit dialog. The list sits in a static field. The dialog's delete
 * branch edits that field directly and then calls notifyDataSetChanged, so getCount and getView
 * see the removal at once. A tap on a row's right side opens WebViewActivity with the feed id. A
 * long press lets the user rename, retag or delete the feed, and writes the change through
 * TATRSSDAO on the database opened from TATSqlite.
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATRSS;
import net.bralelor.mywotbrowser.sqlite.TATRSSDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

public class RSSAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	/**
	 * Static, so every RSSAdapter instance reads and edits the list passed to the most recent
	 * constructor.
	 */
	private static ArrayList<TATRSS> TATRSSes;

	private Activity activity;
	private Context context;
	/**
	 * A self reference, so the anonymous dialog listeners can call notifyDataSetChanged on this
	 * adapter.
	 */
	private RSSAdapter rssAdapter;

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView titleView;
		TextView url;
		TextView rss_total;
		TextView rss_new;
		LinearLayout newContainer;
		LinearLayout rssRightContainer;
	}

	/**
	 * context must be an Activity: the cast here throws otherwise, and the feed screen and dialogs
	 * are started from it.
	 */
	public RSSAdapter(Context context, ArrayList<TATRSS> TATRSSes) {
		super();
		RSSAdapter.TATRSSes = TATRSSes;
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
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
		// Ids are positions, so they shift when a feed is deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// The theme is read only when a row is inflated, so a recycled row keeps the layout it was
		// built with.
		if (convertView == null) {

			// layout to use
			layoutInflater = LayoutInflater.from(context);

			// The preference defaults to LIGHT, and any other stored value selects the dark
			// layout.
			SharedPreferences sharedpreferences = context.getSharedPreferences(
					"WOT_BROWSER_PREF", Context.MODE_PRIVATE);

			// get current apptheme
			String userAppTheme = sharedpreferences.getString("sp_app_theme",
					"LIGHT");

			if (userAppTheme.equals("LIGHT")) {

				convertView = layoutInflater.inflate(R.layout.rss_results,
						parent, false);
			} else {

				convertView = layoutInflater.inflate(R.layout.rss_results_dark,
						parent, false);
			}

			holder = new ViewHolder();

			// holder variables
			holder.titleView = convertView
					.findViewById(R.id.rss_title);

			holder.url = convertView.findViewById(R.id.rss_url);
			holder.rss_total = convertView.findViewById(R.id.rss_total);
			holder.rss_new = convertView.findViewById(R.id.rss_count);
			holder.newContainer = convertView.findViewById(R.id.new_container);
			holder.rssRightContainer = convertView.findViewById(R.id.rss_right_container);

			convertView.setTag(holder);
		}

		else {
			// if exist, we get its views
			holder = (ViewHolder) convertView.getTag();
		}

		final TATRSS item = TATRSSes.get(position);

		holder.rss_total.setText(String.valueOf(item.getTotal()));
		holder.rss_new.setText(String.valueOf(item.getUnread()));

		// Listeners are set on every bind, replacing those left by the item the recycled row
		// showed before.
		holder.rssRightContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(activity, WebViewActivity.class);
				// WebViewActivity receives only the feed id, in the rssId extra.
				intent.putExtra("rssId", item.getId());
				activity.startActivity(intent);
			}
		});

		holder.rssRightContainer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);

				// The dialog is built in code: a title field, a tag field and the inflated delete
				// checkbox, stacked vertically.
				final TextView title = new TextView(activity);
				title.setText(activity.getString(R.string.title));

				final EditText titleText = new EditText(activity);

				final TextView tag = new TextView(activity);
				final View checkBoxView = View.inflate(activity, R.layout.dialog_custom_rss_deleted, null);
				final CheckBox checkbox_deleted = checkBoxView.findViewById(R.id.checkbox_deleted);
				tag.setText("TAG");

				final EditText tagText = new EditText(activity);

				AlertDialog.Builder builder;

				// The dialog colours follow WebViewActivity.userAppTheme, not the stored
				// preference that the row layouts use.
				if (WebViewActivity.userAppTheme.equals("LIGHT")) {
					checkbox_deleted.setTextColor(ContextCompat.getColor(activity,
							R.color.black));
					titleText.setHintTextColor(ContextCompat.getColor(activity,
							R.color.black));
					tagText.setHintTextColor(ContextCompat.getColor(activity,
							R.color.black));
					builder = new AlertDialog.Builder(new ContextThemeWrapper(
							activity, R.style.lightDialog));
					titleText.setTextColor(ContextCompat.getColor(activity,
							R.color.black));
					tagText.setTextColor(ContextCompat.getColor(activity,
							R.color.black));

				} else {
					checkbox_deleted.setTextColor(ContextCompat.getColor(activity,
							R.color.dark_text_color));
					titleText.setHintTextColor(ContextCompat.getColor(activity,
							R.color.dark_text_color));
					tagText.setHintTextColor(ContextCompat.getColor(activity,
							R.color.dark_text_color));
					titleText.setTextColor(ContextCompat.getColor(activity,
							R.color.dark_text_color));
					tagText.setTextColor(ContextCompat.getColor(activity,
							R.color.dark_text_color));
					builder = new AlertDialog.Builder(new ContextThemeWrapper(
							activity, R.style.darkDialog));
				}

				layout.addView(title);
				layout.addView(titleText);
				layout.addView(tag);
				layout.addView(tagText);
				layout.addView(checkBoxView);

				// This is 25 dp in pixels: with density 2.0, the padding is 50 px on every side.
				float scale = context.getResources().getDisplayMetrics().density;
				int margin = (int)(25 * scale);

				layout.setPadding(margin, margin, margin, margin);
				builder.setView(layout);

				// A title or tag equal to the URL is treated as unset and shown as an empty field.
				if(item.getUrl().equals(item.getTitle())) {
					titleText.setText("");
				}else {
					titleText.setText(item.getTitle());
				}

				if(item.getUrl().equals(item.getTag())) {
					tagText.setText("");
				}else {
					tagText.setText(item.getTag());
				}

				// Puts the cursor at the end of any prefilled text.
				titleText.setSelection(titleText.getText().length());
				tagText.setSelection(tagText.getText().length());

				// The dialog is not cancelable, so it closes only through OK or Cancel, and both
				// hide the keyboard.
				builder.setCancelable(false)

						.setPositiveButton(activity.getString(R.string.alert_not_default_ok),

								new DialogInterface.OnClickListener() {

									public void onClick(final DialogInterface dialog,
														final int id) {

										SQLiteDatabase db = TATSqlite
												.getInstance(activity, "tap_and_trust",
														null, TATSqlite.DB_VERSION).open();

										// Delete takes priority: when the box is checked, the
										// typed title and tag are ignored.
										if(checkbox_deleted.isChecked()) {

											TATRSSDAO tatRSSDAO = new TATRSSDAO(activity,
													db);

											tatRSSDAO.removeEntry(item.getId());

											// position is the one captured when this row was
											// bound. It is removed from the shared list, and the
											// adapter is then told to redraw.
											TATRSSes.remove(position);
											rssAdapter.notifyDataSetChanged();

										}else {
											// Both fields must be non-blank after trimming. If
											// either is blank, nothing is saved and the dialog
											// still closes.
											if(!titleText.getText().toString().trim().equals("") && !tagText.getText().toString().trim().equals("")) {

												// The shown item is changed in place with the
												// trimmed values, then written with updateRSS.
												item.setTitle(titleText.getText().toString().trim());
												item.setTag(tagText.getText().toString().trim());

												TATRSSDAO tatRSSDAO = new TATRSSDAO(activity,
														db);

												tatRSSDAO.updateRSS(item);

												rssAdapter.notifyDataSetChanged();
											}
										}

										InputMethodManager imm = (InputMethodManager)activity.getSystemService(
												Context.INPUT_METHOD_SERVICE);
										// Uses the title field's window token, since the keyboard
										// belongs to the dialog's window.
										imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
									}
								})
						.setNegativeButton(activity.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
														int id) {

										InputMethodManager imm = (InputMethodManager)activity.getSystemService(
												Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);

										dialog.cancel();

									}
								});

				final AlertDialog alert = builder.create();

				// getWindow can return null, hence the check. The visible soft-input state opens
				// the keyboard together with the dialog.
				if (alert.getWindow() != null) {

					alert.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}

				alert.show();

				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});

		// Even an empty listener makes the row handle its own taps, so only the right container
		// reacts to a tap.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// INVISIBLE keeps the badge's space, so rows line up whether or not they have unread
		// items.
		if(item.getUnread() > 0) {
			holder.newContainer.setVisibility(View.VISIBLE);

		}else {
			holder.newContainer.setVisibility(View.INVISIBLE);

		}

		holder.titleView.setText(item.getTitle());
		holder.url.setText(item.getUrl());

		return convertView;
	}

}
