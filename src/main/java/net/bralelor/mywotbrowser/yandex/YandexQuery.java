package net.bralelor.mywotbrowser.yandex;

import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.bralelor.mywotbrowser.interfaces.OnTranslatedInterface;

import org.json.JSONException;

/**
 * Asks a translation web service for one text and hands the answer to the listener, on the thread
 * that started the query. A successful answer is JSON whose "text" key holds an array with the
 * translated text, for example {"code":200,"lang":"en-fr","text":["Bonjour"]}.
 */
public class YandexQuery {

    private static final String BASE_URL = "https://translate.example/api/v1/translate";

    private static AsyncHttpClient client = new AsyncHttpClient();

    private OnTranslatedInterface listener;

    public YandexQuery(OnTranslatedInterface listener) {
        this.listener = listener;
    }

    /**
     * Requests BASE_URL?lang=targetLang&text=text. The system property "translate.url", when set,
     * replaces BASE_URL. The listener gets the response body with error false, or an empty string
     * with error true when the request fails.
     */
    public void getYandexTextview(final TextView textView, final int position, String text, String targetLang)
            throws JSONException {
        RequestParams params = new RequestParams();
        params.put("lang", targetLang);
        params.put("text", text);

        client.get(System.getProperty("translate.url", BASE_URL), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                listener.onTranslatedTextview(textView, position, new String(response), false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                listener.onTranslatedTextview(textView, position, "", true);
            }
        });
    }
}
