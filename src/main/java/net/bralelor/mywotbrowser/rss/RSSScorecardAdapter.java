/*
 * Binds a list of RSSScorecardItem entries to rows showing title, description, link, creator and
 * date, with a translate button on each row. Rows are inflated from the light or dark layout
 * chosen by the sp_app_theme preference and reused through the ViewHolder stored in each row's
 * tag. The first press of a row's button sends the description to YandexQuery with this adapter as
 * callback; onTranslatedTextview then stores the decoded text on the item, marks it translated and
 * shown, and refreshes the list. Later presses only toggle which description is visible, read back
 * from the item flags on each bind.
 */
package net.bralelor.mywotbrowser.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import net.bralelor.mywotbrowser.R;
import net.bralelor.mywotbrowser.interfaces.OnTranslatedInterface;
import net.bralelor.mywotbrowser.utils.TATTools;
import net.bralelor.mywotbrowser.yandex.YandexQuery;

import org.json.JSONException;
import org.json.JSONObject;

class RSSScorecardAdapter extends BaseAdapter implements OnTranslatedInterface {
    /**
     * Static, so every construction replaces the list that all instances of this adapter read.
     */
    private static ArrayList<RSSScorecardItem> RSSScorecardItems;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Self-reference used inside the anonymous listeners, both as the translation callback and to
     * refresh the list.
     */
    private RSSScorecardAdapter rssScorecardAdapter;

    RSSScorecardAdapter(Context context, ArrayList<RSSScorecardItem> rssScorecardItems) {
        this.RSSScorecardItems = rssScorecardItems;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        rssScorecardAdapter = this;
    }

    @Override
    public int getCount() {
        return RSSScorecardItems.size();
    }

    @Override
    public Object getItem(int position) {
        return RSSScorecardItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position doubles as the ID, so IDs are not stable across list changes.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // The theme is read only when a row is first inflated; a recycled row keeps the layout it
        // was created with.
        if (convertView == null) {
            layoutInflater = LayoutInflater.from(context);

            SharedPreferences sharedPref = context.getSharedPreferences("WOT_BROWSER_PREF", Context.MODE_PRIVATE);
            String spAppTheme = sharedPref.getString("sp_app_theme", "LIGHT");
            if(spAppTheme.equals("LIGHT")){
                convertView = layoutInflater.inflate(R.layout.rss_item, parent, false);
            }else{
                convertView = layoutInflater.inflate(R.layout.rss_item_dark, parent, false);
            }

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.rss_title);
            holder.descriptionView = convertView.findViewById(R.id.rss_description);
            holder.descriptionTranslatedView = convertView.findViewById(R.id.rss_description_translated);
            holder.linkView = convertView.findViewById(R.id.rss_link);
            holder.creatorView = convertView.findViewById(R.id.rss_creator);
            holder.pubDateView = convertView.findViewById(R.id.rss_pubDate);
            holder.translateButton = convertView.findViewById(R.id.button_translate_comment);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The lowercased device locale is passed as the target language of the translation.
        final String currentLocale = TATTools.currentLocale(context).toLowerCase();

        final int pos = position;
        final RSSScorecardItem item = RSSScorecardItems.get(position);
        // Visibility is reset on every bind because a recycled row may still show the state of a
        // different item.
        if(item.isTranslationShowed()){
            holder.descriptionView.setVisibility(View.GONE);
            holder.descriptionTranslatedView.setVisibility(View.VISIBLE);
        }else{
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionTranslatedView.setVisibility(View.GONE);
        }

        holder.translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!item.isTranslated()){
                    // The button stays disabled until onTranslatedTextview re-enables it, so
                    // repeated taps do not start several requests for one row.
                    holder.translateButton.setEnabled(false);
                    try {
                        YandexQuery yandexQuery = new YandexQuery(rssScorecardAdapter);
                        yandexQuery.getYandexTextview(holder.descriptionTranslatedView, pos, RSSScorecardItems.get(pos).getDescription(), currentLocale);
                    } catch (JSONException e) {
                        // On a JSONException the original description is put back as plain text,
                        // without HTML parsing.
                        holder.descriptionView.setText(RSSScorecardItems.get(pos).getDescription());
                        e.printStackTrace();
                    }
                }else{
                    // Already translated: toggle between original and translated text
                    item.setTranslationShowed(!item.isTranslationShowed()?true:false);
                    rssScorecardAdapter.notifyDataSetChanged();
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Html.fromHtml with a mode flag exists from API 24; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.titleView.setText(Html.fromHtml(RSSScorecardItems.get(position).getTitle(), Html.FROM_HTML_MODE_LEGACY));
            holder.descriptionView.setText(Html.fromHtml(RSSScorecardItems.get(position).getDescription(), Html.FROM_HTML_MODE_LEGACY));
            holder.descriptionTranslatedView.setText(Html.fromHtml(RSSScorecardItems.get(position).getDescriptionTranslated(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.titleView.setText(Html.fromHtml(RSSScorecardItems.get(position).getTitle()));
            holder.descriptionView.setText(Html.fromHtml(RSSScorecardItems.get(position).getDescription()));
            holder.descriptionTranslatedView.setText(Html.fromHtml(RSSScorecardItems.get(position).getDescriptionTranslated()));
        }
        holder.linkView.setText(RSSScorecardItems.get(position).getLink());
        holder.creatorView.setText(RSSScorecardItems.get(position).getCreator());
        holder.pubDateView.setText(RSSScorecardItems.get(position).getPubDate());

        return convertView;
    }

    @Override
    public void onTranslatedTextview(TextView textView, int position, String translatedResult, Boolean error) {
        // The holder of the row whose translated text view was passed to the query (the row's
        // root carries it). Its button is re-enabled whether or not the request failed.
        ViewHolder holder = (ViewHolder) ((View) textView.getParent()).getTag();
        holder.translateButton.setEnabled(true);

        try {
            if (!error) {

                // If text holds an array, getString returns its JSON text, for example ["Hola"],
                // which is why brackets, escaped quotes and escaped slashes are stripped below.
                JSONObject jsonObj = new JSONObject(translatedResult);
                String res  = jsonObj.getString("text");

                try {
                    // Only well-formed escapes survive decoding: a % not followed by two hex
                    // digits becomes %25 and + becomes %2B, so URLDecoder neither throws nor turns
                    // + into a space. For example, 50% + %41 becomes 50%25 %2B %41 and decodes to
                    // 50% + A.
                    res = res.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                    res = res.replaceAll("\\+", "%2B");
                    res = URLDecoder.decode(res, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Setting both flags makes later button presses toggle instead of requesting
                // again, and makes getView show the translated view on rebind.
                RSSScorecardItems.get(position).setIsTranslated(true);
                RSSScorecardItems.get(position).setTranslationShowed(true);
                holder.descriptionView.setVisibility(View.GONE);
                holder.descriptionTranslatedView.setVisibility(View.VISIBLE);

                // For example, ["Say \"hi\" \/ bye &amp; go"] becomes: Say "hi" / bye & go.
                res = res.replace("[\"", "")
                        .replace("\"]", "")
                        .replace("\\\"", "\"")
                        .replace("\\/", "/")
                        .replace("&amp;", "&");

                RSSScorecardItems.get(position).setDescriptionTranslated(res);

                // The refresh rebinds every visible row, which passes the stored translation
                // through Html.fromHtml.
                rssScorecardAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds one row's view lookups so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView pubDateView;
        TextView titleView;
        TextView linkView;
        TextView descriptionView;
        TextView descriptionTranslatedView;
        TextView creatorView;
        FancyButton translateButton;
    }
}
