// Stand-in for the maker's crop library callback (com.solnorix.ucrop.callback, uCrop-like).
package com.solnorix.ucrop.callback;

import android.graphics.Bitmap;

import com.solnorix.ucrop.model.ImageState;

public interface CropCallback {
    void onCropSuccess(Bitmap bitmap, ImageState imageState, String outPutPath, String cameraTempPath);

    void onCropFailure(Exception e);
}
