// Stand-in for the ZBar decoder's JNI binding (net.sourceforge.zbar, libzbarjni), which cannot load on the JVM:
// only the members me.dm7's ZBarScannerView calls. A grey (Y800) or NV21 frame, whose first width*height bytes are luminance.
package net.sourceforge.zbar;

public class Image {

    final int width, height;
    int cropLeft, cropTop, cropWidth, cropHeight;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        setCrop(0, 0, width, height);
    }

    public void setCrop(int left, int top, int width, int height) {
        cropLeft = left;
        cropTop = top;
        cropWidth = width;
        cropHeight = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
