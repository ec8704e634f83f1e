/*
 * A custom view that draws a document-capture overlay: a custom drawable fitted to the frame and
 * rotated, an optional logo, the frame outline (a full rounded rectangle or corner brackets) and a
 * translucent black mask around it. The string drawRect chooses frame geometry for a crop mode
 * after layout and the two-int drawRect centres frameWidth by frameHeight; both post to the view
 * and end in the rectangle drawRect, which stores the inset frame and mask hole and invalidates.
 * onDraw only reads those fields. The setters just store values and do not redraw, so they should
 * be called before drawRect.
 */
package com.ralnevio.documentreader.api.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.R;

public class DrawRectangleView extends View {


    private Path mPath = new Path();
    private Rect mClippingRect;
    private Drawable customDrawable;

    /**
     * Posted with a delay by drawRect when clear is set. It only makes the outline colour
     * transparent, so the drawable and mask still draw, and the colour stays transparent until
     * setDrawingColor is called again.
     */
    private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            setDrawingColor(Color.TRANSPARENT);
            invalidate();
        }
    };


    /**
     * Float copy of mClippingRect, used as the hole cut out of the mask in onDraw.
     */
    private RectF mClippingRectF;
    /**
     * Frame rectangle after insetting by half the stroke and the frame spacing, so the stroke is
     * centred on these edges. Only the rectangle drawRect sets it.
     */
    private int x, y, width, height;
    private int drawingColor = Color.WHITE;
    private int strokeWidth = 10;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds before clearRunnable runs. The default of 0 clears on the next
     * main-loop pass.
     */
    private int fadeAfter;
    /**
     * Mask alpha from 0 to 255. The default of 0 leaves the mask invisible.
     */
    private int alpha;
    /**
     * 0 draws a full outline and 1 draws corner brackets. Any other value draws no outline.
     */
    private int shapeType;
    private float cornerRadius;
    private int cameraFrameLineLength;
    private int marginFromFrame;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTransparentPaint;
    private int frameWidth;
    private int frameHeight;
    /**
     * Frame width divided by height, as the portrait branch uses width / docFrameRatio. A value of
     * 0 makes the document modes fall back to "max".
     */
    private double docFrameRatio;
    private boolean showLogo;
    /**
     * Only 90 and -90 are handled specially by onDraw and the layout code. It is set only by the
     * string drawRect.
     */
    private int rotation;
    private int frameWidthOffset;
    /**
     * When greater than 0, it scales the centred top margin in the portrait document layout.
     */
    private double framePositionMultiplier;

    public DrawRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.TRANSPARENT);
        shapeType = 0;
        cameraFrameLineLength = (int) context.getResources().getDimension(R.dimen.reg_frame_corner_length);
        marginFromFrame = (int) context.getResources().getDimension(R.dimen.reg_frame_powered_margin);
        mClippingRect = new Rect();
        mClippingRectF = new RectF(mClippingRect);
        // Corner arms and logo margin come from dimension resources, and the corner radius starts
        // at 10 pixels.
        setCornerRadius(10);
    }

    public void setDrawingColor(int color) {
        this.drawingColor = color;
    }

    public void setStrokeWidth(@IntRange(from = 1, to = 20) int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setFadeAfter(@IntRange(from = 100) int fadeAfter) {
        this.fadeAfter = fadeAfter;
    }


    /**
     * Takes the mask alpha directly on the 0–255 scale.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha) {
        this.alpha = (int) (alpha * 255);
    }

    public void setCameraFrameLineLength(int cameraFrameLineLength) {
        this.cameraFrameLineLength = cameraFrameLineLength;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public void setDocFrameRatio(double docFrameRatio) {
        this.docFrameRatio = docFrameRatio;
    }

    public void setFrameSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    public void setCustomDrawable(Drawable drawable) {
        this.customDrawable = drawable;
    }

    public void setFrameWidthOffset(int offset) {
        this.frameWidthOffset = offset;
    }

    public void setFramePositionMultiplier(double framePositionMultiplier) {
        this.framePositionMultiplier = framePositionMultiplier;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setCameraFrameLineCap(Paint.Cap cap) {
        mPaint.setStrokeCap(cap);
    }

    public Rect getClippingRect() {
        // drawRect replaces this object each time, so a reference held by a caller does not follow
        // later frame changes.
        return mClippingRect;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is reconfigured on every draw, so colour and stroke changes from the setters
        // take effect on the next invalidate.
        mPaint.setColor(drawingColor);
        mPaint.setStrokeWidth(strokeWidth);
        if (canvas != null) {
            // A null customDrawable throws inside this try. The error is logged and only the
            // drawable is skipped; the logo, outline and mask still draw.
            try {
                Drawable drawable = customDrawable;

                // Aspect ratio of the frame, with width and height swapped when the content is
                // rotated by 90 degrees either way.
                double canvasRatio = ((rotation == 90 || rotation == -90) ? height : (double) width ) / (rotation == 90 || rotation == -90 ? width : (double) height);
                double drawableRatio = (double)drawable.getMinimumWidth() / drawable.getMinimumHeight();

                int drawWidth;
                int drawHeight;

                // Fits the drawable inside the frame while keeping its aspect. For an unrotated
                // 800x400 frame (ratio 2) and a 300x200 drawable (1.5), the frame is wider, so the
                // drawable fills the 400 height at a width of 600.
                if (canvasRatio > drawableRatio){
                    if (rotation == 90 || rotation == -90) {
                        drawHeight = (int) (width * drawableRatio);
                        drawWidth = width;
                    } else {
                        drawHeight = height;
                        drawWidth = (int) (height * drawableRatio);
                    }
                } else {
                    if (rotation == 90 || rotation == -90) {
                        drawHeight = height;
                        drawWidth = (int) (height / drawableRatio);
                    } else {
                        drawWidth = width;
                        drawHeight = (int) (width / drawableRatio);
                    }
                }
                // Bounds are given in canvas space before the rotation about the frame-size
                // centre. The x and y offsets therefore go on swapped axes, with signs that depend
                // on the direction of rotation.
                if (rotation == -90) {
                    drawable.setBounds((width - drawHeight) / 2 - y, (height - drawWidth) / 2 + x, (width - drawHeight) / 2 - y + drawHeight, (height - drawWidth) / 2 + drawWidth + x);
                } else if (rotation == 90) {
                    drawable.setBounds((width - drawHeight) / 2 + y, (height - drawWidth) / 2 - x, (width - drawHeight) / 2 + y + drawHeight, (height - drawWidth) / 2 + drawWidth - x);
                } else {
                    drawable.setBounds(x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, x + (width - drawWidth) / 2 + drawWidth, y + (height - drawHeight) / 2 + drawHeight);
                }
                // Save and restore keep the rotation from affecting the logo, the outline and the
                // mask.
                canvas.save();
                canvas.rotate(rotation, width / 2, height / 2);
                drawable.draw(canvas);
                canvas.restore();
            } catch (Exception ex) {
                RegulaLog.d(ex);
            }

            if (showLogo) {
                // The logo layout is inflated, measured and laid out at the origin on every draw.
                // The canvas is then translated so it sits inside the frame's bottom-right corner,
                // or the matching corner when rotated, kept clear of the stroke, margin and corner
                // curve.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.reg_powered, null);
                view.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                canvas.save();
                if (rotation == -90) {
                    canvas.translate(x + width - view.getMeasuredHeight() - marginFromFrame - strokeWidth, y + view.getMeasuredWidth() + marginFromFrame + cornerRadius / 2 + strokeWidth);
                } else if (rotation == 90) {
                    canvas.translate(x + view.getMeasuredHeight() + marginFromFrame + strokeWidth, y + height - view.getMeasuredWidth() - marginFromFrame - cornerRadius / 2 - strokeWidth);
                } else {
                    canvas.translate(x + width - view.getMeasuredWidth() - marginFromFrame - cornerRadius / 2 - strokeWidth, y + height - view.getMeasuredHeight() - marginFromFrame - strokeWidth);
                }
                // The rotation comes after the translation, so the logo turns about its own placed
                // origin.
                canvas.rotate(rotation);
                view.draw(canvas);
                canvas.restore();
            }

            // mPath is reused between draws and must be cleared, or the mask holes would build up.
            mPath.reset();
            int left = x;
            int top = y;
            switch (shapeType) {
                case 0:
                    // The float drawRoundRect overload needs API 21, so older devices get square
                    // corners.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        canvas.drawRoundRect(left, top, left + width, top + height, cornerRadius, cornerRadius, mPaint);
                    else
                        canvas.drawRect(x, y, x + width, y + height, mPaint);
                    break;
                case 1:
                    // A zero or negative arm length draws no brackets.
                    if (cameraFrameLineLength <= 0) break;
                    if (cornerRadius > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // Straight arms are drawn only when they reach past the corner arc. They
                        // run from the arc's end to cameraFrameLineLength from the edge; with a
                        // radius of 10 and a length of 40, the top-left horizontal arm spans
                        // left+10 to left+40. The four arcs are drawn in either case.
                        if (cameraFrameLineLength > cornerRadius) {
                            // top left
                            canvas.drawLine(left + cornerRadius, top, left + cameraFrameLineLength, top, mPaint);
                            canvas.drawLine(left, top + cornerRadius, left, top + cameraFrameLineLength, mPaint);
                            // bottom left
                            canvas.drawLine(left + cornerRadius, top + height, left + cameraFrameLineLength, top + height, mPaint);
                            canvas.drawLine(left, top + height - cornerRadius, left, top + height - cameraFrameLineLength, mPaint);
                            // top right
                            canvas.drawLine(left + width - cameraFrameLineLength, top, left + width - cornerRadius, top, mPaint);
                            canvas.drawLine(left + width, top + cornerRadius, left + width, top + cameraFrameLineLength, mPaint);
                            // bottom right
                            canvas.drawLine(left + width - cameraFrameLineLength, top + height, left + width - cornerRadius, top + height, mPaint);
                            canvas.drawLine(left + width, top + height - cameraFrameLineLength, left + width, top + height - cornerRadius, mPaint);
                        }

                        // top left
                        canvas.drawArc(left, top, left + 2 * cornerRadius, top + 2 * cornerRadius, 180, 90, false, mPaint);
                        // bottom left
                        canvas.drawArc(left, top + height - 2 * cornerRadius, left + 2 * cornerRadius, top + height, 90, 90, false, mPaint);
                        // top right
                        canvas.drawArc(left + width - 2 * cornerRadius, top, left + width, top + 2 * cornerRadius, 270, 90, false, mPaint);
                        // bottom right
                        canvas.drawArc(left + width - 2 * cornerRadius, top + height - 2 * cornerRadius, left + width, top + height, 0, 90, false, mPaint);
                    } else {
                        // Square brackets are used when there is no corner radius or on API levels
                        // below 21.
                        Path cornersPath = createCornersPath(left, top, left + width, top + height, cameraFrameLineLength);
                        canvas.drawPath(cornersPath, mPaint);
                    }
                    break;
            }

            // This works out to cornerRadius + strokeWidth / 2. With a stroke of 10 and a radius
            // of 10, that is 1.5 × 10 = 15, which matches the outer edge of the stroked corner so
            // the mask meets the outline.
            float maskRadius = strokeWidth / cornerRadius / 2 + 1;
            maskRadius *= cornerRadius;
            if (maskRadius < cornerRadius)
                maskRadius = cornerRadius;

            mPath.addRoundRect(mClippingRectF, maskRadius, maskRadius, Path.Direction.CW);
            // Inverse even-odd fill makes the path cover everything outside the rounded frame.
            mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

            canvas.drawPath(mPath, mTransparentPaint);

            // Clipping to that outside region means drawColor darkens only around the frame and
            // leaves the frame area clear.
            canvas.clipPath(mPath);
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        }
    }

    public void drawRect(int x, int y, int width, int height, boolean clear) {
        // Example with strokeWidth 10, spacing 8, x 100 and width 500: this.x is 113 and
        // this.width is 474. The clipping rect runs from 108 to 592, which is the input rect inset
        // by the spacing alone.
        float offset = getResources().getDimension(R.dimen.reg_frame_spacing);

        this.x = (int) (x + strokeWidth / 2 + offset);
        this.y = (int) (y + strokeWidth / 2 + offset);
        this.width = (int) (width - strokeWidth - 2 * offset);
        this.height = (int) (height - strokeWidth - 2 * offset);
        mClippingRect = new Rect(this.x - strokeWidth / 2, this.y - strokeWidth / 2, this.x + this.width + strokeWidth / 2, this.y + this.height + strokeWidth / 2);

        mClippingRectF = new RectF(mClippingRect);

        if (clear) {
            // Removing the pending callback first means only the latest request schedules the
            // fade.
            mHandler.removeCallbacks(clearRunnable);
            mHandler.postDelayed(clearRunnable, fadeAfter);
        }
        invalidate();
    }

    public void drawRect(int x, int y, int width, int height) {
        drawRect(x, y, width, height, false);
    }
    public void drawRect(int offsetTop, int offsetBottom) {
        // Posted so that the measured size is available after layout. The frame is centred, moved
        // down by offsetTop and shortened by both offsets. In a 1080x1920 view with a 1000x1400
        // frame and offsets 100 and 50, this gives left 40, top 360 and height 1250.
        post(new Runnable() {
            @Override
            public void run() {
                int left = (getMeasuredWidth() - frameWidth) / 2;
                int top = (getMeasuredHeight() - frameHeight) / 2 + offsetTop;

                int width = frameWidth;
                int height = frameHeight - offsetTop - offsetBottom;

                DrawRectangleView.this.drawRect(left, top, width, height);
            }
        });
    }
    public void drawRect(String cropFrame, int rotation, int offsetTop, int offsetBottom, int offsetVertical) {
        // Rotation is stored at once, but the geometry is worked out later in the posted runnable.
        // A null cropFrame throws NullPointerException there, and an unknown value draws nothing.
        this.rotation = rotation;

        post(new Runnable() {
            @Override
            public void run() {
                switch (cropFrame) {
                    case "document":
                    case "id1":
                        if ((rotation == -90) || (rotation == 90)) {
                            int lWidth = frameHeight;
                            // In the rotated layout, lWidth starts as the stored frame height and
                            // lHeight as the view width scaled by the ratio.
                            int lHeight = (int) (getMeasuredWidth() * docFrameRatio);
                            int rectWidth = getMeasuredWidth();
                            // vertical shift of the frame; only set when the frame fits the stored height
                            int shift = 0;
                            if (docFrameRatio == 0) {
                                frameHeight = getMeasuredHeight();
                                // A zero ratio falls back to "max", using the full view height.
                                // This posts another runnable, so the frame appears one pass
                                // later.
                                drawRect("max", rotation, offsetTop, offsetBottom, offsetVertical);
                                return;
                            } else if (lWidth > 0 && lHeight > lWidth && lWidth < getMeasuredHeight()) {
                                lHeight = frameHeight;
                                rectWidth = (int)(lHeight / docFrameRatio);
                                shift = (int) getY() / 2;
                            } else {
                                // Example: a 1000x800 view, frameHeight 900, frameWidth 500 and
                                // ratio 1.5 give lHeight 1500, which exceeds 800. lWidth becomes
                                // 800 and rectWidth 533, which is clamped to 500. lHeight then
                                // becomes 800 - 33 × 1.5, which truncates to 750.
                                if (lWidth > 0 && lHeight > getMeasuredHeight()) {
                                    lWidth = getMeasuredHeight();
                                    rectWidth = (int) (lWidth / docFrameRatio);
                                    if (rectWidth > frameWidth) {
                                        int difference = rectWidth - frameWidth;
                                        rectWidth = frameWidth;
                                        lHeight = (int) (lWidth - difference * docFrameRatio);
                                    } else {
                                        lHeight = lWidth;
                                    }
                                } else {
                                    lHeight = (int) (frameWidth * docFrameRatio);
                                    rectWidth = frameWidth;
                                }
                            }
                            int left = (getMeasuredWidth() - rectWidth) / 2;
                            int top = (getMeasuredHeight() - lHeight) / 2 + shift;

                            DrawRectangleView.this.drawRect(left, top, rectWidth, lHeight);
                        } else {
                            // Dividing by a zero ratio gives Infinity in double arithmetic rather
                            // than an exception, so the zero check below is still reached. For
                            // example, a 1080-wide view, an offset of 20 and a ratio of 1.5 give
                            // 1040x693.
                            int width = getMeasuredWidth() - 2 * frameWidthOffset;
                            int height = (int) (width / docFrameRatio);

                            if (docFrameRatio == 0) {
                                drawRect("max", rotation, offsetTop, offsetBottom, offsetVertical);
                                return;
                            } else if (frameWidth > 0 && getMeasuredWidth() > frameWidth) {
                                width = frameWidth - 2 * frameWidthOffset;
                                height = (int) (width / docFrameRatio);
                            } else if (height > frameHeight) {
                                height = frameHeight;
                                width = (int) (height * docFrameRatio);
                            }
                            // The vertical offset applies only when the view is taller than the
                            // stored frame height.
                            int offset = getMeasuredHeight() > frameHeight ? offsetVertical : 0;
                            int top = (getMeasuredHeight() - height) / 2;

                            // The compound assignment truncates back to int, so a top of 400 with
                            // a multiplier of 0.5 becomes 200 before the offset is added.
                            if (framePositionMultiplier > 0) top *= framePositionMultiplier;

                            top += offset;
                            int left = (getMeasuredWidth() - width) / 2;

                            drawRect(left, top, width, height);
                        }
                        break;
                    case "max":
                    case "none":
                        if (Math.abs(rotation) == 90)
                            frameHeight = getMeasuredHeight() - 2 * frameWidthOffset;
                        else {
                            // frameWidth is reduced in place, so each call narrows it by another 2
                            // × frameWidthOffset.
                            frameWidth = frameWidth - 2 * frameWidthOffset;
                            frameHeight = getMeasuredHeight();
                        }
                        drawRect(offsetTop, offsetBottom);
                        break;
                }
            }
        });
    }

    /**
     * Builds four L-shaped brackets, arms lineLength long. moveTo starts each corner separately,
     * so the brackets are not joined.
     */
    private Path createCornersPath(int left, int top, int right, int bottom, int lineLength) {
        Path path = new Path();

        // Each corner is one open stroke through the corner point. For left 0, top 0 and a
        // lineLength of 40, the top-left bracket runs (0,40) to (0,0) to (40,0); the others follow
        // in the order top-right, bottom-left, bottom-right.
        float pointX = left;
        float pointY = top + lineLength;

        path.moveTo(pointX, pointY);

        pointX = left;
        pointY = top;

        path.lineTo(pointX, pointY);

        pointX = left + lineLength;
        pointY = top;

        path.lineTo(pointX, pointY);

        pointX = right - lineLength;
        pointY = top;

        path.moveTo(pointX, pointY);

        pointX = right;
        pointY = top;

        path.lineTo(pointX, pointY);

        pointX = right;
        pointY = top + lineLength;

        path.lineTo(pointX, pointY);

        pointX = left;
        pointY = bottom - lineLength;

        path.moveTo(pointX, pointY);

        pointX = left;
        pointY = bottom;

        path.lineTo(pointX, pointY);

        pointX = left + lineLength;
        pointY = bottom;

        path.lineTo(pointX, pointY);

        pointX = right - lineLength;
        pointY = bottom;

        path.moveTo(pointX, pointY);

        pointX = right;
        pointY = bottom;

        path.lineTo(pointX, pointY);

        pointX = right;
        pointY = bottom - lineLength;

        path.lineTo(pointX, pointY);
        return path;
    }
}
