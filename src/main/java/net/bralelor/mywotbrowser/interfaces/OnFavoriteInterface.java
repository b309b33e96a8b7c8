package net.bralelor.mywotbrowser.interfaces;

/**
 * Single-method callback that receives a position and an action code.
 */
public interface OnFavoriteInterface {
    void onFavoriteInterface(int position, int action);
}
