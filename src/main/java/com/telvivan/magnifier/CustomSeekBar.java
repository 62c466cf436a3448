/*
 * Shows three amounts side by side on one seek bar track: the primary progress (`zero`) followed
 * by `one` and `two`. Each is a fraction, where 1.0 equals 100 progress units. The track is a
 * three-layer drawable: a striped background, a secondary layer clipped at `zero`+`one`+`two`, and
 * a primary layer clipped at `zero`. The secondary layer paints `paintOne` up to `zero`+`one` and
 * `paintTwo` after that. The primary layer covers its left part, so each colour shows just its own
 * share. The inner drawables create the three paints during `init`, which `setColors` needs.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {
    Paint paintZero;
    Paint paintOne;
    Paint paintTwo;
    int colorZero;

    public float one = 0;
    public float two = 0;
    protected int screenWidth;

    public CustomSeekBar(Context context) {
        super(context);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The context must be a `MainActivity`; any other context throws ClassCastException.
        MainActivity activity = (MainActivity)context;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // The bar height is a 64th of the screen width, e.g. 1080 px gives 16 px with a radius of
        // 8, so the ends are fully rounded.
        int barsize = screenWidth / 64;
        float radius = barsize / 2.f;
        float[] outerRadius = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        RoundRectShape rsBackground = new RoundRectShape(outerRadius, null, null);
        ShapeDrawable background = new ShapeDrawable(rsBackground); {
            background.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int w, int h) {
                    // The vertical gradient is white at the top and bottom edges and black across
                    // the middle half of the bar.
                    return new LinearGradient(
                            0, 0, 0, h,
                            new int[]{
                                    0xFFFFFFFF, 0xFF000000,
                                    0xFF000000, 0xFFFFFFFF
                            },
                            new float[]{0, 0.25f, 0.75f, 1},
                            Shader.TileMode.CLAMP
                    );
                }
            });
            background.setIntrinsicHeight(barsize);
        }

        ProgressDrawable progress = new ProgressDrawable(rsBackground);
        progress.setIntrinsicHeight(barsize);
        // The ClipDrawable shows only the left fraction of its content given by its level, which
        // the SeekBar sets from the matching progress.
        ClipDrawable progress1 = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        SecondaryProgressDrawable progress2 = new SecondaryProgressDrawable(rsBackground);
        progress2.setIntrinsicHeight(barsize);
        ClipDrawable progress3 = new ClipDrawable(progress2, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // Later layers are drawn on top, so the primary layer hides the start of the secondary
        // one.
        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[] {
                        background,
                        progress3,
                        progress1
                }
        );
        // These ids tell the SeekBar which layer follows progress and which follows secondary
        // progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);

        setProgressDrawable(layerDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the track whole under the thumb instead of splitting it around the thumb on
            // Lollipop and later.
            setSplitTrack(false);
        }
    }

    public void setZero(float value)
    {
        // Converts a fraction to progress units, e.g. 0.37 becomes 37.
        setProgress(Math.round(value * 100.f));
    }

    public void setOne(float value)
    {
        one = value;
        // Secondary progress marks the end of all three segments; progress 30 with one 0.2 and two
        // 0.1 gives 60.
        setSecondaryProgress(Math.round((getProgress() / 100.f + one + two) * 100));
        invalidate();
    }

    public void setTwo(float value)
    {
        two = value;
        setSecondaryProgress(Math.round((getProgress() / 100.f + one + two) * 100));
        invalidate();
    }

    public float getZero()
    {
        return getProgress() / 100.f;
    }

    public float getOne()
    {
        return one;
    }

    public float getTwo()
    {
        return two;
    }

    public void setColors(int color0, int color1, int color2) {
        colorZero = color0;

        float[] stops = new float[]{ 0, 0.25f, 0.75f, 1 };
        // Each gradient is one bar height tall, so every colour band fades to black at the top and
        // bottom edges like the default paints.
        paintZero.setShader(new LinearGradient(
                0,0,0,screenWidth / 64,
                new int[] { 0xFF000000, colorZero, colorZero, 0xFF000000},
                stops,
                Shader.TileMode.CLAMP));

        paintOne.setShader(new LinearGradient(
                0, 0, 0, screenWidth / 64,
                new int[]{0xFF000000, color1, color1, 0xFF000000},
                stops,
                Shader.TileMode.CLAMP));

        paintTwo.setShader(new LinearGradient(
                0, 0, 0, screenWidth / 64,
                new int[]{0xFF000000, color2, color2, 0xFF000000},
                stops,
                Shader.TileMode.CLAMP));

        invalidate();
    }

    class SecondaryProgressDrawable extends ShapeDrawable {

        public SecondaryProgressDrawable(Shape shape) {
            super(shape);

            // Creates the outer bar's `paintOne` and `paintTwo`, green and blue by default;
            // `setColors` later replaces their shaders.
            paintOne = new Paint();
            paintTwo = new Paint();

            float[] stops = new float[]{0, 0.25f, 0.75f, 1};
            paintOne.setShader(new LinearGradient(
                    0, 0, 0, screenWidth / 64,
                    new int[]{0xFF000000, 0xFF00FF00, 0xFF00FF00, 0xFF000000},
                    stops,
                    Shader.TileMode.CLAMP));
            paintTwo.setShader(new LinearGradient(
                    0, 0, 0, screenWidth / 64,
                    new int[]{0xFF000000, 0xFF0080FF, 0xFF0080FF, 0xFF000000},
                    stops,
                    Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // `getBounds` returns the drawable's own Rect. It is shifted to start at y 0 while the
            // canvas moves down by the same amount, so the shaders, which start at y 0, line up
            // with the bar, and it is shifted back afterwards.
            Rect oldBounds = getBounds();
            canvas.save();
            int heightOffset = oldBounds.top;
            canvas.translate(0, heightOffset);
            oldBounds.offset(0, -heightOffset);

            float progress = getProgress() / 100.f;
            // Secondary progress is recomputed here so it follows the primary progress when the
            // user drags the thumb, which `setOne` and `setTwo` alone would not catch.
            setSecondaryProgress(Math.round((progress + one + two) * 100));

            // Width 800, progress 0.3 and one 0.2 put the split at 400. The clip ends at 480, and
            // the primary layer covers up to 240, so `paintOne` shows from 240 to 400 and
            // `paintTwo` from 400 to 480.
            float pos = oldBounds.left + oldBounds.width() * (progress + one);
            canvas.drawRect(oldBounds.left, oldBounds.top, pos, oldBounds.bottom, paintOne);
            canvas.drawRect(pos, oldBounds.top, oldBounds.right, oldBounds.bottom, paintTwo);

            canvas.restore();
            oldBounds.offset(0, heightOffset);
        }
    }

    class ProgressDrawable extends ShapeDrawable {

        public ProgressDrawable(Shape shape) {
            super(shape);

            // Sets the default primary colour to white, which `setColors` later overrides.
            colorZero = 0xFFFFFFFF;
            paintZero = new Paint();

            float[] stops = new float[]{0, 0.25f, 0.75f, 1};
            paintZero.setShader(new LinearGradient(
                    0, 0, 0, screenWidth / 64,
                    new int[]{0xFF000000, colorZero, colorZero, 0xFF000000},
                    stops,
                    Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            Rect oldBounds = getBounds();
            canvas.save();
            int heightOffset = oldBounds.top;
            canvas.translate(0, heightOffset);
            oldBounds.offset(0, -heightOffset);

            // Fills the whole bounds; the ClipDrawable limits what shows to the progress fraction.
            canvas.drawRect(oldBounds, paintZero);

            canvas.restore();
            oldBounds.offset(0, heightOffset);
        }
    }
}
