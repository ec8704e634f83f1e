package com.elnetro.vectonepassportscanner.activity;

import static com.elnetro.vectonepassportscanner.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.TextView;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
    private static final String PASSPORT = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n"
            + "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        FlowTestSupport.login();
    }

    /** A photo of a page with a QR code of the text (none for null). */
    private static Bitmap photo(String text) throws Exception {
        Bitmap photo = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
            for (int y = 0; y < 320; y++)
                for (int x = 0; x < 320; x++)
                    if (code.get(x, y)) photo.setPixel(x + 20, y + 20, Color.BLACK);
        }
        return photo;
    }

    private static String read(Class<? extends Cameraactivity> screen, String mrz) throws Exception {
        Cameraactivity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo(mrz)));
        TextView result = activity.findViewById(R.id.mrz_result);
        waitFor(() -> result.length() > 0);
        return result.getText().toString();
    }

    @Test
    public void theIdCardsAndThePassportsMrzAreRead() throws Exception {
        FlowTestSupport.grantCameraAndStorage();
        assertEquals("ANNA MARIA ERIKSSON\nD23145890\n12/08/1974\n15/04/2012", read(Cameraactivity.class, ID_CARD));
        assertEquals("ANNA MARIA ERIKSSON\nL898902C3\n12/08/1974\n15/04/2012", read(PassportActivity.class, PASSPORT));
        assertEquals("No MRZ found in the image", read(Cameraactivity.class, null));
    }

    @Test
    public void withoutCameraPermissionItIsAskedFor() throws Exception {
        ShadowActivity shadow = shadowOf(Robolectric.buildActivity(Cameraactivity.class).setup().get());
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);
        shadow.getNextStartedActivity(); // the permission dialog
        assertNull(shadow.getNextStartedActivity());
    }
}
