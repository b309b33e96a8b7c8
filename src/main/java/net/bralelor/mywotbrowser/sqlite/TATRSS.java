package net.bralelor.mywotbrowser.sqlite;

/**
 * One RSS feed: its url, title, tag and domain. count is read from the COUNT column, or is the
 * number of feeds with this tag for the tag list. total and unread are not stored; they are
 * filled from the feed's items after loading.
 */
public class TATRSS {

	private int id;
	private String title;
	private String url;
	private String tag;
	private String domain;
	private String date;
	private int count;
	private int total;
	private int unread;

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

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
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

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
