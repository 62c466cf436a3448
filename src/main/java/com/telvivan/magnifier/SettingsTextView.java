/*
 * Styles a settings text label, setting its text size, padding and dark background from the screen
 * width. The text turns translucent white when the view is disabled, both at construction and on
 * each later setEnabled call.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

public class SettingsTextView extends TextView
{
    public SettingsTextView(Context context)
    {
        super(context);
        init(context);
    }

    public SettingsTextView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SettingsTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reads the display size through the context's window service, so no activity cast is needed.
     * On a 1080 px wide screen the base unit is 135 px, giving 54 px text, 16 px side padding and
     * 33 px top and bottom padding.
     */
    private void init(Context context)
    {
        // Get the display metrics...
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int w = metrics.widthPixels;
        int baseUnit = w / 8;

        // Set the desired text size based on the display width...
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.4f * baseUnit);
        this.setTextColor(isEnabled() ? 0xFFFFFFFF : 0x60FFFFFF);

        // Set the background to dark blue...
        this.setBackgroundColor(0xFF113355);

        // Set the padding...
        int paddingX = baseUnit / 8;
        int paddingY = baseUnit / 4;

        this.setPadding(paddingX, paddingY, paddingX, paddingY);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The color is chosen after the superclass stores the flag, so isEnabled already returns
        // the new value.
        super.setEnabled(enabled);
        this.setTextColor(isEnabled() ? 0xFFFFFFFF : 0x60FFFFFF);
    }
}
