/*
 * Drives picking a picture from the gallery or camera, optionally cropping it, and handing the
 * result back to a CropHandler. getPickIntent, openCamera and getCropIntent store the calling
 * activity, target view and CropParams in static fields. handleResult reads these when the result
 * comes back and maps the request code to a step: it copies picked content into params.outputUri,
 * compresses it and starts the crop screen. deliverResult then sends the static outputUri to the
 * handler, so generateOutputUri must have run first. Because this state is shared across the
 * process, a second flow started before the first returns overwrites it.
 */
package com.solnorix.picture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.solnorix.compress.CompressCallback;
import com.solnorix.compress.Compressor;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.picture.crop.CropImageActivity;
import com.solnorix.track.BusinessTracker;
import com.solnorix.ucrop.CropRequest;
import com.solnorix.ucrop.UCropCustomActivity;
import com.solnorix.utils.Logger;
import com.solnorix.utils.io.Prefs;
import com.solnorix.utils.io.thirdparty.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class used to start the Crop image action and to deliver the result
 */
public class CropHelper {
    /**
     * 目录相关
     */
    public static final String clientCacheDir = Environment.getExternalStorageDirectory() + File.separator + "WlqqClientCache";
    public static final String imageCacheDir = Environment.getExternalStorageDirectory() + File.separator + "WlqqImageCache";
    /** The manifest's FileProvider, which hands the camera its output file. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.solnorix.phantom.plugin.etcmanager.fileprovider";
    /**
     * Target of the current crop or compression; each generateOutputUri call sets it, and
     * deliverResult and the default handler read it, so it names the most recently generated file.
     */
    private static Uri outputUri;
    /**
     * Context调用的页面（调用截图或者相机的页面）
     */
    public static Activity activity;
    /**
     * 截图或者相机返回后用于加载图片的控件
     */
    public static ImageView targetView;
    /**
     * 截图或者相机的时候传入的参数
     */
    public static CropParams params;
    /**
     * 打点用id
     */
    public static int processId = -1;

    /**
     * Uses a placeholder thumbnail for empty or failed loads; a corner radius of 0 draws the image
     * with square corners.
     */
    private static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.thumbnails)
            .showImageOnFail(R.drawable.thumbnails)
            .displayer(new RoundedBitmapDisplayer(0))
            .build();

    /**
     * Receives every result; handleResult replaces it with any non-null handler passed in, and
     * recreates the default one if releaseHandler cleared it.
     */
    public static CropHandler cropHandler = createDefaultHandler();
    /**
     * When aspectX, aspectY and scaleValue are all positive, handleResult uses them as request
     * codes in place of 127 to 130. aspectX and scaleValue mark pick or crop results, aspectY
     * marks a camera result, and the crop screen is started under aspectX.
     */
    public static int aspectX = 0;
    public static int aspectY = 0;
    public static int scaleValue = 0;
    /**
     * Folder for generated crop outputs and the one cleanOldCache prunes; generateUri uses
     * clientCacheDir instead.
     */
    public static String cacheDir = clientCacheDir;

    /**
     * CropParams.setFileName calls resetAspect, so this must run after the CropParams is built or
     * renamed, or the custom codes are cleared again.
     */
    public static void setAspect(int aX, int aY, int scale) {
        aspectX = aX;
        aspectY = aY;
        scaleValue = scale;
    }

    public static void resetAspect() {
        aspectX = 0;
        aspectY = 0;
        scaleValue = 0;
    }

    /**
     * Called when a screen that set itself as the handler goes away, so the static field does not
     * keep it; results that still come back then go to handleResult's default handler.
     */
    public static void releaseHandler(CropHandler handler) {
        if (cropHandler == handler) {
            cropHandler = null;
        }
    }

    /**
     * Returns a URI in clientCacheDir, creating the folder if needed. The name is image-<current
     * millis>.jpg, taken from the clock rather than from fileName, so two calls in the same
     * millisecond return the same URI.
     */
    public static Uri generateUri(String fileName) {
        Uri imageFolder = Uri.fromFile(new File(clientCacheDir));

        File cache = new File(clientCacheDir);
        if (!cache.exists()) {
            try {
                cache.mkdir();
            } catch (Exception e) {
                Logger.error("CropHelper", "generateUri failed: " + clientCacheDir, e);
            }
        }
        File cache1 = new File(clientCacheDir);
        if (!cache1.exists()) {
            try {
                cache1.mkdir();
            } catch (Exception e) {
                Logger.error("CropHelper", "generateUri failed: " + clientCacheDir, e);
            }
        }

        File file = new File(clientCacheDir + fileName);
        if (!file.getParentFile().exists()) {
            try {
                cache.mkdir();
            } catch (Exception e) {
                Logger.error("CropHelper", "generateUri parentFile failed: " + clientCacheDir, e);
            }
        }

        String imageName = String.format("image-%d.jpg", System.currentTimeMillis());

        return imageFolder.buildUpon().appendPath(imageName).build();
    }

    /**
     * File.length() is 0 for a missing file, so a missing file also counts as empty.
     */
    public static boolean isFileNotEmpty(Uri uri) {
        return new File(uri.getPath()).length() > 0;
    }

    /**
     * Keeps the newest file per name. Outputs are named <millis>&<name>, and a file is deleted
     * when another file whose path contains the same name part is newer. With 1000&temp.jpg and
     * 2000&temp.jpg in cacheDir, the first is removed; names without & are never deleted here.
     */
    private static void cleanOldCache() {
        File directoryTemp = new File(cacheDir);
        if (directoryTemp.exists()) {
            File[] fileList = directoryTemp.listFiles();
            if (fileList != null && fileList.length > 0) {
                List<File> fileListTemp = Arrays.asList(fileList);
                for (File file : fileList) {
                    String[] fileArr = file.getName().split("&");
                    if (fileArr.length > 1) {
                        for (File fileTemp : fileListTemp) {
                            // Every file also matches its own path, but the strict < on
                            // lastModified keeps it from deleting itself.
                            if (fileTemp.getPath().contains(fileArr[1])
                                    && file.lastModified() < fileTemp.lastModified()) {
                                FileUtils.deleteFile(file);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Call that handles `onActivityResult` callback.
     * Will handle all forwarded action results for you.
     * May be used in your activity or fragment.
     *
     * param requestCode   integer request code originating from `onActivityResult`
     * param resultCode    integer result code originating from `onActivityResult`
     * param data        	corresponding intent from `onActivityResult`
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        cleanOldCache();
        handleResult(cropHandler, requestCode, resultCode, data);
    }

    /**
     * Reports whether the file exists and its stream shows bytes available; the callers use it to
     * refuse to crop a missing or empty copy.
     */
    private static boolean isValidFile(String path) {
        boolean isValidFile = false;
        FileInputStream inputStream = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                isValidFile = true;
                inputStream = new FileInputStream(path);
                isValidFile =  inputStream.available() > 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Prefs.closeQuietly(inputStream);
        }
        return isValidFile;
    }

    /**
     * Handles result of the activity.
     *
     * param handler         CallBack handler from your activity or fragment.
     * param requestCode     integer request code originating from `onActivityResult`.
     * param resultCode      integer result code originating from `onActivityResult`.
     * param data            corresponding intent from `onActivityResult`.
     */
    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        cleanOldCache();
        // A non-null handler passed in becomes the shared one, so later steps such as starting the
        // crop screen also go through it.
        if (handler != null) {
            cropHandler = handler;
        }
        // After releaseHandler has cleared the field, results fall back to the default handler,
        // which works from the static activity and targetView.
        if (cropHandler == null) {
            cropHandler = createDefaultHandler();
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            cropHandler.onCancel();
        } else if (resultCode == Activity.RESULT_OK) {
            // The handler's own params win; CropHelper.params, set by the intent builders, is the
            // fallback.
            CropParams params = cropHandler.getCropParams() == null ? CropHelper.params : cropHandler.getCropParams();
            if (params == null) {
                cropHandler.onError("CropHandler's params is null");
                return;
            }
            // These are the custom request codes from setAspect; the steps mirror the fixed-code
            // switch below.
            if (aspectX > 0 && aspectY > 0 && scaleValue > 0) {
                if (requestCode == scaleValue || requestCode == aspectX) {
                    // If params.outputUri already holds bytes, as when the camera or an earlier
                    // copy filled it, the result is delivered as is. Otherwise the picked content
                    // URI is copied into that file first.
                    if (CropHelper.isFileNotEmpty(params.outputUri)) {
                        deliverResult(cropHandler, params);
                    } else {
                        Context context = params.context;
                        if (context != null) {
                            if (data != null && data.getData() != null) {
                                // The returned content URI is resolved to a file path so it can be
                                // copied into the cache file named by params.outputUri.
                                String tempUrl = ImageFileUtils.getPath(context, data.getData());
                                if (ImageFileUtils.copyFile(tempUrl, params.outputUri.getPath())) {
                                    if (params.cropEnabled) {
                                        if (isValidFile(params.outputUri.getPath())) {
                                            if (params.useUCrop) {
                                                // The crop output gets a fresh <millis>&<name> file,
                                                // and the crop result comes back under aspectX,
                                                // which leads into the branch above.
                                                startUCrop(params, generateOutputUri(params), aspectX);
                                            } else {
                                                createCropIntent(params, generateOutputUri(params), aspectX);
                                            }
                                        } else {
                                            cropHandler.onError("选择文件不存在或文件大小为0");
                                        }
                                    } else {
                                        deliverResult(cropHandler, params);
                                    }
                                } else {
                                    cropHandler.onError("Copy file to cached folder failed");
                                }
                            } else {
                                cropHandler.onError("Returned data is null " + data);
                            }
                        } else {
                            cropHandler.onError("CropHandler's params is null");
                        }
                    }
                } else if (requestCode == aspectY) {
                    if (params.cropEnabled) {
                        if (isValidFile(params.outputUri.getPath())) {
                            if (params.useUCrop) {
                                startUCrop(params, generateOutputUri(params), aspectX);
                            } else {
                                createCropIntent(params, generateOutputUri(params), aspectX);
                            }
                        } else {
                            cropHandler.onError("选择文件不存在或文件大小为0");
                        }
                    } else {
                        CropHelper.deliverResult(cropHandler, params);
                    }
                }
            } else {
                // 127 is the code the crop screen is started with and 129 is handled the same way;
                // 128 is a camera result, and 130 is a result that may rename the file.
                switch (requestCode) {
                    case 127:
                    case 129: {
                        // A non-empty file at params.outputUri means the picture is already in
                        // place, so it is delivered and handling stops.
                        if (CropHelper.isFileNotEmpty(params.outputUri)) {
                            deliverResult(cropHandler, params);
                            return;
                        } else {
                            Context context = params.context;
                            if (context != null) {
                                if (data != null && data.getData() != null) {
                                    String tempUrl = ImageFileUtils.getPath(context, data.getData());
                                    // A successful copy hits no break or return, so control falls
                                    // through into case 128 to crop or deliver the copied file.
                                    if (!ImageFileUtils.copyFile(tempUrl, params.outputUri.getPath())) {
                                        cropHandler.onError("Copy file to cached folder failed");
                                        return;
                                    }
                                } else {
                                    cropHandler.onError("Returned data is null " + data);
                                    return;
                                }
                            } else {
                                cropHandler.onError("CropHandler's params is null");
                                return;
                            }
                        }
                    }
                    // Reached directly for a camera result and by fall-through after a copy.
                    // Cropping restarts with request code 127, so the crop result lands in the
                    // case above and, with params.outputUri now filled, is delivered.
                    case 128: {
                        if (params.cropEnabled) {
                            if (isValidFile(params.outputUri.getPath())) {
                                if (params.useUCrop) {
                                    startUCrop(params, generateOutputUri(params), 127);
                                } else {
                                    createCropIntent(params, generateOutputUri(params), 127);
                                }
                            } else {
                                cropHandler.onError("选择文件不存在或文件大小为0");
                            }
                        } else {
                            CropHelper.deliverResult(cropHandler, params);
                        }
                        break;
                    }
                    // When the result intent's action is not empty, it replaces params.fileName
                    // before delivery; a null intent delivers nothing.
                    case 130: {
                        if (data != null) {
                            String action = data.getAction();
                            if (!TextUtils.isEmpty(action)) {
                                params.fileName = action;
                            }
                            CropHelper.deliverResult(cropHandler, params);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * With keepOriginal false, BitmapCompressor recompresses the picture at params.outputUri into
     * the static outputUri before onCompressed. Either way the handler gets the static outputUri;
     * if generateOutputUri never ran it is null, and no compression happens.
     */
    private static void deliverResult(CropHandler handler, CropParams params) {
        if (!params.keepOriginal) {
            if (outputUri != null) {
                BitmapCompressor.compressImage(params, params.outputUri, outputUri);
            }
            handler.onCompressed(outputUri, params.fileName);
        } else {
            handler.onCropped(outputUri, params.fileName);
        }
    }

    /**
     * Stores the caller's activity, view and params for handleResult and the default handler. With
     * cropping on, EXTRA_OUTPUT is a freshly generated file, which also sets the static outputUri;
     * otherwise it is params.outputUri.
     */
    public static Intent getPickIntent(Activity activity, CropParams params, ImageView targetView) {
        CropHelper.activity = activity;
        CropHelper.targetView = targetView;
        CropHelper.params = params;
        if (params.cropEnabled) {
            return new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .putExtra(MediaStore.EXTRA_OUTPUT, generateOutputUri(params));
        }
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(MediaStore.EXTRA_OUTPUT, params.outputUri);
    }

    /**
     * The camera writes into params.outputUri through a FileProvider content URI built from its
     * path, and handleResult later reads that same file.
     */
    public static Intent getCameraIntent(CropParams params) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, getCameraOutputUri(params.context, params.outputUri.getPath()));
    }

    /**
     * The camera app gets the output file as a content URI of the manifest's FileProvider; a plain
     * file URI handed to another app makes the platform throw at startActivity.
     */
    public static Uri getCameraOutputUri(Context context, String path) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
    }

    /**
     * Records the caller state as getPickIntent does, plus the current pid, which every later
     * PICTURE_HELPER_ACT_NULL tracking event carries.
     */
    public static Intent openCamera(Activity activity, CropParams params, ImageView targetView) {
        CropHelper.activity = activity;
        CropHelper.targetView = targetView;
        CropHelper.params = params;
        processId = android.os.Process.myPid();
        return getCameraIntent(params);
    }

    /**
     * Starts the in-app CameraActivity with the source path, a newly generated output path and the
     * aspect values. Those values are read from CropHelper.params, which was just set to params.
     */
    public static Intent getCropIntent(Activity activity, CropParams params, ImageView targetView) {
        CropHelper.activity = activity;
        CropHelper.targetView = targetView;
        CropHelper.params = params;
        processId = android.os.Process.myPid();
        Intent intent = new Intent(params.context, CameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, params.outputUri);
        intent.putExtra("image-path", params.outputUri.getPath());
        intent.putExtra("image-out-put-path", generateOutputUri(params).getPath());
        intent.putExtra("scale", true);
        intent.putExtra("is_certificate_photo", params.certificatePhoto);
        intent.putExtra("aspectX", CropHelper.params.aspectX);
        intent.putExtra("aspectY", CropHelper.params.aspectY);
        intent.putExtra("scaleValue", CropHelper.params.scaleValue);
        return intent;
    }

    /**
     * Compresses params.outputUri with Compressor before cropping and shows a progress dialog
     * meanwhile. The intent is returned at once without extras; onSuccess adds them and starts the
     * crop screen through the shared cropHandler. With no activity, nothing starts, a tracking
     * event is sent and null is returned.
     */
    private static Intent createCropIntent(final CropParams params, final Uri outputUri, final int requestCode) {
        Intent intent = null;
        if (activity == null) {
            BusinessTracker.getInstance().trackEvent("PICTURE_HELPER_ACT_NULL",
                    "null_when_camera_back",
                    "process_id",
                    processId);
        } else {
            Logger.debug("CropHelper", params.outputUri.getPath() + "  length = " + new File(params.outputUri.getPath()).length());

            // A one-element array lets the anonymous callbacks share the dialog created in
            // onStart.
            final ProgressDialog[] dialog = new ProgressDialog[]{null};
            intent = new Intent(activity, CropImageActivity.class);
            final Intent cropIntent = intent;
            Compressor.with(activity).load(new File(params.outputUri.getPath())).setCallback(
                    new CompressCallback() {
                        @Override
                        public void onStart() {
                            try {
                                // A failure to show the dialog is printed and ignored, so
                                // compression still goes on.
                                dialog[0] = ProgressDialog.show(activity, "", activity.getString(R.string.compressing), true, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(File compressedPath) {
                            try {
                                if (dialog[0] != null && dialog[0].isShowing()) {
                                    dialog[0].dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Logger.debug("CropHelper", compressedPath.getPath() + "  length = " + compressedPath.length());
                            // If the handler was released in the meantime, the crop screen is not
                            // started.
                            if (!(cropHandler == null)) {
                                cropIntent.putExtra("image-path", compressedPath.getPath());
                                cropIntent.putExtra("image-out-put-path", outputUri.getPath());
                                cropIntent.putExtra("scale", true);
                                cropIntent.putExtra("aspectX", CropHelper.params.aspectX);
                                cropIntent.putExtra("aspectY", CropHelper.params.aspectY);
                                cropIntent.putExtra("scaleValue", CropHelper.params.scaleValue);
                                // The crop screen reads from the compressed file and writes to
                                // outputUri, which generateOutputUri also stored in the static
                                // field for deliverResult.
                                cropHandler.startCropActivity(cropIntent, requestCode);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            onCompressError(dialog[0], error);
                        }
                    }
            ).launch();
        }
        return intent;
    }

    /**
     * A failed compression closes the progress dialog and reports to the handler, so the screen
     * does not wait for a crop that never starts.
     */
    private static void onCompressError(ProgressDialog dialog, Throwable error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!(cropHandler == null)) {
            cropHandler.onError("Compress image failed: " + error);
        }
    }

    /**
     * Follows the same compress-then-crop flow as createCropIntent, but the crop runs in
     * UCropCustomActivity, built from a CropRequest whose source is the compressed file and whose
     * target is outputUri.
     */
    private static void startUCrop(final CropParams params, final Uri outputUri, final int requestCode) {
        if (activity == null) {
            BusinessTracker.getInstance().trackEvent("PICTURE_HELPER_ACT_NULL",
                    "null_when_camera_back",
                    "process_id",
                    processId);
        } else {
            Logger.debug("CropHelper", params.outputUri.getPath() + "  length = " + new File(params.outputUri.getPath()).length());

            final ProgressDialog[] dialog = new ProgressDialog[]{null};
            Compressor.with(activity).load(new File(params.outputUri.getPath())).setCallback(
                    new CompressCallback() {
                        @Override
                        public void onStart() {
                            try {
                                dialog[0] = ProgressDialog.show(activity, "", activity.getString(R.string.compressing), true, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(File compressedPath) {
                            try {
                                if (dialog[0] != null && dialog[0].isShowing()) {
                                    dialog[0].dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Logger.debug("CropHelper", compressedPath.getPath() + "  length = " + compressedPath.length());
                            if (!(cropHandler == null)) {
                                // Both ends are file URIs; the crop screen starts on the stored
                                // activity and reports back under requestCode.
                                CropRequest ucrop = CropRequest.of(Uri.fromFile(compressedPath),
                                        Uri.fromFile(new File(outputUri.getPath())));
                                // Sets up a free-style JPEG crop at quality 100 with no grid or
                                // frame and the bottom controls shown. It uses a 120 ms animation
                                // when fitting the image to the crop bounds and starts from the
                                // source image's own aspect ratio.
                                CropRequest.Options options = new CropRequest.Options();
                                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                                options.setFreeStyleCropEnabled(true);
                                options.setCompressionQuality(100);
                                options.setShowCropGrid(false);
                                options.setShowCropFrame(false);
                                options.setHideBottomControls(false);
                                options.setImageToCropBoundsAnimDuration(120);
                                ucrop.withOptions(options).useSourceImageAspectRatio().start(activity, UCropCustomActivity.class, requestCode);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            onCompressError(dialog[0], error);
                        }
                    }
            ).launch(90);
        }
    }

    /**
     * Builds <current millis>&<fileName> in cacheDir and stores it in the static outputUri, so the
     * latest call decides what deliverResult hands out. For temp.jpg at millis 1000 the name is
     * 1000&temp.jpg; cleanOldCache relies on this & layout.
     */
    public static Uri generateOutputUri(CropParams params){
        String fileName = String.format("%d&%s", System.currentTimeMillis(),params.fileName);
        Uri imageFolder = Uri.fromFile(new File(cacheDir));
        outputUri = imageFolder.buildUpon().appendPath(fileName).build();
        return outputUri;
    }

    /**
     * Fallback handler bound to the static activity, targetView and params; both result callbacks
     * ignore their arguments and show the static outputUri in targetView. Without an activity,
     * starting the crop screen and reporting errors turn into tracking events carrying the request
     * code or message and the pid.
     */
    public static CropHandler createDefaultHandler() {
        return new CropHandler() {
            @Override
            public CropParams getCropParams() {
                return params;
            }

            @Override
            public void startCropActivity(Intent intent, int requestCode) {
                if (activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("request_code", requestCode);
                    params.put("process_id", processId);
                    BusinessTracker.getInstance().trackEvent("PICTURE_HELPER_ACT_NULL",
                            "default_crop_handler_handle_intent",
                            params);
                }
            }

            @Override
            public void onCompressed(Uri uri, String srcFileName) {
                if (outputUri != null) {
                    WuliuImageLoader.getInstance().displayImage("file://" + outputUri.getPath(), targetView, displayOptions);
                    targetView.setTag("not_default");
                }
            }

            @Override
            public void onCropped(Uri uri, String srcFileName) {
                if (outputUri != null) {
                    WuliuImageLoader.getInstance().displayImage("file://" + outputUri.getPath(), targetView, displayOptions);
                    targetView.setTag("not_default");
                }
            }

            // Cancelling leaves the view unchanged.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(String msg) {
                // The toast shows a fixed message from resources; msg appears only in the tracking
                // event.
                if (activity != null) {
                    Toast.makeText(activity, activity.getString(R.string.can_not_load), Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("fail_message", msg);
                    params.put("process_id", processId);
                    BusinessTracker.getInstance().trackEvent("PICTURE_HELPER_ACT_NULL",
                            "default_crop_handler_onfail",
                            params);
                }
            }
        };
    }
}
