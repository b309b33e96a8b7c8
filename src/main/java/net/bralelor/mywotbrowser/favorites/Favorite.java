package net.bralelor.mywotbrowser.favorites;

/**
 * A favorite as shown in the favorites list, or a folder when folder is true (its name is kept
 * in domain). folderId is the id of the containing folder, 0 for the root.
 */
public class Favorite {

    private int id;
    private String title;
    private String url;
    private String domain;
    private String date;
    private int folderId;
    private boolean folder;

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

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }
}
