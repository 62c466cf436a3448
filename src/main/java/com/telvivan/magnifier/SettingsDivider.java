/*
 * Draws a horizontal separator for the settings screen: a dark-filled view with a single white
 * line along its bottom edge. The view's height and the line's thickness are both set from the
 * screen width.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class SettingsDivider extends TextView
{
    Paint paint;

    public SettingsDivider(Context context)
    {
        super(context);
        init(context);
    }

    public SettingsDivider(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SettingsDivider(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Requires a MainActivity context. On a 1080 px wide screen the height is 67 px and the stroke
     * is 13.5 px.
     */
    private void init(Context context)
    {
        // Store a reference to the main activity...
        MainActivity activity = (MainActivity)context;

        // Get the display metrics...
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Set the height accordingly...
        this.setHeight(metrics.widthPixels / 16);

        // Set up the paint...
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(metrics.widthPixels / 80f);
        paint.setColor(0xFFFFFFFF);

        this.setBackgroundColor(0xFF113355);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The line lies on the bottom edge, y = getHeight(), so only the upper half of the stroke
        // falls inside the view. The inherited text drawing is not called.
        canvas.drawLine(0f, this.getHeight(), this.getWidth(), this.getHeight(), paint);
    }
}
