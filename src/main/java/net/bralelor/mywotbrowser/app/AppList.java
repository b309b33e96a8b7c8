package net.bralelor.mywotbrowser.app;

import android.graphics.drawable.Drawable;

/**
 * An installed application offered in the list of apps: label, package name and icon.
 */
public class AppList {

    private String name;
    private String packageName;
    private Drawable icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
