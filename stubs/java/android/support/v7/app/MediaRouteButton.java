/*
 * Stand-in for android.support.v7.app.MediaRouteButton (mediarouter-v7, not among the served
 * support libraries): a plain image button; with no routes it never opens a chooser.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MediaRouteButton extends ImageButton {

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
