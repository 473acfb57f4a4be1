// Stand-in for the SeekView library (org.ithot.android.view), which no registry here serves: a horizontal
// slider 0..100 that reports each touch or drag position to its SVCallback.
package org.ithot.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.ithot.android.view.listener.SVCallback;

public class SeekView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private SVCallback callback;

    public SeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.parseColor("#E0E0E0"));
        fill.setColor(Color.parseColor("#424242"));
    }

    /** Shows the position 0..100 without calling back. */
    public void init(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setSVCallback(SVCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) return false;
        float x = event.getX() - getPaddingLeft();
        progress = Math.max(0, Math.min(100, Math.round(x * 100 / width)));
        invalidate();
        if (callback != null) callback.step(progress);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        canvas.drawRect(left, h / 3, right, 2 * h / 3, track);
        float x = left + (right - left) * progress / 100;
        canvas.drawRect(left, h / 3, x, 2 * h / 3, fill);
        canvas.drawCircle(x, h / 2, h / 2, fill);
    }
}
