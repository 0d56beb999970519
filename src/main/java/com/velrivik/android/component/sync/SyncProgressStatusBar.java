/*
 * Progress bar that paints a black status line over itself. The line is a label picked from the
 * current content type, followed by progress/max when max is positive. Callers normally use
 * setSyncProgressStatusBarText, which sets type, max and progress in that order and then
 * invalidates. onDraw rebuilds the string from that state on every draw.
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

public class SyncProgressStatusBar extends ProgressBar {

    /**
     * onDraw uses this paint to measure and draw the text, so it must stay non-null; setPaint can
     * replace it.
     */
    private Paint paint;

    private Context context;

    /**
     * Key matched by getDisplayText; null or an unknown key yields no label.
     */
    private String contentType;

    public SyncProgressStatusBar(Context context) {
        super(context);
        this.context = context;
        initText();
    }

    public SyncProgressStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initText();
    }

    public SyncProgressStatusBar(Context context, AttributeSet attrs, int defStyle) {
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

        // The left offset is fixed at 10 raw pixels, not scaled by density like the text size.
        final int x = 10;
        // Bounds are relative to the baseline, so subtracting their centre puts the glyphs at
        // mid-height.
        final int y = getHeight() / 2 - rect.centerY();
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Builds the text on each draw. For example, type "page" with max 20 and progress 3 gives the
     * syncing_article string plus "  3/20". An unknown type with max 0 gives an empty string.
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
        
        // A non-positive max drops the counter, so no "x/0" is shown.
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
        paint.setColor(Color.BLACK);

        final float SCALE = context.getResources().getDisplayMetrics().density;
        final float valueDips = 12;
        final int valuePixels = (int) (valueDips * SCALE + 0.5f);
        paint.setTextSize(valuePixels);

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
    }

    /**
     * Does not invalidate; the new label appears only on the next redraw.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }
    
    public void setSyncProgressStatusBarText(String contentType, int total, int index) {
        setContentType(contentType);
        // Max is set before progress because ProgressBar clamps progress to the current max. The
        // reverse order could cut index down to the previous total.
        setMax(total);
        setProgress(index);
        invalidate();
    }
}
