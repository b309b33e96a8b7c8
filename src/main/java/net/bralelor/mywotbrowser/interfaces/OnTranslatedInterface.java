package net.bralelor.mywotbrowser.interfaces;

import android.widget.TextView;

/**
 * Callback that receives a TextView with its position, the translated text and an error flag.
 */
public interface OnTranslatedInterface {
    void onTranslatedTextview(TextView textView, int position, String translatedResult, Boolean error);
}
