/*
 * Holds one WOT_RATINGS row in memory: a domain, its trustworthiness and child safety values with
 * their confidence values, two item strings and a DATE. TATRatingsDAO fills it from a cursor
 * through the setters and writes its fields back as columns of the same meaning. The class does no
 * validation or computation.
 */
package net.bralelor.mywotbrowser.sqlite;

public class TATRatings {

	private int id;
	private String domain;
	/**
	 * Plain ints copied to and from the matching columns; no range is enforced here.
	 */
	private int trustworthiness, childSafety, trustworthinessConfidence,
	childSafetyConfidence;
	/**
	 * Kept as opaque strings; this class neither parses nor checks them.
	 */
	private String trustworthinessItems;
	private String childSafetyItems;
	/**
	 * Text produced by MyWOTCache.dateToString and set by the DAO on reads. The DAO ignores it on
	 * writes and stamps the current time.
	 */
	private String date;

	/**
	 * Used by TATRatingsDAO, which fills every field through setters while reading a cursor.
	 */
	public TATRatings() {}
	
	/**
	 * id stays 0 and date stays null until read back from the database.
	 */
	public TATRatings(String domainName, int trustworthiness, int childSafety, int trustworthinessConfidence, int childSafetyConfidence,
			String trustworthinessItems, String childSafetyItems) {
		this.trustworthiness = trustworthiness;
		this.childSafety = childSafety;
		this.trustworthinessConfidence = trustworthinessConfidence;
		this.childSafetyConfidence = childSafetyConfidence;
		this.trustworthinessItems = trustworthinessItems;
		this.childSafetyItems = childSafetyItems;
		this.domain = domainName;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTrustworthiness() {
		return trustworthiness;
	}

	public void setTrustworthiness(int trustworthiness) {
		this.trustworthiness = trustworthiness;
	}

	public int getChildSafety() {
		return childSafety;
	}

	public void setChildSafety(int childSafety) {
		this.childSafety = childSafety;
	}

	public int getTrustworthinessConfidence() {
		return trustworthinessConfidence;
	}

	public void setTrustworthinessConfidence(int trustworthinessConfidence) {
		this.trustworthinessConfidence = trustworthinessConfidence;
	}

	public int getChildSafetyConfidence() {
		return childSafetyConfidence;
	}

	public void setChildSafetyConfidence(int childSafetyConfidence) {
		this.childSafetyConfidence = childSafetyConfidence;
	}

	public String getTrustworthinessItems() {
		return trustworthinessItems;
	}

	public void setTrustworthinessItems(String trustworthinessItems) {
		this.trustworthinessItems = trustworthinessItems;
	}

	public String getChildSafetyItems() {
		return childSafetyItems;
	}

	public void setChildSafetyItems(String childSafetyItems) {
		this.childSafetyItems = childSafetyItems;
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
