/*
 * Callback with no arguments that signals a favorites import.
 */
package net.bralelor.mywotbrowser.interfaces;

public interface OnGetFavoriteImportInterface {
    void onGetFavoriteImportInterface();
}
