/*
 * Progress bar that paints one line of white serif text over itself, starting with the refreshing
 * string. Each constructor runs initProgressBar to build the paint. onDraw draws the text after
 * the bar. setText swaps the text and invalidates, so the next onDraw shows it.
 */
package com.velrivik.android.component.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.velrivik.android.R;

public class LoadingProgressBar extends ProgressBar {
    private String text;

    private Paint textPaint;

    private Context mContext;

    public LoadingProgressBar(Context context) {
        super(context);
        this.mContext = context;
        initProgressBar();
    }

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initProgressBar();
    }

    public LoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initProgressBar();
    }

    private void initProgressBar() {
        text = mContext.getString(R.string.refreshing);
        textPaint = new Paint();

        final float SCALE = mContext.getResources().getDisplayMetrics().density;
        final float valueDips = 14;
        // Converts dips to pixels, rounding to nearest: 14 dips at density 2 gives 28.5, which is
        // cast to 28.
        final int valuePixels = (int) (valueDips * SCALE + 0.5f);
        textPaint.setTextSize(valuePixels);

        textPaint.setTypeface(Typeface.SERIF);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setColor(Color.WHITE);
        
        // Padding is in raw pixels, not dips; 150 on the right narrows the area the bar's own
        // drawable gets.
        setPadding(0, 0, 150, 0);
    }

    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        
        final int x = 30;
        final float SCALE = mContext.getResources().getDisplayMetrics().density;
        final int valuePixels = (int) (x * SCALE + 0.5f);
        
        // Text bounds are relative to the baseline, so subtracting their centre puts the glyphs'
        // middle on the view's middle. For example, height 40 with bounds -10..0 gives a baseline
        // at 25.
        final int y = getHeight() / 2 - bounds.centerY();
        
        canvas.drawText(text, valuePixels, y, textPaint);
    }

    public synchronized void setText(String text) {
        this.text = text;
        drawableStateChanged();
        invalidate();
    }
}
