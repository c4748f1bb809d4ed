/*
 * Base activity for plugin screens. onCreate registers the activity in the shared ActivityStack
 * and hands saved state and intent extras to overridable hooks before the superclass runs. For
 * subclasses that opt in, it then compares the installed version code in PluginInfo with the
 * online minimum-version list and may show a blocking upgrade dialog. onDestroy unregisters the
 * activity from the stack.
 */
package com.solnorix.plugin.admin.commons.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.solnorix.admin.commons.text.MessageFormatter;
import com.solnorix.dialog.CommonDialog;
import com.solnorix.dialog.DialogResIds;
import com.solnorix.dialog.model.DialogLevel;
import com.solnorix.json.GsonHelper;
import com.solnorix.plugin.admin.commons.ResourceIds;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.app.PluginInfo;
import com.solnorix.plugin.admin.commons.bean.PluginVersionConfig;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.app.BaseActivity;
import com.solnorix.utils.Logger;

import java.util.List;

/**
 * 插件BaseActivity
 */
public abstract class BaseAdminPluginActivity extends BaseActivity {

    /**
     * The restore and intent hooks run before super.onCreate, so subclass fields they set are
     * ready for the superclass, but the hooks cannot rely on anything super.onCreate sets up. If
     * super.onCreate throws, the activity finishes yet the rest of this method still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //添加Activity到堆栈
        ActivityStack.getInstance().addActivity(this);

        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }

        if (getIntent() != null) {
            parseIntentExtrasData(getIntent());
        }

        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        setStatusBarTranslucent(true);
        // 检查插件最低版本要求
        if (needsMinVersionCheck()) {
            // Only subclasses returning true from needsMinVersionCheck trigger the minimum version check.
            checkPluginMinVersion();
        }
    }

    /**
     * The argument is unused here; the base only logs, and subclasses override it.
     */
    protected void setStatusBarTranslucent(boolean translucent) {
        Logger.logMessage(getLogTag() + "-----------initData");
    }

    protected boolean needsMinVersionCheck() {
        return false;
    }

    protected void parseIntentExtrasData(Intent intent) {
        Logger.logMessage(getLogTag() + "-----------parseIntentExtrasData");
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        Logger.logMessage(getLogTag() + "-----------handleSavedInstanceState");
    }

    /**
     * Parses the pluginMinVersion online config as a JSON list, defaulting to an empty array. It
     * stops at the first entry whose applicationId matches this plugin and whose versionCode is
     * strictly higher. Example: installed 12 with entry 15 shows the dialog; entry 12 does not.
     */
    private void checkPluginMinVersion() {
        String minVersionConfigs = HostServiceClient.getInstance().getOnlineConfig("pluginMinVersion", "[]");
        List<PluginVersionConfig> result = (List<PluginVersionConfig>) GsonHelper.getInstance().fromJson(minVersionConfigs, new TypeToken<List<PluginVersionConfig>>() {

        }.getType());
        for (PluginVersionConfig config : result) {
            if (PluginInfo.applicationId.equals(config.applicationId) && config.versionCode > PluginInfo.versionCode) {
                showUpgradeDialog(config.applicationName);
                break;
            }
        }
    }

    /**
     * 升级对话框
     */
    private void showUpgradeDialog(String applicationName) {
        // The dialog cannot be cancelled by back or outside touches, so only its two buttons close
        // it, and both finish the activity.
        CommonDialog mDialog = new CommonDialog(this, DialogResIds.StyleIds.Dialog_Style);
        mDialog.setMessageText(MessageFormatter.buildMessage(applicationName, getString(ResourceIds.StringIds.plugin_version_low)));
        mDialog.setMessageTextSize(15F);
        mDialog.setLeftButtonText(ResourceIds.StringIds.go_back);
        mDialog.setRightButtonText(ResourceIds.StringIds.upgrade_plugin);
        mDialog.setDialogLevel(DialogLevel.ALERT);
        mDialog.setIconVisibility(8);
        mDialog.setTitleText(ResourceIds.StringIds.prompt);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.setOnButtonClickListener(new com.solnorix.dialog.listener.DialogButtonClickListener() {
            @Override
            public void onLeftButtonClick(com.solnorix.dialog.BaseDialog dialog, View view) {
                BaseAdminPluginActivity.this.finish();
            }

            @Override
            public void onRightButtonClick(com.solnorix.dialog.BaseDialog dialog, View view) {
                // Dispatches the update route to the host before finishing.
                HostServiceClient.getInstance().dispatchRouterEvent("wlqq://activity/plugin_update");
                BaseAdminPluginActivity.this.finish();
            }
        });
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }
}
