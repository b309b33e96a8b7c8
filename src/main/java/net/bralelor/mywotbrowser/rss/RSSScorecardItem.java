/*
 * Carries one parsed feed item to the row that displays it, as plain fields with getters and
 * setters that store and return values unchanged.
 */
package net.bralelor.mywotbrowser.rss;

/**
 * One item of a scorecard RSS feed. translated is true once a translation of the description has
 * arrived, and translationShowed tells which of the two descriptions the row shows.
 */
public class RSSScorecardItem {

    private String creator;
    private String description;
    private String title;
    private String link;
    private String pubDate;
    private String guid;
    /**
     * Boxed, so it stays null until the setter is called.
     */
    private Boolean permalink;
    /**
     * Starts false, so the untranslated description is shown until this is set.
     */
    private boolean translationShowed;
    /**
     * Starts false, so descriptionTranslated is null until the translated text has been set.
     */
    private boolean translated;
    private String descriptionTranslated;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * guid and permalink have setters only; nothing in this class reads them back.
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPermalink(Boolean permalink) {
        this.permalink = permalink;
    }

    public boolean isTranslationShowed() {
        return translationShowed;
    }

    public void setTranslationShowed(boolean translationShowed) {
        this.translationShowed = translationShowed;
    }

    public boolean isTranslated() {
        return translated;
    }

    /**
     * The setter takes the name setIsTranslated while the getter is isTranslated, so callers must
     * use the two different names.
     */
    public void setIsTranslated(boolean translated) {
        this.translated = translated;
    }

    public String getDescriptionTranslated() {
        return descriptionTranslated;
    }

    /**
     * Kept apart from description, so switching translationShowed back and forth never loses the
     * text that arrived first.
     */
    public void setDescriptionTranslated(String descriptionTranslated) {
        this.descriptionTranslated = descriptionTranslated;
    }
}
