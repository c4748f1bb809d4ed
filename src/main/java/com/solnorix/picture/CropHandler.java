package com.solnorix.picture;

import android.content.Intent;
import android.net.Uri;

/**
 * Callback interface for delivering the result of the crop action.
 *
 */
public interface CropHandler {
    /**
     * Called when crop action has been cancelled.
     */
    void onCancel();

    /**
     * Called when error occurred during crop.
     *
     * @param message error message.
     */
    void onError(String message);

    /**
     * Called when the result is delivered with the original image kept.
     *
     * @param uri  - Uri to the output image file.
     */
    void onCropped(Uri uri, String fileName);

    /**
     * Called when the result is delivered after the image has been compressed.
     *
     * @param uri  - Uri to the compressed image file.
     */
    void onCompressed(Uri uri, String fileName);

    /**
     * Get the crop parameters
     *
     * @return CropParams of the current action
     */
    CropParams getCropParams();

    /**
     * CropHelper uses this to launch the crop screen once compression has finished. The
     * requestCode given here comes back through handleResult.
     */
    void startCropActivity(Intent intent, int requestCode);
}
