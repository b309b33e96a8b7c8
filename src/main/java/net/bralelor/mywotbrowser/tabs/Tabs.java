package net.bralelor.mywotbrowser.tabs;

/**
 * A tab as shown in the tab lists. id is the tab's row id in the tabs table; bundleWebview is
 * the serialized back/forward list and isPrivate is 1 for a private tab.
 */
public class Tabs {

    private long id;
    private String title;
    private String domain;
    private String url;
    private String date;
    private String bundleWebview;
    private int isPrivate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setBundleWebview(String bundleWebview) {
        this.bundleWebview = bundleWebview;
    }

    public void setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }
}
