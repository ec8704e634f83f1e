package com.ralnevio.core;

import androidx.annotation.Keep;

/**
 * One image passed to or returned by the native core. The core and CoreImageData read and write
 * these fields by name.
 */
@Keep
public class ImageResult {
    public byte[] imgBytes;
    public int type;
    public int light;
    public int pageIndex;
    public int exposure;
    public int width;
    public int height;

    public ImageResult() {
    }
}
