/*
 * Stand-in for mehdi.sakout.fancybuttons.FancyButton (outside library, not served by any
 * registry): a horizontal, centred button made of a font-icon glyph and a text, drawn on a
 * bordered background whose colour changes when pressed or focused. Only the members this
 * project calls are here; in layouts it reads android:text only.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {

    private final TextView iconView;
    private final TextView textView;

    private int backgroundColor = 0xFFDDDDDD;
    private int focusBackgroundColor = 0xFFBBBBBB;
    private int borderColor = 0xFF999999;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);

        iconView = new TextView(context);
        iconView.setTextColor(Color.BLACK);
        iconView.setVisibility(GONE);
        textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            textView.setText(a.getText(0));
            a.recycle();
        }
        addView(iconView);
        addView(textView);
        updateBackground();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /** Shows the given font-icon glyph before the text; null or empty hides the icon. */
    public void setIconResource(String glyph) {
        iconView.setText(glyph);
        iconView.setVisibility(glyph == null || glyph.isEmpty() ? GONE : VISIBLE);
    }

    public void setIconColor(int color) {
        iconView.setTextColor(color);
    }

    public void setIconPadding(int left, int top, int right, int bottom) {
        iconView.setPadding(left, top, right, bottom);
    }

    /** Sets the normal (not pressed, not focused) background colour. */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        updateBackground();
    }

    /** Sets the background colour used while pressed or focused. */
    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        updateBackground();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        updateBackground();
    }

    /** A disabled button is drawn half transparent. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(focusBackgroundColor));
        states.addState(new int[]{android.R.attr.state_focused}, shape(focusBackgroundColor));
        states.addState(new int[]{}, shape(backgroundColor));
        setBackground(states);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(2, borderColor);
        return drawable;
    }
}
