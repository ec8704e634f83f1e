package com.ralnevio.documentreader.api.results;

/**
 * One image quality check: result 0 failed, 1 passed, 2 not checked.
 */
public class ImageQuality {
    public int type;
    public int result;
    public int featureType;
}
