/*
 * Styles a check box for the settings screen and replaces its check mark with an animated
 * drawable. Construction sizes the text, the mark and the padding from the screen width. The inner
 * drawable receives the button's state changes. When the check state changes and the button is not
 * pressed, it animates a shared parameter between 0 and 1 over 250 ms, and it redraws the box and
 * mark from that parameter on each frame. The inner drawable also sets the button's text color
 * from the enabled flag.
 */
package com.telvivan.magnifier;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.CheckBox;

public class SettingsCheckBox extends CheckBox
{
    public SettingsCheckBox(Context context)
    {
        super(context);
        init(context);
    }

    public SettingsCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SettingsCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Requires the context to be a MainActivity, because it is cast to reach the window manager.
     * All sizes are pixels taken from the screen width: on a 1080 px wide screen, 1080 / 8 = 135
     * gives 54 px text, an 81 px check drawable and 16 px of added side padding.
     */
    private void init(Context context)
    {
        // Store the main activity in "activity"...
        MainActivity activity = (MainActivity)context;

        // Get the screen resolution...
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Compute the desired text size...
        float textSize = 0.4f * (metrics.widthPixels / 8);

        // Set the text size and color...
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.setTextColor(0xFFFFFFFF);

        // Increase the padding...
        int paddingLeft = this.getPaddingLeft();
        // The drawable side is 1.5 times the text size just set, so the text size has to be set
        // before this line.
        this.setButtonDrawable(new CheckDrawable(Math.round(this.getTextSize() * 1.5f)));
        int padding = metrics.widthPixels / 8 / 8;

        // Top and bottom padding become zero, the left keeps its earlier value plus the computed
        // amount, and the right gets only the computed amount.
        this.setPadding(paddingLeft + padding, 0, padding, 0);

        // Set the background...
        this.setBackground(this.getResources().getDrawable(R.drawable.misc_button_background));
    }

    /**
     * Returns false for a null state set, so a missing set counts as every flag being off.
     */
    private boolean contains(int[] stateSet, int stateValue)
    {
        if(stateSet != null)
            for(int state : stateSet)
                if(state == stateValue)
                    return true;

        return false;
    }

    /**
     * Fills the whole canvas with a lighter color while pressed and a darker one otherwise.
     */
    private class BackgroundDrawable extends StateListDrawable
    {
        boolean pressed = false;

        @Override
        public void draw(Canvas canvas)
        {
            canvas.drawColor(pressed ? 0xFF335577 : 0xFF113355);
        }

        @Override
        protected boolean onStateChange(int[] stateSet)
        {
            boolean wasPressed = pressed;
            this.pressed = contains(stateSet, android.R.attr.state_pressed);

            // Returning true reports that the look changed so the drawable is redrawn; only a flip
            // of the pressed flag counts.
            if(pressed != wasPressed)
                return true;

            return false;
        }
    }

    /**
     * Draws a square outline plus a check mark whose drawing is driven by parameter, which runs
     * from 0 (unchecked) to 1 (checked).
     */
    private class CheckDrawable extends Drawable
    {
        ValueAnimator animator;
        Paint paint = new Paint();
        Path path = new Path();

        int size;

        /**
         * Animation progress: the animator writes it on each frame and draw reads it.
         */
        float parameter = 0f;
        boolean checked = false;
        boolean pressed = false;
        boolean enabled = true;

        public CheckDrawable(int size)
        {
            this.size = size;
            animator = new ValueAnimator();

            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    parameter = (Float)animation.getAnimatedValue();
                    invalidateSelf();
                }
            });

            // Gives the drawable a size-by-size area until its host assigns other bounds.
            this.setBounds(0, 0, size, size);
        }

        @Override
        public void draw(Canvas canvas)
        {
            paint.setStyle(Paint.Style.STROKE);

            Rect rect = getBounds();
            // Example: 60 px bounds give a radius of 42 and a stroke w of 4.2. The square's path
            // then has a half-side of 18.9, and with the stroke centered on that path the outer
            // edge spans 42 px, the full radius.
            float radius = Math.min(rect.width(), rect.height()) * 0.7f;
            float x = rect.centerX();
            float y = rect.centerY();
            float w = radius * 0.1f;

            paint.setStrokeWidth(w);
            paint.setColor(enabled ? 0xFFFFFFFF : 0x60FFFFFF);

            canvas.drawRect(x - (radius - w) / 2f, y - (radius - w) / 2f, x + (radius - w) / 2f, y + (radius - w) / 2f, paint);

            paint.setStrokeWidth(2f * w);
            paint.setColor(enabled ? 0xFFFFFFFF : 0x60FFFFFF);

            path.rewind();

            if(checked)
            {
                // Below 0.3 only the short first stroke grows, to the corner. From 0.3 to 1 the long
                // stroke extends from the corner, and (parameter - 0.3) / 0.7 rescales that span to
                // 0..1.
                if(parameter < 0.3f)
                {
                    path.moveTo(x - 0.35f * radius, y);
                    // Example: at parameter 0.15 the short stroke is half drawn and ends at (x -
                    // 0.225 radius, y + 0.125 radius). At 0.3 it ends at x - 0.1 radius, which
                    // equals x - w, the corner used by the other branch.
                    path.lineTo(x - 0.35f * radius + 0.25f * radius * parameter / 0.3f, y + 0.25f * radius * parameter / 0.3f);

                    canvas.drawPath(path, paint);
                }
                else
                {
                    path.moveTo(x - 0.35f * radius, y);
                    path.lineTo(x - w, y + 0.25f * radius);
                    // Example: at parameter 0.65 the long stroke is half drawn and ends at (x - w
                    // + 0.225 radius, y - 0.05 radius). At 1 it ends at y - 0.35 radius.
                    path.lineTo(x - w + 0.45f * radius * (parameter - 0.3f) / (1f - 0.3f), y + 0.25f * radius - 0.6f * radius * (parameter - 0.3f) / (1f - 0.3f));
                    canvas.drawPath(path, paint);
                }
            }
            else
            {
                // Draws the full check mark, whose last point y + 0.15 radius - 0.5 radius equals
                // the checked end y - 0.35 radius. It is scaled about the center by parameter, so
                // the mark shrinks to nothing as parameter falls to 0.
                path.moveTo(x - 0.35f * radius, y);
                path.lineTo(x - w, y + 0.25f * radius);
                path.lineTo(x - w + 0.45f * radius, y + 0.15f * radius - 0.5f * radius);

                canvas.save();
                canvas.scale(parameter, parameter, x, y);
                canvas.drawPath(path, paint);
                canvas.restore();

                // A filled disc fades as parameter falls. At 0.5 its alpha is round(127.5) = 128
                // and its radius is half of radius. At 0 it is fully transparent, and at 1 its
                // radius is zero.
                paint.setColor(0x00FFFFFF + 0x01000000 * Math.round(255f * parameter));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, radius * (1f - parameter), paint);
            }
        }

        @Override
        public int getIntrinsicWidth()
        {
            return size;
        }

        @Override
        public int getIntrinsicHeight()
        {
            return size;
        }

        /**
         * A press on its own starts no animation. Once the button is not pressed, a changed flag
         * starts the animator from the current parameter toward 1 or 0, so a reversal partway
         * through continues from where the mark stands.
         */
        @Override
        protected boolean onStateChange(int[] stateSet)
        {
            boolean wasChecked = checked;
            boolean wasPressed = pressed;

            checked = contains(stateSet, android.R.attr.state_checked);
            pressed = contains(stateSet, android.R.attr.state_pressed);
            enabled = contains(stateSet, android.R.attr.state_enabled);

            if(checked != wasChecked || pressed != wasPressed)
            {
                if(!pressed)
                {
                    if(checked)
                        animator.setFloatValues(parameter, 1f);
                    else
                        animator.setFloatValues(parameter, 0f);

                    animator.start();
                }

                // Returning true asks the host to redraw, which also happens on press and on
                // release.
                return true;
            }

            // Calls the enclosing check box's setTextColor. This step runs only when neither the
            // checked flag nor the pressed flag changed.
            if(enabled)
                setTextColor(0xFFFFFFFF);
            else
                setTextColor(0x60FFFFFF);

            return false;
        }

        @Override
        public void setAlpha(int alpha)
        {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {

        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Reporting stateful lets the button pass its drawable state on to onStateChange.
         */
        @Override
        public boolean isStateful()
        {
            return true;
        }
    }
}
