package com.telvivan.magnifier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Draws bold, black, right-aligned text in a square one twelfth of the screen width.
 */
public class TextDrawable extends Drawable
{
    String text = "*";

    Rect textBounds;
    Context context;
    Paint paint;

    /**
     * Both start at 0. The width test in draw() never passes while parentWidth is below 4, so
     * nothing is drawn.
     */
    int parentWidth = 0;
    int parentHeight = 0;

    public TextDrawable(Context context, String _text)
    {
        // Store a context reference...
        this.context = context;

        // Get the display metrics...
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        // Compute the desired text size (in pixels) based on the screen width...
        float textSize = 0.3f * (metrics.widthPixels / 8);

        // Compute the drawing area for the text (in pixels, one twelfth of the screen width)...
        int bounds = metrics.widthPixels / 12;

        // Initialize the paint object...
        paint = new Paint();

        paint.setColor(Color.BLACK);    // draw text in black
        paint.setTextSize(textSize);    // apply the desired text size (in pixels)
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Store the text string...
        text = _text;

        // Set up the bounding rectangle...
        textBounds = new Rect(0, 0, bounds, bounds);

        // Set the drawing area...
        setBounds(0, 0, bounds, bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        // textBounds is reused twice: first it receives the drawable bounds, then the measured
        // text bounds. w and h must be read between those two calls.
        copyBounds(textBounds);

        float w = textBounds.width();
        float h = textBounds.exactCenterY();

        paint.getTextBounds(text, 0, text.length(), textBounds);

        // With right alignment, x = bounds width makes the text end at the right edge. Text as
        // wide as a quarter of parentWidth or more is skipped.
        if(textBounds.width() < parentWidth / 4)
            canvas.drawText(text, w, h - parentHeight / 2 + textBounds.height(), paint);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha)
    {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter)
    {

    }

    /**
     * This only stores the text; nothing changes on screen until draw() runs again.
     */
    public void setText(String _text)
    {
        text = _text;
    }
}
