package net.bralelor.mywotbrowser.sqlite;

/**
 * The stored list of tracking domains: its version, the domains serialized as one JSON string
 * array, and the date it was saved.
 */
public class TATHpHosts {

	private int id;
	private int version;
	private String domain;
	private String date;

	public void setId(int id) {
		this.id = id;
	}

	public void setVersion(int version) {
		this.version = version;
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
}
