/*
 * Styles a text view from the screen width: its text size, white text on a dark blue background,
 * even padding on all sides, and square compound drawables.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

public class DialogTextView extends TextView {
    public DialogTextView(Context context) {
        super(context);
        init(context);
    }

    public DialogTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DialogTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getMetrics(metrics);
        // On a screen 1080 px wide, the unit is 135, giving 54 px text and 33 px padding.
        int unit = metrics.widthPixels / 8;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.4f);
        setTextColor(0xFFFFFFFF);
        setBackgroundColor(0xFF113355);
        int passepartout = unit / 4;
        setPadding(passepartout, passepartout, passepartout, passepartout);

        // The drawables come from the layout attributes that the superclass constructor applied,
        // in the order left, top, right, bottom.
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < 4 ; ++i)
            if (drawables[i] != null)
                drawables[i].setBounds(0, 0, unit, unit);
        // `setCompoundDrawables` uses the bounds set above rather than intrinsic sizes, so each
        // drawable shows as a unit-sized square.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
