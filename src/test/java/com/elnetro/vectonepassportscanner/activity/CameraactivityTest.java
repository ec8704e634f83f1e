/*
 * Checks MRZ reading on the camera screens. read starts a screen, expects it to ask the system
 * camera for a photo, answers with a bitmap of the given MRZ text and returns the text the screen
 * then shows. Cameraactivity and its subclass PassportActivity are each read once, and
 * Cameraactivity once more with no MRZ.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.ralnevio.documentreader.api.CoreTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** A16: a document's photo taken with the camera, its MRZ read by the ID card or the passport reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraactivityTest {
    private static final String ID_CARD = "I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\n"
            + "ERIKSSON<<ANNA<MARIA<<<<<<<<<<";
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Each test starts logged in.
        FlowTestSupport.login();
    }

    private static String read(Class<? extends Cameraactivity> screen, String mrz) throws Exception {
        Cameraactivity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo comes back in the data extra, where ACTION_IMAGE_CAPTURE puts its thumbnail.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", CoreTestSupport.bitmap(mrz)));
        TextView result = activity.findViewById(R.id.mrz_result);
        // The reading ends asynchronously, so the test waits until the result view holds any text.
        waitFor(() -> result.length() > 0);
        return result.getText().toString();
    }

    @Test
    public void theIdCardsAndThePassportsMrzAreRead() throws Exception {
        FlowTestSupport.grantCameraAndStorage();
        // The result shows the full name, the document number and two dd/MM/yyyy dates, one per
        // line.
        assertEquals("ANNA MARIA ERIKSSON\nD23145890\n12/08/1974\n15/04/2012", read(Cameraactivity.class, ID_CARD));
        assertEquals("ANNA MARIA ERIKSSON\nL898902C3\n12/08/1974\n15/04/2012", read(PassportActivity.class, CoreTestSupport.MRZ));
        // With no MRZ, the screen shows a message instead of the four lines.
        assertEquals("No MRZ found in the image", read(Cameraactivity.class, null));
    }
}
