// Stand-in for RenderScript's native allocation memory, which Robolectric leaves empty: plain
// Robolectric shadows (registered in robolectric.properties) keep an allocation's bytes in Java.
package stubs.renderscript;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject
    private Allocation real;
    /** The allocation's memory: NV21 bytes in, RGBA bytes out. */
    byte[] bytes;

    @Implementation
    protected void copyFrom(byte[] d) {
        bytes = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        int w = real.getType().getX(), h = real.getType().getY();
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
                    | (bytes[4 * i + 1] & 0xff) << 8 | bytes[4 * i + 2] & 0xff;
        }
        b.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
