/*
 * Draws a filled bar behind the layout's children, its width a percentage of the view's width set
 * through setProgress; each constructor sets up the same fill paint, so every inflation path draws
 * alike.
 */
package com.ralvavia.euro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomProgressLayout extends RelativeLayout {

    private Paint mPaint = new Paint();
    private int mProgressColor = Color.parseColor("#f0fff0");
    private int mBackgroundColor = Color.TRANSPARENT;
    private int progress = 0;

    public CustomProgressLayout(Context context) {
        super(context);
        mPaint.setColor(mProgressColor);
        mPaint.setStyle(Paint.Style.FILL);
        // A ViewGroup skips onDraw unless it has a background; the bar needs it without one.
        setWillNotDraw(false);
    }

    public CustomProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(mProgressColor);
        mPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
    }

    public CustomProgressLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(mProgressColor);
        mPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(mBackgroundColor);
        // The right edge is width/100 times progress, rounded: for a canvas 400 pixels wide and
        // progress 25 the bar ends at 100. Progress is not clamped here.
        canvas.drawRect(0, 0, Math.round((canvas.getWidth() / (100f)) * progress), canvas.getHeight(), mPaint);
        super.onDraw(canvas);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Stores the value and requests a redraw, so onDraw runs again with the new width.
        invalidate();
    }
}
