/*
 * Draws the seek bar's thumb as a ring: a filled disc with a round hole whose radius follows the
 * bar's progress, crossed by six curved lines spaced 60 degrees apart. The thumb reads progress
 * from the outer bar every time it draws. The outer `rotate` angle turns the whole thumb, and it
 * is changed either directly or through an animator. Thumb size and side padding come from
 * `screenWidth`, which the parent constructor sets before `init` runs here.
 */
package com.telvivan.magnifier;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.SeekBar;

public class ApertureSeekBar extends CustomSeekBar {
    /**
     * Assigned in `init`; `setDrawableSize` writes through it, so that method relies on a
     * constructor having run.
     */
    ApertureDrawable drawable = null;
    /**
     * Angle in degrees that `draw` applies around the thumb centre.
     */
    float rotate = 0;
    int animationDuration;

    private class ApertureDrawable extends Drawable{
        Paint paint = new Paint();
        Path path = new Path();
        boolean checked = false;
        boolean pressed = false;
        float parameter = 0;
        /**
         * Default edge length is three quarters of an eighth of the screen width, e.g. 1080 px
         * gives 101.25, rounded to 101.
         */
        int size = Math.round(screenWidth * 0.75f / 8);

        public ApertureDrawable(Context context, View v) {
            super();
            if (v instanceof SeekBar)
                parameter = ((SeekBar)v).getProgress() * 0.01f;
        }

        @Override
        public void draw(Canvas canvas) {
            // Progress is re-read on each draw, so the constructor value only matters until the
            // first draw; progress 50 gives 0.5.
            parameter = getProgress() * 0.01f;
            Rect bounds = getBounds();
            float cx = bounds.centerX();
            float cy = bounds.centerY();
            // The stroke is about one part in 22.5 of the size, rounded up; a size of 101 gives
            // 4.49, so 5 px.
            float strokeWidth = (float)Math.ceil(size * 0.044444446f);

            canvas.rotate(rotate, cx, cy);

            float r1 = (float)Math.min(bounds.width(), bounds.height()) / 2 - 1;
            // The hole radius runs from 20% of the outer radius at parameter 0 to 80% at parameter
            // 1; parameter 0.5 gives half of r1.
            float r2 = (parameter * 0.6f + 0.2f) * r1;

            path.rewind();
            path.addCircle(cx, cy, r1, Path.Direction.CCW);
            // Because the two circles are wound in opposite directions, the default winding fill
            // leaves the inner circle empty and paints a ring.
            path.addCircle(cx, cy, r2, Path.Direction.CW);

            paint.setStyle(Paint.Style.FILL);
            // The state flags only change the fill colour, which turns red while the thumb is
            // pressed.
            paint.setColor(pressed ? Color.RED : Color.WHITE);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.BLACK);
            canvas.drawPath(path, paint);

            path.rewind();
            path.moveTo(cx + r1, cy);
            // A single curve runs from the outer edge to the lowest point of the inner circle. The
            // loop then redraws it after each 60 degree turn, so six copies make a full circle.
            path.quadTo(cx + (r1 + r2) / 2, cy + r2, cx, cy + r2);

            for (int i = 0; i < 6; i++) {
                canvas.rotate(60, cx, cy);
                canvas.drawPath(path, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override
        public int getIntrinsicWidth() { return size; }

        @Override
        public int getIntrinsicHeight() { return size; }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(final int[] state) {
            final boolean oldChecked = checked;
            final boolean oldPressed = pressed;
            checked = contains(state, android.R.attr.state_checked);
            pressed = contains(state, android.R.attr.state_pressed);
            // Returns true only when a flag actually changed, so the framework redraws just on a
            // real change.
            return oldChecked != checked || oldPressed != pressed;
        }

        private boolean contains(final int[] state, final int val) {
            if (state != null) {
                for (int s : state) {
                    if (s == val) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public ApertureSeekBar(Context context) {
        super(context);
        init(context);
    }

    public ApertureSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ApertureSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setThumb(drawable = new ApertureDrawable(context, this));

        // The padding is half the default thumb size, so a thumb centred on either end of the
        // track still fits inside the view.
        int padding = Math.round(screenWidth * 0.375f / 8);

        setPadding(padding, 0, padding, 0);
        animationDuration = context.getResources().getInteger(R.integer.animation_duration);
    }

    public void setDrawableSize(int size)
    {
        // Changes only the intrinsic width and height that the SeekBar reads; the drawing radius
        // comes from the bounds.
        drawable.size = size;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
        // Invalidating makes the thumb redraw with the new angle.
        invalidate();
    }

    public void animateRotate(float start, float end) {
        // Eases from start to end over the resource duration, feeding each frame into `setRotate`.
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);

        animator.setDuration(animationDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setRotate((Float)animator.getAnimatedValue());
            }
        });
        animator.start();
    }
}
