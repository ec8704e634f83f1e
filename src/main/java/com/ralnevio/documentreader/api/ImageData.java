/*
 * Mutable holder that carries one camera frame together with its input parameters, page index,
 * exposure and face metadata.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.params.FaceMetaData;
import com.ralnevio.documentreader.api.params.ImageInputParam;

import java.util.Arrays;

class ImageData{
    private ImageInputParam mImageParams;
    private byte[] mFrame;
    private int pageIndex;
    private int exposure;
    private FaceMetaData[] faceMetaData;

    public ImageData() {
    }

    public ImageInputParam getImageParams() {
        return mImageParams;
    }

    public void setImageParams(ImageInputParam mImageParams) {
        this.mImageParams = mImageParams;
    }

    public byte[] getFrame() {
        return mFrame;
    }

    public void setFrame(byte[] frame) {
        // The frame is copied, so later changes to the caller's array do not reach it, and a null
        // frame throws NullPointerException. getFrame returns the stored array itself, not a copy.
        mFrame = Arrays.copyOf(frame, frame.length);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setFaceMetaData(FaceMetaData[] meta){
        // The metadata array is stored as given, without copying.
        faceMetaData = meta;
    }

    public FaceMetaData[] getFaceMetaData(){
        return faceMetaData;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }
}
