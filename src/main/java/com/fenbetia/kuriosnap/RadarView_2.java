package com.fenbetia.kuriosnap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Second radar layer: rings that pulse outward from the centre and fade as they grow.
 */
public class RadarView_2 extends View {
    private static final int WAVES = 3;
    private static final int FRAME_DELAY = 40; // ms between frames
    private static final float STEP = 0.01f;   // growth per frame, as a fraction of the radius

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float phase = 0f; // 0..1

    public RadarView_2(Context context) {
        this(context, null);
    }

    public RadarView_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(4);
        dotPaint.setColor(Color.GREEN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 2;
        if (radius <= 0) {
            return;
        }

        // evenly spaced waves; each fades out as it reaches the edge
        for (int i = 0; i < WAVES; i++) {
            // The 1/WAVES offsets keep the waves a third of the radius apart. For example, phase
            // 0.9 gives 0.9, 0.233 and 0.567.
            float f = (phase + (float) i / WAVES) % 1f;
            // f stays below 1, so alpha falls from 255 at the centre towards 0 at the edge and
            // never goes negative.
            wavePaint.setColor(Color.argb((int) (255 * (1f - f)), 0, 255, 0));
            canvas.drawCircle(cx, cy, radius * f, wavePaint);
        }
        // The dot's radius is a twentieth of the radius, never less than 4 px.
        canvas.drawCircle(cx, cy, Math.max(4, radius / 20), dotPaint);

        // next frame, only while shown
        if (isShown()) {
            // At 0.01 per 40 ms frame, a wave crosses the radius in 100 frames, about 4 s.
            phase = (phase + STEP) % 1f;
            postInvalidateDelayed(FRAME_DELAY);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
