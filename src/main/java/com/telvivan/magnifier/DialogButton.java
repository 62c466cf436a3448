package com.telvivan.magnifier;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;

/**
 * The button of the app's dialogs. Its context is the dialog's, so the metrics come through the
 * window service, as in DialogTextView.
 */
public class DialogButton extends Button {
    public DialogButton(Context context) {
        super(context);
        init(context);
    }

    public DialogButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DialogButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getMetrics(metrics);
        // Scaled from 1/8 of screen width like the dialog's text: 1080 px gives text 54 px and
        // padding 33 px.
        int unit = metrics.widthPixels / 8;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.4f);
        setTextColor(0xFFFFFFFF);
        // The dialog's dark blue, lighter while pressed.
        setBackgroundResource(R.drawable.misc_button_background);
        int passepartout = unit / 4;
        setPadding(passepartout, passepartout, passepartout, passepartout);
    }
}
