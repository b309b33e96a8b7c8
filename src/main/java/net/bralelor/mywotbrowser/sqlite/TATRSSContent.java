package net.bralelor.mywotbrowser.sqlite;

/**
 * One stored item of an RSS feed: the item's markup, its date, the id of its feed and a read
 * flag (1 read, 0 unread).
 */
public class TATRSSContent {

	private int id;
	private String content;
	private String date;
	private int id_rss;
	private int isRead;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getId_rss() {
		return id_rss;
	}

	public void setId_rss(int id_rss) {
		this.id_rss = id_rss;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
