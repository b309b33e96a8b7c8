package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATFavorite;

/**
 * Callback that receives a list of TATFavorite entries and their total count.
 */
public interface OnGetFavoriteInterface {
    void onGetFavoriteInterface(ArrayList<TATFavorite> favorites, int totalCount);
}
