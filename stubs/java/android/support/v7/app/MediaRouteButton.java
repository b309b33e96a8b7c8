/*
 * Stand-in for android.support.v7.app.MediaRouteButton (mediarouter-v7, not among the served
 * support libraries): a plain button that shows the word "Cast". What a tap does is set by
 * CastButtonFactory.setUpMediaRouteButton.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinHeight(0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    }
}
