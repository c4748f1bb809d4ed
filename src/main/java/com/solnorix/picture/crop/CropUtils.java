/*
 * Bitmap and UI helpers for cropping: they fit a bitmap to an exact size, close without raising,
 * run a task behind a modal progress dialog, and read the display rotation in degrees.
 * showProgressAndRun starts a worker thread that runs a ProgressTask. The ProgressTask follows the
 * activity lifecycle to hide, reshow or dismiss the dialog, and posts the dismissal through the
 * handler once the task ends.
 */
package com.solnorix.picture.crop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import java.io.Closeable;

public class CropUtils {

    /**
     * Returns a targetWidth by targetHeight bitmap. The matrix argument is overwritten with the
     * chosen scale, so it must be non-null whenever scaling applies.
     */
    public static Bitmap cropBitmap(Matrix matrix, Bitmap source,
                                    int targetWidth, int targetHeight, boolean forceResampling) {
        int deltaWidth = source.getWidth() - targetWidth;
        int deltaHeight = source.getHeight() - targetHeight;
        Bitmap b1;
        // Without forced resampling, a source smaller than the target in either dimension is not
        // enlarged: it is drawn unscaled and centered on a new transparent ARGB canvas. Example:
        // source 100x50 and target 80x80 give src (10,0,90,50) and dst (0,15,80,65), leaving
        // 15-pixel bands above and below.
        if (!forceResampling && (deltaWidth < 0 || deltaHeight < 0)) {
            b1 = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b1);

            int deltaXHalf = Math.max(0, deltaWidth / 2);
            int deltaYHalf = Math.max(0, deltaHeight / 2);
            Rect src = new Rect(deltaXHalf, deltaYHalf, deltaXHalf
                    + Math.min(targetWidth, source.getWidth()),
                    deltaYHalf
                            + Math.min(targetHeight, source.getHeight()));
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight
                    - dstY);
            canvas.drawBitmap(source, src, dst, null);
        } else {
            float bitmapWidth = source.getWidth();
            float bitmapHeight = source.getHeight();
            // Scales by the relatively shorter dimension so the result covers the target and only
            // the other axis is trimmed. Example: source 400x200 and target 100x100 give a ratio
            // of 2 > 1, so the scale is 0.5, the scaled bitmap is 200x100 and the crop starts at
            // x=50.
            if (bitmapWidth / bitmapHeight > (float) targetWidth / targetHeight) {
                float scale = targetHeight / bitmapHeight;
                // Scales from 0.9 to 1 inclusive are skipped and the source is cropped directly;
                // any enlargement above 1 still scales.
                if (scale < .9F || scale > 1F) {
                    matrix.setScale(scale, scale);
                } else {
                    matrix = null;
                }
            } else {
                float scale = targetWidth / bitmapWidth;
                if (scale < .9F || scale > 1F) {
                    matrix.setScale(scale, scale);
                } else {
                    matrix = null;
                }
            }
            Bitmap b2 = matrix != null ? Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true)
                    : source;
            // Excess beyond the target is split so the crop is centered; with an odd excess the
            // extra pixel is cut from the right or bottom.
            int dx1 = Math.max(0, b2.getWidth() - targetWidth);
            int dy1 = Math.max(0, b2.getHeight() - targetHeight);

            b1 = Bitmap.createBitmap(b2, dx1 / 2, dy1 / 2, targetWidth, targetHeight);
            // Only an intermediate scaled copy is recycled; the check against b1 keeps the result
            // alive when createBitmap hands back the same object.
            if (b2 != source && b2 != b1) {
                b2.recycle();
            }
        }
        return b1;
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The dialog is indeterminate and not cancelable, and its dismissal is posted through handler,
     * so handler should run on the thread that owns the dialog.
     */
    public static void showProgressAndRun(MonitoredActivity activity, String title, String message, Runnable task, Handler handler) {
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        ProgressTask progressTask = new ProgressTask(activity, task, dialog, handler);
        new Thread(progressTask).start();
    }

    private static class ProgressTask extends MonitoredActivity.LifecycleAdapter implements Runnable {
        private final ProgressDialog dialog;
        private final Runnable task;
        private final MonitoredActivity activity;
        private final Handler handler;

        public ProgressTask(MonitoredActivity activity, Runnable task, ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.task = task;
            this.activity.addLifecycleListener(this);
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                handler.post(dismissRunnable);
            }
        }

        @Override
        public void onActivityDestroyed(MonitoredActivity activity) {
            // Dismisses at once on destruction and drops any pending posted dismissal so it does
            // not run a second time.
            dismissRunnable.run();
            handler.removeCallbacks(dismissRunnable);
        }

        @Override
        public void onActivityStopped(MonitoredActivity activity) {
            dialog.hide();
        }

        @Override
        public void onActivityStarted(MonitoredActivity activity) {
            dialog.show();
        }

        private final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                activity.removeLifecycleListener(ProgressTask.this);
                // only dismiss while the dialog is still attached to a window
                if (dialog.getWindow() != null) {
                    dialog.dismiss();
                }
            }
        };
    }

    /**
     * Computes the current android orientation in degrees.
     *
     * @return degree in 0,90,180,270
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }
}
