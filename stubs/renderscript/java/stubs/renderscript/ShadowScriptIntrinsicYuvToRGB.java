// Stand-in for RenderScript's native YUV-to-RGB intrinsic, which Robolectric leaves empty: a plain
// Robolectric shadow (registered in robolectric.properties) that converts NV21 to RGBA in Java.
package stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    /** NV21: a w x h luma plane, then interleaved V/U samples for each 2 x 2 block. */
    @Implementation
    protected void forEach(Allocation aout) {
        byte[] nv21 = ((ShadowAllocation) Shadow.extract(input)).bytes;
        int w = aout.getType().getX(), h = aout.getType().getY();
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int l = nv21[y * w + x] & 0xff, uv = w * h + (y / 2) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128, o = 4 * (y * w + x);
                rgba[o] = clamp(l + 1.402 * v);
                rgba[o + 1] = clamp(l - 0.344 * u - 0.714 * v);
                rgba[o + 2] = clamp(l + 1.772 * u);
                rgba[o + 3] = (byte) 255;
            }
        }
        ((ShadowAllocation) Shadow.extract(aout)).bytes = rgba;
    }

    private static byte clamp(double c) {
        return (byte) Math.max(0, Math.min(255, Math.round(c)));
    }
}
