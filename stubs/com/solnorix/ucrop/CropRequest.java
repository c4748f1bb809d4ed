// Stand-in for the maker's crop library request (com.solnorix.ucrop, uCrop-like): source/destination and options as Intent extras for the crop screen class the caller names.
package com.solnorix.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class CropRequest {

    public static final String EXTRA_INPUT_URI = "com.solnorix.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.solnorix.ucrop.OutputUri";
    public static final String EXTRA_ASPECT_RATIO_X = "com.solnorix.ucrop.AspectRatioX";
    public static final String EXTRA_ASPECT_RATIO_Y = "com.solnorix.ucrop.AspectRatioY";
    public static final String EXTRA_COMPRESSION_FORMAT_NAME = "com.solnorix.ucrop.CompressionFormatName";
    public static final String EXTRA_COMPRESSION_QUALITY = "com.solnorix.ucrop.CompressionQuality";

    private final Bundle extras = new Bundle();

    private CropRequest(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static CropRequest of(Uri source, Uri destination) {
        return new CropRequest(source, destination);
    }

    public CropRequest withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public CropRequest useSourceImageAspectRatio() {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, 0);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, 0);
        return this;
    }

    public void start(Activity activity, Class<? extends Activity> screen, int requestCode) {
        activity.startActivityForResult(new Intent(activity, screen).putExtras(extras), requestCode);
    }

    public static class Options {

        private final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            bundle.putString(EXTRA_COMPRESSION_FORMAT_NAME, format.name());
        }

        public void setCompressionQuality(int quality) {
            bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean("com.solnorix.ucrop.FreeStyleCrop", enabled);
        }

        public void setShowCropGrid(boolean show) {
            bundle.putBoolean("com.solnorix.ucrop.ShowCropGrid", show);
        }

        public void setShowCropFrame(boolean show) {
            bundle.putBoolean("com.solnorix.ucrop.ShowCropFrame", show);
        }

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean("com.solnorix.ucrop.HideBottomControls", hide);
        }

        public void setImageToCropBoundsAnimDuration(int duration) {
            bundle.putInt("com.solnorix.ucrop.ImageToCropBoundsAnimDuration", duration);
        }
    }
}
