/*
 * Reserves a leading margin and paints a filled circle in it for the paragraph the span covers.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A bullet of the given radius and colour before the first line of its paragraph.
 */
public class BulletSpanWithRadius implements LeadingMarginSpan {
    private final int radius;
    private final int gapWidth;
    private final int color;

    public BulletSpanWithRadius(int radius, int gapWidth, int color) {
        this.radius = radius;
        this.gapWidth = gapWidth;
        this.color = color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Leaves room for the diameter plus the gap; radius 4 and gap 8 reserve 16 pixels.
        return 2 * radius + gapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // Draws only on the line where the span starts, so wrapped lines keep the margin but get
        // no bullet.
        if (((Spanned) text).getSpanStart(this) != start)
            return;
        // The paint is shared with the text, so its colour and style are restored afterwards.
        int oldColor = p.getColor();
        Paint.Style oldStyle = p.getStyle();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        // dir is -1 in right-to-left layouts, so the centre sits one radius inward from x either
        // way, midway down the line.
        c.drawCircle(x + dir * radius, (top + bottom) / 2.0f, radius, p);
        p.setColor(oldColor);
        p.setStyle(oldStyle);
    }
}
