package com.fenbetia.kuriosnap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar shown during a Wi-Fi scan: concentric rings, cross lines and a sweep sector that turns
 * while the view is visible.
 */
public class RadarView extends View {
    private static final int RINGS = 4;
    private static final int FRAME_DELAY = 30; // ms between frames
    private static final int STEP = 3;         // degrees per frame

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int angle = 0;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        ringPaint.setColor(Color.argb(200, 0, 200, 0));
        sweepPaint.setStyle(Paint.Style.FILL);
        sweepPaint.setColor(Color.argb(90, 0, 255, 0));
        linePaint.setStrokeWidth(3);
        linePaint.setColor(Color.GREEN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Keeps the rings 2 px inside the smaller half so the stroked outer ring fits. A view with
        // a side of 4 px or less draws nothing.
        float radius = Math.min(cx, cy) - 2;
        if (radius <= 0) {
            return;
        }

        // rings and cross
        for (int i = 1; i <= RINGS; i++) {
            // i runs from 1 to RINGS, so the outermost ring has the full radius and no ring has
            // radius 0. For example, radius 100 gives rings at 25, 50, 75 and 100.
            canvas.drawCircle(cx, cy, radius * i / RINGS, ringPaint);
        }
        canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, ringPaint);

        // sweep sector trailing the line
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Arc angles and the cos/sin line below both turn clockwise from the positive x axis,
        // because y grows downward. The 45° sector therefore ends on the line and trails it.
        canvas.drawArc(oval, angle - 45, 45, true, sweepPaint);
        double rad = Math.toRadians(angle);
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(rad)),
                cy + (float) (radius * Math.sin(rad)), linePaint);

        // next frame, only while shown
        if (isShown()) {
            // 3° every 30 ms is one turn in 120 frames, about 3.6 s. The modulo keeps angle within
            // 0..357.
            angle = (angle + STEP) % 360;
            // Stops scheduling while hidden, so a hidden radar draws no frames;
            // onVisibilityChanged starts it again.
            postInvalidateDelayed(FRAME_DELAY);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // restart the animation when the radar layout becomes visible again
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
