package net.bralelor.mywotbrowser.interfaces;

import android.widget.TextView;

/**
 * Callback that receives a TextView plus int, String and Boolean values.
 */
public interface OnTranslatedInterface {
    void onTranslatedTextview(TextView textView, int what, String what2, Boolean what3);
}
