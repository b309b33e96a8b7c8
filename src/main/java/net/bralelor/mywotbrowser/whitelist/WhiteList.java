/*
 * Holds a whitelisted domain and its date as two plain strings, read and written through getters
 * and setters that check nothing.
 */
package net.bralelor.mywotbrowser.whitelist;

/**
 * A whitelisted domain as shown in the whitelist.
 */
public class WhiteList {

    private String domain;
    private String date;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
