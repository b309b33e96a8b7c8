package net.bralelor.mywotbrowser.whitelist;

/**
 * A domain whose scripts are allowed, as shown in the script whitelist. wholeDomain is true
 * when every subdomain is allowed too.
 */
public class WhiteListScript {

    private String domain;
    private String date;
    private boolean wholeDomain;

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

    public boolean getWholeDomain() {
        return wholeDomain;
    }

    public void setWholeDomain(boolean wholeDomain) {
        this.wholeDomain = wholeDomain;
    }
}
