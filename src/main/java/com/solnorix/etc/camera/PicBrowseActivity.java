/*
 * Full-screen viewer for one image whose path arrives in the intent extra "uploadCacheStr".
 * bindViews prepares the shared display options, styles the title bar, reads the extra, turns a
 * bare path into a file URL and hands it to the image loader. Tapping the image closes the screen.
 */
package com.solnorix.etc.camera;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.camera.crop.AutoRatioImageView;
import com.solnorix.etc.open.OpenCardHelper2;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.phantom.plugin.etcmanager.R;

public class PicBrowseActivity extends BaseActivity {

    AutoRatioImageView imageView;
    private String uploadCache;

    @Override
    protected int getPageTitle() {
        return 0;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_pic_browse;
    }

    @Override
    protected void bindViews() {
        // Runs before showImage because that call passes OpenCardHelper2.displayOptions to the
        // loader.
        OpenCardHelper2.initDisplayOptions();
        super.bindViews();
        imageView = (AutoRatioImageView) findViewById(R.id.iv_browse);

        styleTitleBar();

        readIntentExtras();
        // readIntentExtras must run first so that uploadCache is set. If the extra is absent,
        // uploadCache stays null, normalizeUrl returns null and nothing is displayed.
        showImage(normalizeUrl(uploadCache), imageView);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        imageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The image covers the page, so a single tap on it works as a close action.
                finish();
            }
        });
    }

    private void styleTitleBar() {
        titleBar.setTitleBarBackground(new ColorDrawable(getResources().getColor(R.color.color_MC2)));
        titleBar.setLeftBtnCompoundDrawables(getResources().getDrawable(R.drawable.ic_white_nav_back), null, null, null);
    }

    private String normalizeUrl(String path) {
        String url = path;
        if (TextUtils.isEmpty(url)) {
            url = null;
        } else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            //非网络地址按本地文件处理
            url = "file://" + url;
        }
        return url;
    }

    private void readIntentExtras() {
        // Guarded so that a null extras bundle leaves uploadCache null.
        if (getIntentExtras() != null) {
            uploadCache = getIntentExtras().getString("uploadCacheStr");
        }
    }

    private void showImage(String path, ImageView iv) {
        if (!TextUtils.isEmpty(path)) {
            WuliuImageLoader.getInstance().displayImage(path, iv, OpenCardHelper2.displayOptions);
        }
    }
}
