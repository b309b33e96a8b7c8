package net.bralelor.mywotbrowser.sqlite;

/**
 * One row of the web view history: a visited page with its tab id. countEntries is filled only
 * by the most-visited query, from its COUNT_ENTRY column.
 */
public class TATHistory {

	private int id;
	private String title;
	private String url;
	private String domain;
	private String date;
	private int tabId;
	private int countEntries;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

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

	public int getTabId() {
		return tabId;
	}

	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	public int getCountEntries() {
		return countEntries;
	}

	public void setCountEntries(int countEntries) {
		this.countEntries = countEntries;
	}
}
