/*
 * Draws a grey full ring and, over it, a coloured arc that shrinks as progress grows, with the
 * remaining count written in the centre. setProgress stores the values and invalidates, so the
 * next onDraw repaints from them.
 */
package com.elnetro.vectonepassportscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// Ring that empties as the OTP countdown runs, with the seconds left in its middle.
public class CircleCountDownView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * mMax starts at 1, so a draw before setProgress divides by 1 and shows a full ring with "1".
     */
    private int mProgress, mMax = 1;

    public CircleCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress, int max) {
        mProgress = progress;
        mMax = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the width, and the oval is inset by one stroke so the thick
        // line stays inside the view.
        float stroke = getWidth() / 12f;
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        // Clamped at 0 once progress passes max. With max 30 and progress 12, left is 18 and the
        // arc sweeps 360 × 18 / 30 = 216 degrees clockwise from the top.
        int left = Math.max(mMax - mProgress, 0);
        canvas.drawArc(mOval, -90, 360f * left / mMax, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(getHeight() / 3f);
        // The text size is a third of the height, and the baseline lands a little below the
        // middle. For a height of 120 the text size is 40 and the baseline is at (120 + 20) / 2 =
        // 70.
        canvas.drawText(String.valueOf(left), getWidth() / 2f, (getHeight() + mPaint.getTextSize() / 2) / 2, mPaint);
    }
}
