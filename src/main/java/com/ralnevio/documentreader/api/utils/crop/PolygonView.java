/*
 * Lets the user drag the four corners of a crop outline over an image. setPoints copies in corners
 * given in view pixels, and onTouchEvent picks the nearest corner on a press and moves it, clamped
 * to the image area. onDraw joins the corners in outline order, and getPoints hands them out
 * multiplied by the factors from setScale.
 */
package com.ralnevio.documentreader.api.utils.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralnevio.documentreader.api.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Four draggable corners over the image (keys 0 leftTop, 1 rightTop, 2 leftBottom, 3 rightBottom).
 * The view is larger than the image by crop_padding on each side; points are kept in image view
 * pixels and handed out in bitmap pixels through the scale.
 */
public class PolygonView extends View {
    /**
     * Corner keys in the order they are joined: leftTop, rightTop, rightBottom, leftBottom. Index
     * (i + 1) % 4 is always the neighbour, so the last edge closes the loop.
     */
    private static final int[] OUTLINE = {0, 1, 3, 2};
    private final Map<Integer, PointF> points = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    /**
     * Factors from view pixels to bitmap pixels, both 1 until setScale is called; with scaleX 4, a
     * corner at x 125 is handed out as 500.
     */
    private float scaleX = 1, scaleY = 1;
    /**
     * Key of the corner being dragged, or null when the press picked none.
     */
    private Integer dragged;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = getResources().getDimension(R.dimen.crop_padding);
        paint.setColor(getResources().getColor(R.color.reg_purple));
        paint.setStrokeWidth(getResources().getDimension(R.dimen.reg_crop_frame_thickness));
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setPoints(Map<Integer, PointF> viewPoints) {
        points.clear();
        for (Map.Entry<Integer, PointF> e : viewPoints.entrySet())
            points.put(e.getKey(), new PointF(e.getValue().x, e.getValue().y));
        invalidate();
    }

    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> bitmapPoints = new HashMap<>();
        for (Map.Entry<Integer, PointF> e : points.entrySet())
            bitmapPoints.put(e.getKey(), new PointF(e.getValue().x * scaleX, e.getValue().y * scaleY));
        return bitmapPoints;
    }

    /**
     * True for four corners that make a convex quadrilateral in the order of the keys.
     */
    public boolean isValidShape(Map<Integer, PointF> shape) {
        if (shape == null || shape.size() != 4)
            return false;
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            PointF a = shape.get(OUTLINE[i]), b = shape.get(OUTLINE[(i + 1) % 4]), c = shape.get(OUTLINE[(i + 2) % 4]);
            if (a == null || b == null || c == null)
                return false;
            // The z part of the cross product of edges ab and bc. For the square (0,0), (10,0),
            // (10,10), (0,10) in outline order, each turn gives +100. Swapping corners 2 and 3
            // turns the second turn into -100, so the shape fails.
            float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            int s = (int) Math.signum(cross);
            // A zero turn also fails; it comes from three corners on one line or two equal
            // corners.
            if (s == 0 || (sign != 0 && s != sign))
                return false;
            sign = s;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until four corners are set, and the lookups below need the keys 0 to 3.
        if (points.size() != 4)
            return;
        for (int i = 0; i < 4; i++) {
            PointF a = points.get(OUTLINE[i]), b = points.get(OUTLINE[(i + 1) % 4]);
            canvas.drawLine(a.x + padding, a.y + padding, b.x + padding, b.y + padding, paint);
            canvas.drawCircle(a.x + padding, a.y + padding, padding, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are shifted into the same image-relative space as the stored points.
        float x = event.getX() - padding, y = event.getY() - padding;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                // Squared pick radius of 2 * padding. With padding 20, a press within 40 px takes
                // the nearest corner; a press farther from every corner picks none and returns
                // false.
                float best = 4 * padding * padding;
                for (Map.Entry<Integer, PointF> e : points.entrySet()) {
                    float dx = e.getValue().x - x, dy = e.getValue().y - y;
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        dragged = e.getKey();
                    }
                }
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null)
                    return false;
                // Clamped to the image area; with width 540 and padding 20, x stays within 0 to
                // 500.
                points.get(dragged).set(Math.max(0, Math.min(x, getWidth() - 2 * padding)),
                        Math.max(0, Math.min(y, getHeight() - 2 * padding)));
                invalidate();
                return true;
            default:
                // Release, cancel and any other action end the drag.
                dragged = null;
                return true;
        }
    }
}
