package net.bralelor.mywotbrowser.sqlite;

/**
 * One whitelisted domain with its date. allSubDomains is 1 when the whole domain is covered.
 */
public class TATWhiteList {

	private int id;
	private int allSubDomains;
	private String domain;
	private String date;

	public void setId(int id) {
		this.id = id;
	}

	public int getAllSubDomains() {
		return allSubDomains;
	}

	public void setAllSubDomains(int allSubDomains) {
		this.allSubDomains = allSubDomains;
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
