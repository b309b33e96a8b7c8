/*
 * Fetches a list of domain changes from the server and merges it into the single stored domain
 * list. The HTTP response is handled first on the client callback. A new thread then parses the
 * JSON, removes and adds domains against the stored row, and refreshes the static list and count
 * that the browser reads. Every path that reaches a result reports it once through a local
 * broadcast, except when the response bytes cannot be turned into a string.
 */
package net.bralelor.mywotbrowser.hphosts;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bralelor.mywotbrowser.actions.TATWebViewClient;
import net.bralelor.mywotbrowser.activities.WebViewActivity;
import net.bralelor.mywotbrowser.sqlite.TATHpHosts;
import net.bralelor.mywotbrowser.sqlite.TATHpHostsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;
import net.bralelor.mywotbrowser.utils.TATTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class calling the service to retrieve the potentially unwanted list of domains
 */
public class GetTrackingDomains {

	/**
	 * Values of the "updated" extra in the UPDATE_RESULT broadcast. DB_UPDATE_NONE is sent when
	 * the body's code is not 200 or the server has no newer version. DB_UPDATE_FAILED is sent when
	 * the HTTP call fails or the body is not the expected JSON.
	 */
	public static final int DB_UPDATE_SUCCESS = 1;
	public static final int DB_UPDATE_NONE = 0;
	public static final int DB_UPDATE_FAILED = -1;
	/**
	 * Written on the callback before the worker thread starts, so the thread sees the full body.
	 */
	private String str_response;
	private JSONObject jObject;
	private HpHostsUpdateService hpHostsUpdateService;

	GetTrackingDomains(HpHostsUpdateService hpHostsUpdateService) {
		this.hpHostsUpdateService = hpHostsUpdateService;
	}

	/**
	 * The request URL ends with the given version; this version is also the lower bound checked
	 * against the server's current_version.
	 */
	void getTrackingDomainsService(final int version) throws JSONException {

		HpHostsClient.get(version, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					// Uses the platform default charset. If this throws, the method returns
					// without sending any broadcast.
					str_response = new String(response);
				} catch (Exception e) {
					return;
				}

				// JSON parsing and database work run off the callback thread.
				Thread t = new Thread() {

					@Override
					public void run() {
						try {
							jObject = new JSONObject(str_response);
							int code = jObject.getInt("code");
							if (code != 200) {
								sendResult(DB_UPDATE_NONE);
								return;
							}
							int new_version = jObject.getInt("current_version");
							// For example, if version 5 is requested and the server reports 4,
							// nothing changes; a reported 5 or higher goes on to the merge.
							if (new_version < version) {
								sendResult(DB_UPDATE_NONE);
								return;
							}

							// getJSONArray throws JSONException when a key is missing, which leads
							// to DB_UPDATE_FAILED.
							JSONArray new_domains = jObject.getJSONArray("new_domains");
							JSONArray removed_domains = jObject.getJSONArray("removed_domains");
							List<String> new_domains_list = new ArrayList<String>();
							if (new_domains != null && new_domains.length() > 0) {
								for (int i = 0; i < new_domains.length(); i++) {
									new_domains_list.add(new_domains.getString(i));
								}
							}

							List<String> removed_domains_list = new ArrayList<String>();
							if (removed_domains != null && removed_domains.length() > 0) {
								for (int i = 0; i < removed_domains.length(); i++) {
									removed_domains_list.add(removed_domains.getString(i));
								}
							}

							SQLiteDatabase db = TATSqlite
									.getInstance(hpHostsUpdateService, "tap_and_trust", null, TATSqlite.DB_VERSION)
									.open();
							// Reads the id of the current row and then loads it; a null row means
							// nothing has been stored yet.
							int current_id = new TATHpHostsDAO(hpHostsUpdateService, db).getCurrentIdInDB();

							TATHpHosts storedHosts = new TATHpHostsDAO(hpHostsUpdateService, db).getCurrentValueindDB(current_id);

							// test if the database already has entries
							if (storedHosts != null) {
								try {

									String[] domains = TATTools.unserialize_string(storedHosts.getDomain());
									List<String> dblist = new ArrayList<String>(Arrays.asList(domains));
									if (removed_domains_list.size() > 0) {
										// For example, stored [a, b, c] with removed [b] and new
										// [d] gives [a, c, d].
										dblist.removeAll(removed_domains_list);
									}

									if (new_domains_list.size() > 0) {
										dblist.addAll(new_domains_list);
									}

									String[] str_domains = dblist.toArray(new String[0]);

									// clear static field in TATWebViewclient and
									// loads the new one
									TATWebViewClient.hpHostDomainsAsList = Arrays.asList(str_domains);

									// The row is written only when at least one domain was added
									// or removed; otherwise its version stays as it was.
									if (new_domains_list.size() > 0 || removed_domains_list.size() > 0) {
										new TATHpHostsDAO(hpHostsUpdateService, db).updateDomains(
												TATTools.serialize_string(str_domains), new_version, String.valueOf(current_id));
									}
								} catch (Exception e) {

								}
							} else {

								// With no stored row, only the new domains form the first row.
								String[] str_domains = new_domains_list.toArray(new String[0]);
								TATWebViewClient.hpHostDomainsAsList = Arrays.asList(str_domains);
								new TATHpHostsDAO(hpHostsUpdateService, db).insertDomains(TATTools.serialize_string(str_domains),
										new_version);
							}

							// update the hosts count in WebviewActivity
							try {
								// Re-reads the row just written so that the count reflects what is
								// in the database.
								int id = new TATHpHostsDAO(hpHostsUpdateService, db).getCurrentIdInDB();
								String[] storedDomains = TATTools.unserialize_string(new TATHpHostsDAO(hpHostsUpdateService, db)
										.getCurrentValueindDB(id).getDomain());
								WebViewActivity.countEntriesHpHosts = storedDomains.length;

								// updates the update time
								new TATHpHostsDAO(hpHostsUpdateService, db).updateDateCheck(String.valueOf(id));
							} catch (Exception e) {

							}

						} catch (JSONException e) {
							// Bad or incomplete JSON stops all later steps, and the method returns
							// before the success broadcast.
							sendResult(DB_UPDATE_FAILED);
							return;
						}
						// Exceptions inside the inner blocks are swallowed, so this is reached
						// whenever the JSON was read without error.
						sendResult(DB_UPDATE_SUCCESS);
					}
				};
				t.start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				sendResult(DB_UPDATE_FAILED);
			}

		});
	}

	/**
	 * Receivers listen for UPDATE_RESULT and read the int extra "updated".
	 */
	private void sendResult(int result) {
		Intent intent = new Intent(HpHostsUpdateService.UPDATE_RESULT);
		intent.putExtra("updated", result);
		LocalBroadcastManager.getInstance(hpHostsUpdateService).sendBroadcast(intent);
	}
}
