/*
 * Shows the recognized document image with a draggable four-corner polygon over it. On view
 * creation it takes the document image from the shared results and seeds a default position inset
 * 20% on each side if none exists. About 300 ms later it computes the scale from bitmap to view
 * and places the corners in view coordinates. getCroppedPoints returns the polygon's current
 * points to the activity, or shows an error dialog when there aren't exactly four.
 */
package com.ralnevio.documentreader.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.enums.eGraphicFieldType;
import com.ralnevio.documentreader.api.results.Coordinate;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.ElementPosition;
import com.ralnevio.documentreader.api.utils.crop.PolygonView;

import java.util.HashMap;
import java.util.Map;

public class CropImageFragment extends Fragment {
    private PolygonView polygonView;
    private ImageView sourceImageView;
    private Bitmap original;
    /**
     * Posts to the main thread; onDestroyView removes every pending callback, so a delayed polygon
     * update can't run after the view is gone.
     */
    protected Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Bitmap pixels per view pixel, horizontally and vertically; both stay 1 until
     * updatePolygonView measures the image view.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_image_fragment, null);
        init(view);
        setUpImage();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updatePolygonView reads the image view's width and height, which are zero until the view
        // has been laid out; the delay moves that read past onViewCreated.
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                updatePolygonView();
            }
        }, 300);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HANDLER.removeCallbacksAndMessages(null);
        HANDLER = null;
    }

    private void init(View view) {
        sourceImageView = view.findViewById(R.id.sourceImageView);
        polygonView = view.findViewById(R.id.polygonView);
        progressBar = view.findViewById(R.id.progressBar);
    }

    private void setUpImage() {
        // If the field or its bitmap is missing, this returns early and leaves original null, so
        // updatePolygonView later does nothing.
        DocumentReaderGraphicField field = DocumentReader.Instance().documentReaderResults.getGraphicFieldByType(
                eGraphicFieldType.GF_DOCUMENT_IMAGE,
                -1,
                0,
                6
        );

        if (field == null) {
            return;
        }

        original = field.getBitmap();
        if (original == null) {
            return;
        }

        // The default corners are inset by 20% of each side and written back into the shared
        // results. For a 1000x600 bitmap, leftTop is (200,120) and rightBottom is (800,480).
        if (DocumentReader.Instance().documentReaderResults.documentPosition == null) {
            ElementPosition pos = new ElementPosition();
            pos.leftTop = new Coordinate((int) (original.getWidth() * 0.2), (int) (original.getHeight() * 0.2));
            pos.leftBottom = new Coordinate((int) (original.getWidth() * 0.2), original.getHeight() - (int) (original.getHeight() * 0.2));
            pos.rightTop = new Coordinate(original.getWidth() - (int) (original.getWidth() * 0.2), (int) (original.getHeight() * 0.2));
            pos.rightBottom = new Coordinate(original.getWidth() - (int) (original.getWidth() * 0.2), original.getHeight() - (int) (original.getHeight() * 0.2));
            DocumentReader.Instance().documentReaderResults.documentPosition = pos;
        }

        sourceImageView.setImageBitmap(original);
    }

    private void updatePolygonView() {
        // Skips the update if the fragment is no longer attached, or there is no image.
        if (getContext() == null || original == null) return;
        // For a 2000-pixel-wide bitmap shown in a 1000-pixel-wide view, scaleX is 2.
        scaleX = (float) original.getWidth() / (float) sourceImageView.getWidth();
        scaleY = (float) original.getHeight() / (float) sourceImageView.getHeight();
        Map<Integer, PointF> pointFMap = getEdgePoints();
        polygonView.setScale(scaleX, scaleY);
        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);
        int padding = (int) getResources().getDimension(R.dimen.crop_padding);
        // The polygon view is the image view's size plus the crop padding on every side, centered
        // over the image.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sourceImageView.getWidth() + 2 * padding, sourceImageView.getHeight() + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    private Map<Integer, PointF> getEdgePoints() {
        Map<Integer, PointF> pointFMap = null;

        // A null position or corner raises NullPointerException here; it is logged and the null
        // map goes on to the shape check.
        try {
            pointFMap = getContourEdgePoints(DocumentReader.Instance().documentReaderResults.documentPosition);
        } catch (NullPointerException e) {
            RegulaLog.e(e);
        }

        return orderedValidEdgePoints(pointFMap);
    }

    /**
     * Dividing by the scale turns bitmap coordinates into view coordinates: leftTop.x 400 with
     * scaleX 2 gives 200. Keys 0 to 3 are leftTop, rightTop, leftBottom and rightBottom.
     */
    private Map<Integer, PointF> getContourEdgePoints(ElementPosition pos) throws NullPointerException {
        float leftTopX = pos.leftTop.x / scaleX;
        float rightTopX = pos.rightTop.x / scaleX;
        float leftBottomX = pos.leftBottom.x / scaleX;
        float rightBottomX = pos.rightBottom.x / scaleX;
        float leftTopY = pos.leftTop.y / scaleY;
        float rightTopY = pos.rightTop.y / scaleY;
        float leftBottomY = pos.leftBottom.y / scaleY;
        float rightBottomY = pos.rightBottom.y / scaleY;
        Map<Integer, PointF> points = new HashMap<>();
        points.put(0, new PointF(leftTopX, leftTopY));
        points.put(1, new PointF(rightTopX, rightTopY));
        points.put(2, new PointF(leftBottomX, leftBottomY));
        points.put(3, new PointF(rightBottomX, rightBottomY));
        return points;
    }

    /**
     * The whole bitmap's corners in view pixels, in the same key order.
     */
    private Map<Integer, PointF> getOutlinePoints(Bitmap bitmap) {
        Map<Integer, PointF> outlinePoints = new HashMap<>();
        outlinePoints.put(0, new PointF(0, 0));
        outlinePoints.put(1, new PointF(bitmap.getWidth() / scaleX, 0));
        outlinePoints.put(2, new PointF(0, bitmap.getHeight() / scaleY));
        outlinePoints.put(3, new PointF(bitmap.getWidth() / scaleX, bitmap.getHeight() / scaleY));
        return outlinePoints;
    }

    private Map<Integer, PointF> orderedValidEdgePoints(Map<Integer, PointF> pointFMap) {
        // When the polygon rejects the shape, the corners fall back to the whole image's outline.
        if (!polygonView.isValidShape(pointFMap)) {
            pointFMap = getOutlinePoints(original);
        }
        return pointFMap;
    }

    /**
     * These are the polygon's current view points. The activity treats a null result as a reason
     * to stay on screen.
     */
    public Map<Integer, PointF> getCroppedPoints() {
        Map<Integer, PointF> points = polygonView.getPoints();
        boolean isValid = isScanPointsValid(points);
        if (isValid) {
            return points;
        } else {
            showErrorDialog();
            return null;
        }
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setTitle(R.string.strError);
        builder.setMessage("Can't crop the image, change the points");
        builder.show();
    }

    private boolean isScanPointsValid(Map<Integer, PointF> points) {
        // Only the number of points is checked, not their geometry.
        return points != null && points.size() == 4;
    }

    public Bitmap getOriginalBitmap() {
        return original;
    }
}
