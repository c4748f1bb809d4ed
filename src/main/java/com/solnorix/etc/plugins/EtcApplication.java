/*
 * Sets up the plugin when its application object is created. onCreate works in a fixed order. It
 * stores the context in LogUtils first, because later code such as the asset load in
 * VehicleSearchParamsLoader and the print sound in ReceiptPrinterManager read it from there. It
 * then registers activity routes with the host, opens the cache store and installs a tracker.
 * Last, it fills PluginInfo, sets the HTTP debug flag and configures image loading.
 */
package com.solnorix.etc.plugins;

import android.graphics.Bitmap;

import com.storage.cache.CacheStore;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.solnorix.admin.commons.util.StringUtils;
import com.solnorix.etc.activity.EtcPluginHomeActivity;
import com.solnorix.etc.activity.PluginBridgeActivity;
import com.solnorix.etc.http.FlagHolder;
import com.solnorix.etc.open.OpenCardCheckHistoryActivity;
import com.solnorix.etc.open.OpenCardMainPageActivity;
import com.solnorix.etc.utils.CacheDirUtils;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.library.proxy.PluginInterceptApplication;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.PluginInfo;
import com.solnorix.plugin.admin.commons.env.PluginEnvironment;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.track.BusinessTracker;
import com.solnorix.utils.LogUtils;

import java.util.HashMap;

public class EtcApplication extends PluginInterceptApplication {

    public static DisplayImageOptions displayImageOptions;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.setContext(this);

        registerPluginActivities();

        // The cache store is named etc and lives in the cache subdirectory that CacheDirUtils
        // resolves for this context.
        CacheStore.init("etc", 10240, CacheDirUtils.getCacheDir(this, "cache"));

        /*
          埋点统计
         */
        BusinessTracker.setTracker(new BusinessTracker() {

            @Override
            public void trackEvent(String category, String action, HashMap<String, Object> params) {

            }

            @Override
            public void trackPage(String category, String action, HashMap<String, Object> params) {

            }
        });
        initPluginAdminInfo();
        initHttp();
        initImageLoader();
    }

    private void initPluginAdminInfo() {

        // Package name, version and version code come from the getters below, so PluginInfo
        // reports exactly the values this class declares.
        PluginInfo.packageName = getPluginPackageName();

        PluginInfo.versionName = getPluginVersion();

        PluginInfo.versionCode = getPluginVersionCode();
    }

    /**
     * Each action key is routed to one activity. The route is "<package>/<class>", e.g.
     * "com.solnorix.phantom.plugin.etcmanager/com.solnorix.etc.activity.EtcPluginHomeActivity".
     */
    private void registerPluginActivities() {
        // Each key maps to one activity route; a caller that opens an activity by key must use
        // exactly these strings.
        registerActivity("pl_etc_home", EtcPluginHomeActivity.class.getName());
        registerActivity("pl_etc_open_card", OpenCardMainPageActivity.class.getName());
        registerActivity("pl_etc_open_card_record", OpenCardCheckHistoryActivity.class.getName());
        registerActivity("pl_etc_bridge", PluginBridgeActivity.class.getName());

    }

    private void registerActivity(String action, String className) {
        // The route is built from a literal package name, not from getPluginPackageName, so the
        // two must be kept equal.
        HostServiceClient.getInstance().registerRouter(action,
                StringUtils.concat("com.solnorix.phantom.plugin.etcmanager", "/", className));
    }



    public String getPluginPackageName() {
        return "com.solnorix.phantom.plugin.etcmanager";
    }


    public String getPluginVersion() {
        return "1.0.0";
    }

    public int getPluginVersionCode() {
        return 10000;
    }

    private void initHttp() {
        // Copies the host environment's debug setting into FlagHolder once, at start-up; a later
        // change in PluginEnvironment is not picked up here.
        boolean debugEnabled = PluginEnvironment.getDebugEnabled();
        FlagHolder.setEnabled(debugEnabled);
    }

    private void initImageLoader() {
        // The options are static and built at most once per process. Missing and failed images
        // show the color_999999 resource and nothing is cached on disk. Bitmaps use RGB_565 at two
        // bytes per pixel, and images fade in over 300 ms.
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.color.color_999999)
                    .showImageOnFail(R.color.color_999999)
                    .cacheOnDisc(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
        }

        // Loader threads run at Thread.NORM_PRIORITY - 2, which is 3, and only one size of each
        // image is kept in memory. Disk file names are MD5 hashes of the URI, the disk cache holds
        // at most 100 files, and the newest queued request loads first.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .discCacheFileCount(100)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging()
                .build();

        WuliuImageLoader.getInstance().init(configuration,
                new Md5FileNameGenerator());

    }


}
