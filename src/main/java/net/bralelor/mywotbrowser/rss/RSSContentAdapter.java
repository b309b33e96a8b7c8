/*
 * Shows the items of one feed. Each item is stored as a raw XML fragment, and getView parses it
 * with jsoup on every bind. Whether a fragment is RSS or Atom decides which elements give the
 * title, link, author, description and date, and which date pattern is expected. The date is
 * reformatted for the user's locale, the text fields are rendered as HTML, and tapping the row or
 * its URL asks WebViewActivity to load the item's link.
 */
package net.bralelor.mywotbrowser.rss;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATRSSContent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class RSSContentAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	/**
	 * Static, so all instances share the list passed to the latest constructor.
	 */
	private static ArrayList<TATRSSContent> TATRSSContents;
	private Activity activity;
	private Context context;

	static class ViewHolder {
		TextView titleView;
		TextView pubDateView;
		TextView description;
		TextView rss_url;
		TextView creatorView;
		LinearLayout rss_content_container;

	}

	public RSSContentAdapter(Context context,
			ArrayList<TATRSSContent> TATRSSContents) {
		super();
		RSSContentAdapter.TATRSSContents = TATRSSContents;
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
		// Cast here, so context must be an Activity.
		activity = (Activity) context;
	}

	@Override
	public int getCount() {
		return TATRSSContents.size();
	}

	@Override
	public Object getItem(int position) {
		return TATRSSContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

			// layout to use
			layoutInflater = LayoutInflater.from(context);

			SharedPreferences sharedpreferences = context.getSharedPreferences(
					"WOT_BROWSER_PREF", Context.MODE_PRIVATE);

			// get current apptheme
			String userAppTheme = sharedpreferences.getString("sp_app_theme",
					"LIGHT");

			// Both branches inflate the same layout, so the theme does not change these rows.
			if (userAppTheme.equals("LIGHT")) {

				convertView = layoutInflater.inflate(R.layout.rss_content,
						parent, false);
			} else {

				convertView = layoutInflater.inflate(R.layout.rss_content,
						parent, false);
			}

			holder = new ViewHolder();

			// holder variables
			holder.titleView = convertView
					.findViewById(R.id.rss_title);

			holder.description = convertView
					.findViewById(R.id.rss_description);

			holder.creatorView = convertView
					.findViewById(R.id.rss_creator);

			holder.pubDateView = convertView
					.findViewById(R.id.rss_pubDate);

			holder.rss_url = convertView
					.findViewById(R.id.rss_url);
			holder.rss_content_container = convertView
					.findViewById(R.id.rss_content_container);

			convertView.setTag(holder);
		}

		else {
			// if exist, we get its views
			holder = (ViewHolder) convertView.getTag();
		}

		final TATRSSContent item = TATRSSContents.get(position);

		// The XML parser keeps tag names such as pubDate in their case and keeps the text inside
		// link, which HTML parsing rules would not.
		Element doc = Jsoup.parse(item.getContent(), "",
				Parser.xmlParser());

		String date;

		DateFormat originalFormat;

		final String linkUrl;

		String title;

		String description;

		String creator;

		// Check if it's an RSS or an ATOM
		if (!doc.select("description").toString().equals("")) {

			// This is a RSS.
			date = doc.select("pubDate").text();

			// RFC 822 style: weekday, day, month name, year, time and a numeric zone such as
			// +0000. The English locale lets the day and month names parse on any device.
			originalFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",
					Locale.ENGLISH);

			// Strict parsing raises ParseException on an out-of-range field, such as day 32,
			// instead of rolling it over.
			originalFormat.setLenient(false);

			// the creator is the element following pubDate
			Elements pubDates = doc.select("pubDate");
			// The creator is taken from the element right after the first pubDate, and is empty
			// when there is no pubDate or nothing follows it.
			Element pubDate = pubDates.first();

			creator = pubDate == null || pubDate.nextElementSibling() == null ? ""
					: pubDate.nextElementSibling().text();
			// text() joins the text of all matching elements with spaces and decodes entities, so
			// escaped markup in the feed reaches Html.fromHtml as real tags.
			description = doc.select("description").text();
			// In RSS, the link is the element's text.
			linkUrl = doc.select("link").text();
			title = doc.select("title").text();
		}else {

			// This is an ATOM.
			date = doc.select("published").text();

			// Atom dates carry an RFC 3339 zone: "Z" or an offset such as "+01:00".
			originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",
					Locale.US);

			originalFormat.setLenient(false);
			creator = "";

			try {

				creator = doc.select("author").text();
			} catch (Exception e) {

			}
			description = doc.select("content").text();
			// In Atom, the link is the href attribute, taken from the first matched element that
			// has one.
			linkUrl = doc.select("link ").attr("href");
			title = doc.select("title").text();
		}

		Locale user_locale;

		// From Android N, the first locale in the user's list is used; earlier versions have a
		// single locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			user_locale = context.getResources().getConfiguration()
					.getLocales().get(0);
		} else {
			user_locale = context.getResources().getConfiguration().locale;
		}

		// the user locale
		DateFormat targetFormat = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, user_locale);

		targetFormat.setLenient(false);

		holder.rss_url.setText(linkUrl);

		holder.rss_content_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// -1 is passed as the web view id.
				WebViewActivity.sendResult(activity,
						"DO_ACTION", WebViewActivity.LOAD_URL,
						linkUrl,
						-1L);

			}
		});

		holder.rss_url.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				WebViewActivity.sendResult(activity,
						"DO_ACTION", WebViewActivity.LOAD_URL,
						linkUrl,
						-1L);

			}
		});

		try {

			// Html.fromHtml with a mode flag exists from Android N; older versions use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				holder.titleView.setText(Html.fromHtml(title,
						Html.FROM_HTML_MODE_LEGACY));
				holder.description.setText(Html.fromHtml(description,
						Html.FROM_HTML_MODE_LEGACY));
				holder.creatorView.setText(Html.fromHtml(creator,
						Html.FROM_HTML_MODE_LEGACY));

			} else {
				holder.titleView.setText(Html.fromHtml(title));
				holder.description.setText(Html.fromHtml(description));
				holder.creatorView.setText(Html.fromHtml(creator));
			}

			// When the date does not parse, the exception is only logged and the row shows the
			// date as the feed wrote it.
			Date dateF = originalFormat.parse(date);

			holder.pubDateView.setText(targetFormat.format(dateF));

		} catch (ParseException e) {
			holder.pubDateView.setText(date);
			e.printStackTrace();
		}

		return convertView;
	}

}
