package net.bralelor.mywotbrowser.sqlite;

/**
 * One row of the favorites table: a bookmark, or a folder when isFolder is 1 (a folder's name
 * is kept in domain). folderId is the id of the folder holding the row, 0 for the root.
 */
public class TATFavorite {

	private int id;
	private String title;
	private String url;
	private String domain;
	private String date;
	private int folderId;
	private int isFolder;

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

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public int getIsFolder() {
		return isFolder;
	}

	public void setIsFolder(int isFolder) {
		this.isFolder = isFolder;
	}
}
