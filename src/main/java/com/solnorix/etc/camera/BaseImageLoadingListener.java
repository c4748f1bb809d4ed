/*
 * Turns the image loader's four-callback listener into one abstract completion callback that also
 * carries an index, so one listener class can tell which of several images finished. Start,
 * failure and cancel are ignored; only a completed load reaches onLoaded.
 */
package com.solnorix.etc.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * UILimageLoadingListener的自定义类，增加一个参数用于区分每张图片
 */
public abstract class BaseImageLoadingListener implements ImageLoadingListener {
    /**
     * Read when the load completes, so whatever value it holds at that moment is what onLoaded
     * receives.
     */
    public int index; //标记哪张图片加载完

    @Override
    public void onLoadingStarted(String s, View view) {

    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        // Passes the loader's arguments through unchanged, adding only the current index.
        onLoaded(index, s, view, bitmap);
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }

    /**
     * 与ImageLoadingListener的onLoadingComplete回调一致，
     * 不同的是会额外带一个index值，以示区分是哪张图片
     *
     * @param index  标记哪张图片加载完
     * @param s      图片加载路径
     * @param view   ImageView
     * @param bitmap 加载完后生成的bitmap
     */
    public abstract void onLoaded(int index, String s, View view, Bitmap bitmap);
}
