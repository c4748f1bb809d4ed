// Stand-in for the maker's WuliuImageLoader: hands every call on to Universal Image Loader 1.8.5.
package com.solnorix.imageloader;

import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public final class WuliuImageLoader {

    private static final WuliuImageLoader INSTANCE = new WuliuImageLoader();

    private WuliuImageLoader() {
    }

    public static WuliuImageLoader getInstance() {
        return INSTANCE;
    }

    /** The file name generator is already part of the configuration given to the loader. */
    public void init(ImageLoaderConfiguration configuration, FileNameGenerator fileNameGenerator) {
        ImageLoader.getInstance().init(configuration);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
                             ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }
}
