/*
 * Runs one whois lookup off the UI thread, sending the domain followed by CRLF to the given whois
 * server on port 43, the standard whois port. Any exception is swallowed, leaving the result null.
 * The listener then gets that result together with the call value, passed back unchanged.
 */
package net.bralelor.mywotbrowser.asynctask;

import android.os.AsyncTask;

import net.bralelor.mywotbrowser.interfaces.OnWhoisResult;
import net.bralelor.mywotbrowser.utils.TATTools;

public class WhoisAsyncTask extends AsyncTask<Void, Void, Void> {

    private String domain;
    private String whoisDomain;
    private OnWhoisResult listener;
    private int call;
    private String whoisFinalResutFirst = null;

    public WhoisAsyncTask(String whoisDomain, String domain, int call, OnWhoisResult listener) {
        this.domain = domain;
        this.whoisDomain = whoisDomain;
        this.listener = listener;
        this.call = call;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            whoisFinalResutFirst = TATTools.performWhoisQuery(whoisDomain, 43, domain + "\r\n");
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onWhoisResut(whoisFinalResutFirst, call);
    }

}
