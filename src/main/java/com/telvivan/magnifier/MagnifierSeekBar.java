/*
 * Shows a seek bar whose thumb is a vector-drawn disc with a plus-shaped or progress-dependent
 * cut-out, built by the inner MagnifierDrawable. The constructors install that drawable as the
 * thumb and pad the track by half the thumb's default width. setZoom picks which shape the thumb
 * draws, and setRotate or animateRotate sets the angle the whole thumb is drawn at. The drawable
 * reads the bar's isZoom, rotate and getProgress on every draw, so changes to these show after the
 * next redraw.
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
import android.view.animation.AccelerateDecelerateInterpolator;

public class MagnifierSeekBar extends CustomSeekBar {
    MagnifierDrawable drawable = null;
    boolean isZoom = true;
    float rotate = 0;
    int animationDuration;

    public MagnifierSeekBar(Context context) {
        super(context);
        init(context);
    }

    public MagnifierSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MagnifierSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        this.drawable = new MagnifierDrawable(context);
        setThumb(drawable);
        // Half of the thumb's default size computed in MagnifierDrawable, so the thumb centre can
        // reach both ends of the track; with screenWidth 1080 the size is round(101.25) = 101 and
        // this padding is round(50.625) = 51.
        int thumbSizeHalf = Math.round(screenWidth * 0.375f / 8);
        setPadding(thumbSizeHalf, 0, thumbSizeHalf, 0);

        // Read once here and used for every later rotation animation.
        animationDuration = context.getResources().getInteger(R.integer.animation_duration);
    }

    public void setZoom(boolean isZoom)
    {
        this.isZoom = isZoom;
        invalidate();
    }

    /**
     * Rebuilds the magnify path and stroke width at the new size; the zoom path is rebuilt on each
     * draw anyway.
     */
    public void setDrawableSize(int size)
    {
        drawable.setSize(size);
    }

    public void setRotate(float rotate)
    {
        this.rotate = rotate;
        invalidate();
    }

    /**
     * Each animation frame goes through setRotate, so every step redraws the thumb; calls are not
     * cancelled, so overlapping calls each keep updating rotate.
     */
    public void animateRotate(float from, float to)
    {
        ValueAnimator rotateAnimator = ValueAnimator.ofFloat(from, to);
        rotateAnimator.setDuration(animationDuration);
        rotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRotate((float)animation.getAnimatedValue());
            }
        });

        rotateAnimator.start();
    }

    /**
     * Draws magnifier glass / magnifier
     */
    private class MagnifierDrawable extends Drawable {
        /**
         * Side length in pixels, used as the intrinsic width and height and as the scale for every
         * path coordinate.
         */
        int size;
        /**
         * Tracks the pressed state from onStateChange and picks the fill colour in draw.
         */
        boolean pressed = false;
        Paint paint = new Paint();
        Path pathZoom = new Path();
        Path pathMagnify = new Path();

        public MagnifierDrawable(Context context) {
            setSize(Math.round(screenWidth * 0.75f / 8));
        }

        /**
         * Coordinates are centred on 0,0 because draw translates the canvas to the bounds centre
         * first. For size 100 the plus arms reach about 35.5 from the centre and are about 23.6
         * wide.
         */
        public void setSize(int size) {
            this.size = size;
            pathZoom.rewind();
            pathMagnify.rewind();

            paint.setStrokeWidth((float)Math.ceil(size * 0.02955665f));

            float plusLong = size * 0.3546798f;
            float plusWide = size * 0.1182266f;

            // path for magnify
            pathMagnify.addCircle(0, 0, size * 0.49261084f, Path.Direction.CCW);
            pathMagnify.moveTo(plusLong, plusWide);
            pathMagnify.lineTo(plusWide, plusWide);
            pathMagnify.lineTo(plusWide, plusLong);
            pathMagnify.lineTo(-plusWide, plusLong);
            pathMagnify.lineTo(-plusWide, plusWide);
            pathMagnify.lineTo(-plusLong, plusWide);
            pathMagnify.lineTo(-plusLong, -plusWide);
            pathMagnify.lineTo(-plusWide, -plusWide);
            pathMagnify.lineTo(-plusWide, -plusLong);
            pathMagnify.lineTo(plusWide, -plusLong);
            pathMagnify.lineTo(plusWide, -plusWide);
            pathMagnify.lineTo(plusLong, -plusWide);
            pathMagnify.close();
        }

        @Override
        public void draw(Canvas canvas) {
            if(!isVisible()) {
                return;
            }

            // using vector art so ratios don't have to be pre-calculated for each size
            float pixelSize = size * 0.0591133f;

            // The cut-out widens as progress grows: at progress 0 shiftX is 3 units and the left
            // edge sits at -3, at progress 100 shiftX is 0 and the left edge moves to -6 while the
            // right bulge moves out by the same amount.
            float shiftX = (3 - getProgress() * 0.03f) * pixelSize;
            float shiftY = 0;

            // path for zoom, its shape follows the progress
            pathZoom.rewind();
            // Clockwise here, opposite to the outline built below, so the outline becomes a hole
            // in the filled disc.
            pathZoom.addCircle(0, 0, size * 0.49261084f, Path.Direction.CW);

            pathZoom.moveTo(shiftX - pixelSize * 6, shiftY + pixelSize * 4);
            pathZoom.cubicTo(shiftX - pixelSize * 6, shiftY + pixelSize * 6, shiftX - pixelSize * 2, shiftY + pixelSize * 6, shiftX - pixelSize * 2, shiftY + pixelSize * 4);
            pathZoom.lineTo(shiftX - pixelSize * 2, shiftY + pixelSize * 2);

            pathZoom.lineTo(-shiftX + pixelSize * 6, shiftY + pixelSize * 3);

            pathZoom.cubicTo(-shiftX + pixelSize * 7, shiftY + pixelSize, -shiftX + pixelSize * 7, shiftY + -pixelSize, -shiftX + pixelSize * 6, shiftY + -pixelSize * 3);
            pathZoom.lineTo(shiftX - pixelSize * 2, shiftY + -pixelSize * 2);
            pathZoom.lineTo(shiftX - pixelSize * 2, shiftY + -pixelSize * 4);

            pathZoom.cubicTo(shiftX - pixelSize * 2, shiftY + -pixelSize * 6, shiftX - pixelSize * 6, shiftY + -pixelSize * 6, shiftX - pixelSize * 6, shiftY + -pixelSize * 4);

            pathZoom.close();

            Rect bounds = getBounds();
            // Moves the origin to the thumb centre, which is also the pivot for the rotation that
            // follows.
            canvas.translate(bounds.centerX(), bounds.centerY());

            canvas.rotate(rotate);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed ? Color.RED : Color.WHITE);
            canvas.drawPath(isZoom ? pathZoom : pathMagnify, paint);

            // Stroked after the fill so the black outline stays on top of the white or red fill.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawPath(isZoom ? pathZoom : pathMagnify, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // nothing
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // nothing
        }

        @Override
        public int getOpacity() {
            // Translucent because pixels outside the circle and inside the cut-out are left
            // undrawn.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public boolean isStateful() {
            // Must return true or the framework never calls onStateChange, and the pressed colour
            // would not show.
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            // Returning true only when pressed actually changes asks for a redraw, and a repeated
            // state causes none.
            boolean oldPressed = this.pressed;
            this.pressed = contains(state, android.R.attr.state_pressed);

            if (oldPressed != pressed) {
                return true;
            }
            return false;
        }

        /**
         * A null state array counts as not containing the id.
         */
        private boolean contains(int[] resourceIds, int resourceId) {
            if (resourceIds != null) {
                for (int id : resourceIds) {
                    if (id == resourceId) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
