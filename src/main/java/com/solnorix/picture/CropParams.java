/*
 * Holds the options of one pick, capture or crop flow, read by BitmapCompressor and CropHelper.
 */
package com.solnorix.picture;

import android.content.Context;
import android.net.Uri;

public class CropParams {
    public boolean cropEnabled = true;
    public boolean keepOriginal = true;
    public boolean useUCrop = false;

    public int maxWidth = 800;
    public int maxHeight = 600;
    public int quality = 90;
    public int aspectX = 0;
    public int aspectY = 0;
    public int scaleValue = 1;
    public String fileName = "temp.jpg";
    public Context context;
    public boolean certificatePhoto;

    /**
     * Renaming picks a new output file through CropHelper.generateUri and clears CropHelper's
     * custom request codes.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        outputUri = CropHelper.generateUri(fileName);
        CropHelper.resetAspect();
    }

    public Uri outputUri;

    /**
     * Field initializers run first, so setFileName here receives temp.jpg and sets outputUri.
     */
    public CropParams(Context context, int aspectX, int aspectY) {
        this.context = context;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        setFileName(fileName);
    }
}
