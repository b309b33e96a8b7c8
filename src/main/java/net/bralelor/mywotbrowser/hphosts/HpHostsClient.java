package net.bralelor.mywotbrowser.hphosts;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Class to create a Http client calling the webservice to retrieve the new and to be removed domains
 */
class HpHostsClient {
	private static final String BASE_URL = "https://updates.example/MyWOT/hphoststapntrust/";

	/**
	 * One client is shared by every request made through this class.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(int version, AsyncHttpResponseHandler responseHandler) {
		// 30000 ms, which is 30 seconds. It is reapplied to the shared client before each request.
		client.setTimeout(30000);
		client.get(getAbsoluteUrl(version), responseHandler);
	}

	private static String getAbsoluteUrl(int version) {
		// The version is appended as-is, so version 6 requests BASE_URL followed by "6".
		return System.getProperty("hphosts.url", BASE_URL) + version;
	}
}
