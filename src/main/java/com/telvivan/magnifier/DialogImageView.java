/*
 * Always measures itself as three quarters of the screen width wide and one quarter tall, whatever
 * the parent's measure specs say.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

public class DialogImageView extends ImageView {

    public DialogImageView(Context context) {
        super(context);
    }

    public DialogImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getMetrics(metrics);
        // On a screen 1080 px wide, the unit is 270 and the view is 810 by 270.
        int unit = metrics.widthPixels / 4;
        setMeasuredDimension(unit * 3, unit);
    }
}
