package net.bralelor.mywotbrowser.interfaces;

/**
 * Single-method callback that receives a position and a what code.
 */
public interface OnFavoriteInterface {
    void onFavoriteInterface(int position, int what);
}
