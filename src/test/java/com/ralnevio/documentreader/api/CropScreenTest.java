/*
 * Each test runs a recognition with manualCrop on until the reader asks Android to start an
 * activity, and then builds that CropImageActivity under Robolectric to inspect or operate it.
 * cropScreen holds the shared setup. Its beforeOpen hook runs after the start is requested but
 * before the activity exists, so it can change reader.documentReaderResults before the screen
 * reads them. The Done callback stays empty while the screen is open. It gets action 1 with
 * recomputed results after a crop, and action 2 after close.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.MRZ;
import static com.ralnevio.documentreader.api.CoreTestSupport.bitmap;
import static com.ralnevio.documentreader.api.CoreTestSupport.initRefusedThenReady;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static com.ralnevio.documentreader.api.ScreenTestSupport.caller;
import static com.ralnevio.documentreader.api.ScreenTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnevio.documentreader.api.CoreTestSupport.Done;
import com.ralnevio.documentreader.api.results.Coordinate;
import com.ralnevio.documentreader.api.results.ElementPosition;
import com.ralnevio.documentreader.api.utils.crop.PolygonView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** S6: with manual crop on, the recognized page opens the crop screen; its corners go back to the core. */
@RunWith(RobolectricTestRunner.class)
public class CropScreenTest {
    /**
     * The reader is a process-wide singleton, so settings changed here, such as manualCrop, carry
     * into later tests unless they are reset.
     */
    private final DocumentReader reader = DocumentReader.Instance();

    @After
    public void tearDown() {
        // Runs after every test so the next one does not inherit this test's started activities,
        // readiness or configuration.
        ScreenTestSupport.reset();
    }

    private CropImageActivity cropScreen(Done done) throws Exception {
        return cropScreen(done, () -> { });
    }

    /**
     * The order matters: init, then the flag, then the recognition, then the wait for the start
     * request, then the hook, and only then the activity is created, so the hook's edits are what
     * the screen sees.
     */
    private CropImageActivity cropScreen(Done done, Runnable beforeOpen) throws Exception {
        initRefusedThenReady();
        reader.processParams().manualCrop = true;
        reader.recognizeImage(caller(), bitmap(MRZ), done);
        // Polls until the recognition has queued an activity start; the hooks below rely on
        // reader.documentReaderResults being filled by then.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        beforeOpen.run();
        // setup() takes the activity through create, start and resume, as a launch on a phone
        // would.
        CropImageActivity activity = started(CropImageActivity.class).setup().get();
        // Lets tasks the screen posted to the main looper run, including delayed ones, before the
        // test reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /**
     * Checks four corners in index order 0 to 3 against x,y pairs, each within one pixel; corner
     * 3, for example, is compared with xy[6] and xy[7].
     */
    private static void assertCorners(Map<Integer, PointF> points, float... xy) {
        for (int i = 0; i < 4; i++) {
            assertEquals(xy[2 * i], points.get(i).x, 1);
            assertEquals(xy[2 * i + 1], points.get(i).y, 1);
        }
    }

    /**
     * Down time and event time are 0 and the coordinates are in the polygon view's own space, so
     * callers convert page pixels first.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void theCroppedCornersAreRecognized() throws Exception {
        Done done = new Done();
        CropImageActivity activity = cropScreen(done);
        // Nothing is reported while the user is still on the crop screen.
        assertTrue(done.actions.isEmpty());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.sourceImageView)).getDrawable()).getBitmap();
        assertEquals(CoreTestSupport.W, shown.getWidth());
        PolygonView polygon = activity.findViewById(R.id.polygonView);
        assertEquals(View.VISIBLE, polygon.getVisibility());
        // the core found the document over the whole page
        assertCorners(polygon.getPoints(), 0, 0, CoreTestSupport.W, 0, 0, CoreTestSupport.H, CoreTestSupport.W, CoreTestSupport.H);

        // the user drags the bottom right corner to (300, 240) of the page
        View image = activity.findViewById(R.id.sourceImageView);
        // Scale factors from page pixels to view pixels. A page point (px, py) is touched at (px*x
        // + padding, py*y + padding), so the DOWN below lands on the found bottom right corner (W,
        // H) and the MOVE takes it to page (300, 240).
        float x = (float) image.getWidth() / CoreTestSupport.W, y = (float) image.getHeight() / CoreTestSupport.H;
        float padding = activity.getResources().getDimension(R.dimen.crop_padding);
        touch(polygon, MotionEvent.ACTION_DOWN, CoreTestSupport.W * x + padding, CoreTestSupport.H * y + padding);
        touch(polygon, MotionEvent.ACTION_MOVE, 300 * x + padding, 240 * y + padding);
        touch(polygon, MotionEvent.ACTION_UP, 300 * x + padding, 240 * y + padding);

        // Cropping reports action 1, and the results carry the dragged corner at (300, 240) in
        // page pixels.
        activity.onCropButtonClicked(null);
        assertEquals(1, done.await().action());
        assertEquals("ERIKSSON", done.results.getTextFieldValueByType(8));
        assertEquals(300, done.results.documentPosition.rightBottom.x, 1);
        assertEquals(240, done.results.documentPosition.rightBottom.y, 1);
        // The cropped position does not stay in processParams after the crop.
        assertNull(reader.processParams().documentPosition);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPositionThatIsNoShapeFallsBackToTheWholePage() throws Exception {
        CropImageActivity activity = cropScreen(new Done(), () -> {
            // Swapping the two top corners makes the polygon cross itself; the screen then shows
            // the whole page corners instead.
            ElementPosition crossed = reader.documentReaderResults.documentPosition;
            Coordinate leftTop = crossed.leftTop;
            crossed.leftTop = crossed.rightTop;
            crossed.rightTop = leftTop;
        });
        PolygonView polygon = activity.findViewById(R.id.polygonView);
        assertCorners(polygon.getPoints(), 0, 0, CoreTestSupport.W, 0, 0, CoreTestSupport.H, CoreTestSupport.W, CoreTestSupport.H);
    }

    @Test
    public void resultsWithoutThePageImageShowNoImage() throws Exception {
        // With no graphic result the screen has no page bitmap to show, and the image view gets no
        // drawable.
        CropImageActivity activity = cropScreen(new Done(), () -> reader.documentReaderResults.graphicResult = null);
        assertNull(((ImageView) activity.findViewById(R.id.sourceImageView)).getDrawable());
    }

    @Test
    public void closeCancels() throws Exception {
        Done done = new Done();
        CropImageActivity activity = cropScreen(done);
        // Closing reports action 2 and finishes the screen.
        activity.onCloseButtonClicked(null);
        assertEquals(2, done.action());
        assertTrue(activity.isFinishing());
    }
}
