package com.telvivan.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

/**
 * A seek bar with the settings background colour. The context must be a MainActivity, or the cast
 * in init throws.
 */
public class SettingsSeekBar extends SeekBar
{
    public SettingsSeekBar(Context context)
    {
        super(context);
        init(context);
    }

    public SettingsSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SettingsSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // Store a reference to the main activity...
        MainActivity activity = (MainActivity)context;

        // Get the display metrics...
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Set the desired background color...
        setBackgroundColor(0xFF113355);

        // Set the horizontal padding to one sixty-fourth of the screen width...
        int padding = (metrics.widthPixels / 8) / 8;
        // Vertical padding is zeroed. For example, 1080 px gives (1080 / 8) / 8 = 16 px on each
        // side.
        setPadding(padding, 0, padding, 0);
    }
}
