/*
 * Progress bar that paints a translucent white status line centred over itself. The line is a
 * content-type label and, when max is positive, a progress/max counter.
 * setSyncProgressStatusBarText stores the type, max and progress in that order and invalidates.
 * onDraw rebuilds and measures the string on every draw, so the text follows the current state.
 */
package com.velrivik.android.component.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.velrivik.android.R;

public class SyncProgressStatusBarOverlay extends ProgressBar {

    /**
     * onDraw measures and draws with this paint, so it must stay non-null; setPaint can replace
     * it.
     */
    private Paint paint;

    private Context context;

    /**
     * Looked up in getDisplayText; null or unmatched keys add no label text.
     */
    private String contentType;

    public SyncProgressStatusBarOverlay(Context context) {
        super(context);
        this.context = context;
        initText();
    }

    public SyncProgressStatusBarOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initText();
    }

    public SyncProgressStatusBarOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initText();
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = new Rect();
        final String text = this.getDisplayText();
        paint.getTextBounds(text, 0, text.length(), rect);

        // Centres the text horizontally from its measured bounds: width 300 with text spanning
        // 0..120 gives centerX 60 and x 90.
        final int x = (getWidth() / 2) - (rect.centerX());
        // Bounds are relative to the baseline; subtracting their centre moves the baseline so the
        // glyphs sit at mid-height.
        final int y = getHeight() / 2 - rect.centerY();
        canvas.drawText(text, x, y, paint);
    }

    /**
     * For example, type "channel" with max 5 and progress 2 gives the syncing_channel string
     * followed by "  2/5". An unmatched type with max 0 gives an empty string.
     */
    private String getDisplayText() {
        StringBuffer displayStr = new StringBuffer(100);
        if ("channel".equals(contentType)) {
            displayStr.append(context.getResources().getString(R.string.syncing_channel));
        } else if("note".equals(contentType)){
            displayStr.append(context.getResources().getString(R.string.syncing_saved_article));
        } else if ("page".equals(contentType)) {
            displayStr.append(context.getResources().getString(R.string.syncing_article));
        } else if ("begin_page".equals(contentType)) {
            displayStr.append(context.getResources().getString(R.string.preparing_article_list));
        } else if ("channelContent".equals(contentType)) {
            displayStr.append(context.getResources().getString(R.string.syncing_channel_content));
        } else if ("channel_image".equals(contentType)) {
            displayStr.append(context.getResources().getString(R.string.syncing_channel_image));
        } else if ("article_image".equals(contentType)) {
            displayStr.append(context.getResources().getString(R.string.syncing_article_image));
        }
        
        if (getMax() > 0) {
            displayStr.append("  ")
                    .append(getProgress())
                    .append("/")
                    .append(getMax());
        }
        return displayStr.toString();
    }

    private void initText() {
        paint = new Paint();
        // An alpha of 200 out of 255 lets what lies behind show faintly through the white text.
        paint.setColor(Color.argb(200, 255, 255, 255));

        final float SCALE = context.getResources().getDisplayMetrics().density;
        final float valueDips = 12;
        final int valuePixels = (int) (valueDips * SCALE + 0.5f);
        paint.setTextSize(valuePixels);

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
    }

    /**
     * Only stores the type and does not invalidate, so callers need a redraw to see the change.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setSyncProgressStatusBarText(String contentType, int total, int index) {
        setContentType(contentType);
        // Order matters: ProgressBar clamps progress to the max in force, so setting max first
        // keeps index from being cut to an older total.
        setMax(total);
        setProgress(index);
        invalidate();
    }
}
