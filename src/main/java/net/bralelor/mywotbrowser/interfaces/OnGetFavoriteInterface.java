package net.bralelor.mywotbrowser.interfaces;

import java.util.ArrayList;

import net.bralelor.mywotbrowser.sqlite.TATFavorite;

/**
 * Callback that receives a list of TATFavorite entries and an int pie.
 */
public interface OnGetFavoriteInterface {
    void onGetFavoriteInterface(ArrayList<TATFavorite> favorites, int pie);
}
