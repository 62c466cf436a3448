/*
 * Styles a text view for white-on-dark-blue information text, sizing its compound icons, text and
 * padding from the screen width; the context must be a MainActivity.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public class InfoTextView extends TextView {
    public InfoTextView(Context context) {
        super(context);
        init(context);
    }

    public InfoTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iconHeight = metrics.widthPixels / 8;
        Drawable[] drawables = getCompoundDrawables();
        // The four compound drawables, left, top, right and bottom, get square bounds before
        // setCompoundDrawables, which draws them at those bounds. On a 1080 px wide screen icons
        // are 135 px, text 54 px and padding 16 px.
        for (int i = 0; i < 4; i ++) {
            if (drawables[i] != null) {
                drawables[i].setBounds(0, 0, iconHeight, iconHeight);
            }
        }
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.4f * iconHeight);
        setTextColor(0xFFFFFFFF);
        setBackgroundColor(0xFF113355);

        int iconPadding = iconHeight / 8;
        setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        setCompoundDrawablePadding(iconPadding);
    }
}
