/*
 * Hosts the crop screen: it attaches one CropImageFragment and, when the user confirms, stores the
 * four dragged corners as the shared documentPosition and runs recognition on a copy of the
 * fragment's bitmap. The completion forwards the outcome to the reader's client and finishes the
 * activity. Closing or pressing back reports action 2 with no results.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnevio.common.CommonBaseActivity;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.results.Coordinate;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.ElementPosition;

import java.util.Map;

public class CropImageActivity extends CommonBaseActivity {

    private static final String TAG_CROP_FRAGMENT = "cropFragmentTag";
    private CropImageFragment cropImageFragment;

    private View loadingLt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        loadingLt = findViewById(R.id.loadingLt);
        ProgressBar pb = findViewById(R.id.progressBar);
        pb.getIndeterminateDrawable().setColorFilter(ProxyParamsCustomization.getActivityIndicatorColor(this), PorterDuff.Mode.SRC_ATOP);

        FragmentManager fManager = getSupportFragmentManager();
        // Reuses the fragment found by tag after the activity is recreated, so a second fragment
        // isn't stacked on top.
        cropImageFragment = (CropImageFragment) fManager.findFragmentByTag(TAG_CROP_FRAGMENT);

        if (cropImageFragment == null) {
            cropImageFragment = new CropImageFragment();
            FragmentTransaction ft = fManager.beginTransaction();
            ft.add(R.id.content, cropImageFragment, TAG_CROP_FRAGMENT);
            ft.commit();
        }
    }

    public void onCropButtonClicked(View v) {
        Map<Integer, PointF> points = cropImageFragment.getCroppedPoints();
        // A null return means the fragment has already shown its error dialog, so the screen stays
        // open for the user to adjust the points.
        if (points == null)
            return;

        loadingLt.setVisibility(View.VISIBLE);
        ImageInputParam params = getImageInputParams();
        DocumentReader.Instance().startNewSession();
        // The position is set just before recognition and cleared in its completion, so it applies
        // only to this request.
        setDocumentPosition(points);
        Bitmap bitmap = cropImageFragment.getOriginalBitmap();
        // Recognition gets a new bitmap with the same config and mutability, separate from the one
        // the fragment displays.
        bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());


        DocumentReader.Instance().recognizeImage(bitmap, params, new IDocumentReaderCompletion() {
            @Override
            public void onCompleted(int action, DocumentReaderResults results, Throwable error) {
                loadingLt.setVisibility(View.GONE);
                // documentPosition is cleared before the client is notified and the activity
                // finishes.
                DocumentReader.Instance().processParams().documentPosition = null;
                DocumentReader.Instance().notifyClient(action, results, error);
                CropImageActivity.this.finish();
            }
        });
    }

    public void onCloseButtonClicked(View v) {
        DocumentReader.Instance().notifyClient(2, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity first; the client is notified afterwards.
        super.onBackPressed();
        DocumentReader.Instance().notifyClient(2, null);
    }

    private ImageInputParam getImageInputParams() {
        Bitmap bitmap = cropImageFragment.getOriginalBitmap();
        // Sized to the full original bitmap, with rotation 0.
        ImageInputParam p = new ImageInputParam(bitmap.getWidth(), bitmap.getHeight(), 254);
        p.rotation = 0;
        return p;
    }

    /**
     * Keys 0 to 3 map to leftTop, rightTop, leftBottom and rightBottom, the same order the
     * fragment uses to build its points. The int casts truncate, so 12.8 becomes 12.
     */
    private void setDocumentPosition(Map<Integer, PointF> points) {
        ElementPosition position = new ElementPosition();
        position.leftTop = new Coordinate();
        position.leftBottom = new Coordinate();
        position.rightTop = new Coordinate();
        position.rightBottom = new Coordinate();

        position.leftTop.x = (int) points.get(0).x;
        position.leftTop.y = (int) points.get(0).y;
        position.rightTop.x = (int) points.get(1).x;
        position.rightTop.y = (int) points.get(1).y;
        position.leftBottom.x = (int) points.get(2).x;
        position.leftBottom.y = (int) points.get(2).y;
        position.rightBottom.x = (int) points.get(3).x;
        position.rightBottom.y = (int) points.get(3).y;
        DocumentReader.Instance().processParams().documentPosition = position;
    }
}
