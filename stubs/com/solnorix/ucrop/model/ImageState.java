// Stand-in for the maker's crop library image state (com.solnorix.ucrop.model, uCrop-like): crop and image rectangles of a finished crop.
package com.solnorix.ucrop.model;

import android.graphics.RectF;

public class ImageState {

    private final RectF cropRect;
    private final RectF currentImageRect;

    public ImageState(RectF cropRect, RectF currentImageRect) {
        this.cropRect = cropRect;
        this.currentImageRect = currentImageRect;
    }

    public RectF getCropRect() {
        return cropRect;
    }

    public RectF getCurrentImageRect() {
        return currentImageRect;
    }
}
