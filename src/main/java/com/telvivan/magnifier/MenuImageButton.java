/*
 * A menu image button whose height, when not fixed by the layout, is one eighth of the display
 * width. init reads the display width once, and onMeasure applies it on every measure pass.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageButton;

public class MenuImageButton extends ImageButton {
    int desiredHeight;

    public MenuImageButton(Context context) {
        super(context);
        init();
    }

    public MenuImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // For a 1080-pixel-wide display this is 135.
        desiredHeight = metrics.widthPixels / 8;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // height defaults to an eighth of the screen width unless set exactly
        int widthSize;
        int heightSize;

        // Width is taken from the spec whatever its mode, so it can be 0 when the spec is
        // unspecified.
        widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            heightSize = Math.min(desiredHeight, heightSize);
        } else {
            heightSize = desiredHeight;
        }

        setMeasuredDimension(widthSize, heightSize);
    }
}
