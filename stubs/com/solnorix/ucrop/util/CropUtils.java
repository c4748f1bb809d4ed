// Stand-in for the maker's crop library helper (com.solnorix.ucrop.util): crop size = screen width; crop() centre-crops the source to width x height, saves it as JPEG to the destination and calls back on the calling thread.
package com.solnorix.ucrop.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.solnorix.ucrop.callback.CropCallback;
import com.solnorix.ucrop.model.ImageState;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropUtils {

    public static int getCropSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void crop(Context context, Uri source, Uri destination, int width, int height, CropCallback callback) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
            if (bitmap == null) {
                throw new IOException("cannot decode " + source);
            }
            Bitmap cropped = com.solnorix.picture.crop.CropUtils.cropBitmap(new Matrix(), bitmap, width, height, true);
            FileOutputStream stream = new FileOutputStream(destination.getPath());
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } finally {
                stream.close();
            }
            callback.onCropSuccess(cropped, new ImageState(), destination.getPath(), null);
        } catch (Exception e) {
            callback.onCropFailure(e);
        }
    }
}
