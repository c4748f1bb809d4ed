/*
 * Extends the crop screen so that, on a first start, it launches the system camera to write its
 * picture to the URI that CropHelper derives from imagePath. An OK answer shows the inherited
 * preview; any other answer finishes the screen as cancelled.
 */
package com.solnorix.picture;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.solnorix.picture.crop.CropImageActivity;

/**
 * Takes a photo with the system camera into "image-path", then offers it on the crop screen.
 */
public class CameraActivity extends CropImageActivity {

    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the saved state is non-null, so the camera is
        // not launched twice.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, CropHelper.getCameraOutputUri(this, imagePath)), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            showPreview();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
