package net.bralelor.mywotbrowser.hphosts;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;

import net.bralelor.mywotbrowser.sqlite.TATHpHostsDAO;
import net.bralelor.mywotbrowser.sqlite.TATSqlite;

import org.json.JSONException;

/**
 * The service running in the background to check for new or removed hosts to potentially unwanted domains
 */
public class HpHostsUpdateService extends Service {
	private Context context;
	/**
	 * Never reset, so the three extra reads are shared across all start commands for the lifetime
	 * of this service instance.
	 */
	private int retry = 0;
	HpHostsUpdateService hpHostsUpdateService;
	// Broadcast action carrying the update result
	public static final String UPDATE_RESULT = "update-database";
	Handler handler;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate() {
		handler = new Handler();
		super.onCreate();
		context = this;
		hpHostsUpdateService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service cannot be bound and is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// check version number before call
		SQLiteDatabase db = TATSqlite.getInstance(context, "tap_and_trust", null, TATSqlite.DB_VERSION).open();

		// -1 signals a failed read, which is retried up to three more times. If it stays -1, the
		// version after the increment is 0.
		int version = new TATHpHostsDAO(context, db).getLastVersionInDB();
		// retry if something goes wrong during last version record and use
		// current version
		while (version == -1 && retry < 3) {
			version = new TATHpHostsDAO(context, db).getLastVersionInDB();
			retry++;
		}

		// add 1 to the current version
		version++;

		try {
			// Returns immediately. The result is delivered through the UPDATE_RESULT broadcast.
			new GetTrackingDomains(hpHostsUpdateService).getTrackingDomainsService(version);
		} catch (JSONException e) {

		}
		// Android does not restart the service with this command if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
