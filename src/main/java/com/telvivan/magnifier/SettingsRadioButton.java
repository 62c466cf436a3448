/*
 * Styles a radio button for the settings screen and replaces its indicator with an animated
 * drawable, sized the same way as the check box. The inner drawable receives the button's state
 * changes. When the check state changes and the button is not pressed, it animates a parameter
 * between 0 and 1 over 250 ms. It draws a ring, plus a dot and a fading disc, from that parameter.
 */
package com.telvivan.magnifier;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RadioButton;

public class SettingsRadioButton extends RadioButton
{
    public SettingsRadioButton(Context context)
    {
        super(context);
        init(context);
    }

    public SettingsRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SettingsRadioButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Requires a MainActivity context. On a 1080 px wide screen this gives 54 px text, an 81 px
     * indicator and 16 px of added side padding. The text size has to be set before the indicator
     * size is derived from it.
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
        this.setButtonDrawable(new RadioDrawable(Math.round(this.getTextSize() * 1.5f)));
        int padding = metrics.widthPixels / 8 / 8;

        this.setPadding(paddingLeft + padding, 0, padding, 0);

        // Set the background...
        this.setBackground(this.getResources().getDrawable(R.drawable.misc_button_background));
    }

    /**
     * A null state set yields false.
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
     * Paints a lighter fill while pressed and a darker one otherwise, and reports a change only
     * when the pressed flag flips.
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

            if(pressed != wasPressed)
                return true;

            return false;
        }
    }

    private class RadioDrawable extends Drawable
    {
        ValueAnimator animator;
        Paint paint = new Paint();

        int size;

        /**
         * Animation progress from 0 (unchecked) to 1 (checked); the animator sets it on each frame
         * and draw reads it.
         */
        float parameter = 0f;
        boolean checked = false;
        boolean pressed = false;
        boolean enabled = true;

        public RadioDrawable(int size)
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

            this.setBounds(0, 0, size, size);
        }

        @Override
        public void draw(Canvas canvas)
        {
            paint.setStyle(Paint.Style.STROKE);

            Rect rect = getBounds();
            // The ring's path radius is (radius - w) / 2 and its stroke is w, so its outer
            // diameter is radius, 0.7 of the smaller bound.
            float radius = Math.min(rect.width(), rect.height()) * 0.7f;
            float x = rect.centerX();
            float y = rect.centerY();
            float w = radius * 0.1f;

            paint.setStrokeWidth(w);
            paint.setColor(enabled ? 0xFFFFFFFF : 0x60FFFFFF);

            canvas.drawCircle(x, y, (radius - w) / 2f, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(enabled ? 0xFFFFFFFF : 0x60FFFFFF);

            if(checked)
            {
                // Checking overshoots: the dot grows to 0.35 radius at parameter 0.7, then shrinks
                // back to 0.25 radius at 1. At 0.85 it is 0.35 - 0.15 × 0.10 / 0.30 = 0.30 radius.
                if(parameter < 0.7f)
                    canvas.drawCircle(x, y, 0.35f * radius * parameter / 0.7f, paint);
                else
                    canvas.drawCircle(x, y, radius * (0.35f - (parameter - 0.7f) * 0.10f / 0.30f), paint);
            }
            else
            {
                // Unchecking shrinks the dot from 0.25 radius, where the checked animation ends,
                // down to zero. Meanwhile a disc of radius (1 - parameter) fades toward
                // transparent; at 0.5 it has alpha 128 and half the radius.
                canvas.drawCircle(x, y, 0.25f * radius * parameter, paint);
                paint.setColor(0x00FFFFFF + 0x01000000 * Math.round(255f * parameter));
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
         * A press only triggers a redraw. On release with a changed check state, the animator
         * restarts from the current parameter toward 1 or 0, so a reversal partway through stays
         * smooth.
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

                return true;
            }

            // Sets the enclosing radio button's text color. This step is reached only when neither
            // the checked flag nor the pressed flag changed.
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
         * Needed so that the button forwards its drawable state to onStateChange.
         */
        @Override
        public boolean isStateful()
        {
            return true;
        }
    }
}
