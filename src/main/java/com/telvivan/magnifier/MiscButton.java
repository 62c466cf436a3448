/*
 * A text button whose text, compound drawables and padding all scale with the display width, so
 * they keep the same proportions on any screen. init sizes everything at creation, fixDrawables
 * can later re-apply the drawable size, and onSizeChanged passes the view's new size to a
 * TextDrawable placed on the right.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;

public class MiscButton extends Button {


    public MiscButton(Context context) {
        super(context);
        init(context);
    }

    public MiscButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MiscButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getMetrics(metrics);

        int outerSize = metrics.widthPixels / 8;
        // With a 1080-pixel display the outer size is 135, so the text is 54 pixels, the drawables
        // are 90 pixels square and the padding is 33.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, outerSize * 0.4f);

        int innerSize = metrics.widthPixels / 12;
        // The array is ordered left, top, right, bottom.
        Drawable drawable[] = getCompoundDrawables();

        // with a left drawable but no right one, put a transparent placeholder on the right
        if(drawable[0] != null && drawable[2] == null) {
            // The placeholder gets the same bounds in the loop below, so it takes up as much space
            // on the right as the left drawable does.
            drawable[2] = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        }

        for (int i = 0; i < 4; i++) {
            if (drawable[i] != null) {
                drawable[i].setBounds(0, 0, innerSize, innerSize);
            }
        }
        // Bounds must be set first because setCompoundDrawables keeps each drawable's existing
        // bounds.
        setCompoundDrawables(drawable[0], drawable[1], drawable[2], drawable[3]);

        int padding = outerSize / 4;
        setPadding(padding, padding, padding, padding);
        setCompoundDrawablePadding(padding);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        Drawable[] compounds = getCompoundDrawables();
        // Only a TextDrawable in the right slot is updated; it is given the new width and height
        // of this view.
        if (compounds[2] instanceof TextDrawable) {
            TextDrawable drawable = (TextDrawable)compounds[2];
            drawable.parentWidth = w;
            drawable.parentHeight = h;
        }
    }

    /**
     * Repeats the bounds step of init without adding the placeholder or padding, so drawables
     * assigned after construction can be given the same size.
     */
    public void fixDrawables()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        int size = metrics.widthPixels / 12;
        Drawable drawable[] = getCompoundDrawables();

        for (int i = 0; i < 4; i++) {
            if (drawable[i] != null) {
                drawable[i].setBounds(0, 0, size, size);
            }
        }

        setCompoundDrawables(drawable[0], drawable[1], drawable[2], drawable[3]);
    }

    @Override
    protected void drawableStateChanged() {
        // Invalidates so that a change in pressed or focus state redraws the button's own drawing
        // as well as its drawables.
        invalidate();
        super.drawableStateChanged();
    }
}
