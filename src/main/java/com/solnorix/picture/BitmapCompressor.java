/*
 * Downscales an image file into a JPEG whose size follows the limits in CropParams. compressImage
 * first reads only the image bounds and asks calculateSampleSize for a subsampling factor. It then
 * decodes at that factor and writes the JPEG at params.quality to the output path.
 * calculateSampleSize rounds the raw factor from computeRawSampleSize up to a power of two when it
 * is at most 8, and to a multiple of 8 above that.
 */
package com.solnorix.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solnorix.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapCompressor {
    public static void compressImage(CropParams params, Uri sourceUri, Uri outputUri) {
        OutputStream outputStream = null;
        Bitmap bitmap = null;
        try {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceUri.getPath(), options);

            // The shorter of maxWidth and maxHeight bounds the side length, and their product caps
            // the pixel count; with the defaults 800 and 600 these are 600 and 480000.
            final int minSideLength = params.maxWidth > params.maxHeight ? params.maxHeight : params.maxWidth;
            options.inSampleSize = calculateSampleSize(options, minSideLength, params.maxWidth * params.maxHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(sourceUri.getPath(), options);
            File file = new File(outputUri.getPath());
            if (!file.exists()) {
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file);
            // Any exception on the way, including one from a failed decode, is caught and logged
            // below, and the caller gets no signal of it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, params.quality, outputStream);
        } catch (Exception e) {
            Logger.error("ChoosePhotoUtils", "compressInputStreamToOutputStream", e);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignore exception here
                }
            }
        }
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeRawSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        // Small factors round up to the next power of two, so 3 gives 4 and 5 gives 8; larger ones
        // round up to a multiple of 8, so 10 gives 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeRawSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // A value of -1 means no limit. lowerBound is the smallest factor that keeps the pixel
        // count at or under maxNumOfPixels: a 4000x3000 image with 480000 gives ceil(sqrt(25)) =
        // 5.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

        // upperBound is the largest factor that keeps both sides at least minSideLength: for
        // 4000x3000 and 600 it is min(6, 5) = 5; with no side limit it is 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the bounds overlap and a side limit exists, the side bound wins (5 in the example,
        // which calculateSampleSize rounds to 8); otherwise the pixel bound is returned.
        if (upperBound >= lowerBound) {
            if (maxNumOfPixels == -1 && minSideLength == -1) {
                return 1;
            } else if (minSideLength != -1) {
                return upperBound;
            }
        }

        return lowerBound;
    }
}
