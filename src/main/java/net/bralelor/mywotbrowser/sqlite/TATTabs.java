/*
 * Carries one tabs-table row between the database code and the tab screens, as plain fields whose
 * getters and setters store and return values unchanged.
 */
package net.bralelor.mywotbrowser.sqlite;

/**
 * One row of the tabs table: the tab's page, its serialized back/forward list and whether it
 * is private (1) or not (0).
 */
public class TATTabs {

	private int id;
	/**
	 * Kept as a single string, so whoever restores the tab has to turn it back into history
	 * entries.
	 */
	private String webBackForwardList;
	/**
	 * An int rather than a boolean, so callers must compare against 1 and 0.
	 */
	private int isPrivate;
	private String title;
	private String date;
	private String domain;
	private String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getWebBackForwardList() {
		return webBackForwardList;
	}

	public void setWebBackForwardList(String webBackForwardList) {
		this.webBackForwardList = webBackForwardList;
	}

	public int getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(int isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
