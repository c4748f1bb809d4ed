/*
 * Static helpers for the enterprise debit-card opening flow, used by several screens. The query,
 * upload and save methods each build a parameter map, start an asynchronous task, and pass the
 * task's outcome to a TaskCallback. The status methods turn integer audit and card states into
 * drawable, string and colour resource ids. The start methods build intents whose extra keys the
 * receiving activities must read back, and two dialogs let the user pick a picture or acknowledge
 * a message. The recent-verification history is kept in PrefsStore under two keys, a JSON list and
 * the user it belongs to, and that list is reused only while the current user matches the stored
 * owner.
 */
package com.solnorix.etc.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.google.gson.reflect.TypeToken;
import com.solnorix.json.JsonUtils;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.http.task.CheckSmsCodeTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.GetCompanyInfoTask;
import com.solnorix.etc.http.task.ModifyCompanyCarTask;
import com.solnorix.etc.http.task.QueryCompanyCarTask;
import com.solnorix.etc.http.task.QueryCompanyInfoTask;
import com.solnorix.etc.http.task.QueryUserOpenCardTypeTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.SaveCompanyCarTask;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.http.task.UploadOpenCardPicTask;
import com.solnorix.etc.model.VerifyCodeModel;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.EnterPriseCarInfoBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.model.entities.VerifyCodeDao;
import com.solnorix.etc.open.bean.EnterprisePicBean;
import com.solnorix.etc.open.bean.HandlePicParams;
import com.solnorix.etc.utils.CurrentUser;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.picture.CropHelper;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.collections.CollectionUtils;
import com.solnorix.utils.io.PrefsStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Stateless; every member is static, and the only state that outlives a call is the verification
 * history in PrefsStore and the callback left in the VerifyCodeModel singleton.
 */
public class EnterpriseDebitHelper {

    /**
     * 通过邮箱查询企业信息
     */
    public static void searchEnterprise(final Activity activity, String email, final TaskCallback<SearchEnterpriseBean> callback) {
        // An empty email ends the call before any request is made, so the callback is never
        // invoked and the caller gets no signal at all.
        if (TextUtils.isEmpty(email))
            return;
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        // All three task outcomes reach the callback: success through onResult, error codes
        // through onError, and failure statuses through onStatus.
        new QueryCompanyInfoTask(activity) {
            @Override
            protected void onSuccess2(SearchEnterpriseBean result) {
                // super runs before the callback in each override, so the base task's own handling
                // still happens before the caller is notified.
                super.onSuccess2(result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
                if (callback != null)
                    callback.onError(errorCode);
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
                if (callback != null)
                    callback.onStatus(status);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * 获取验证码
     */
    public static void fetchVerifyCode(Activity activity, String phoneNum, boolean playVoice, TaskCallback<String> callback) {
        // The code request is sent through the shared VerifyCodeModel singleton; the two boolean
        // flags are passed to it unchanged.
        VerifyCodeModel.getInstance(VerifyCodeModel.class).sendWebVerifyCode(activity, phoneNum, playVoice, false);
        // The singleton holds the callback, so every call replaces the callback stored by the
        // previous call.
        VerifyCodeModel.getInstance(VerifyCodeModel.class).setCallback(callback);
    }

    /**
     * 验证手机验证码
     */
    public static void verifyPhoneCode(Activity activity, String phone, String code, final TaskCallback<Boolean> callback) {
        // Both the phone and the code must be non-empty; otherwise no request is sent and the
        // callback is not called.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code))
            return;
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        // Only onSuccess2 passes anything to the callback; onError2 only calls super, so an error
        // result reaches no callback.
        new CheckSmsCodeTask(activity) {
            @Override
            protected void onSuccess2(Boolean result) {
                super.onSuccess2(result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * 获取企业信息
     */
    public static void loadCompanyInfo(Activity activity, String companyUid, final TaskCallback<CompanyInfoBean> callback) {
        // An empty companyUid returns without a request, which also makes
        // checkEnterpriseAndNavigate do nothing when the admin id is empty.
        if (TextUtils.isEmpty(companyUid))
            return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("companyUid", companyUid);
        new GetCompanyInfoTask(activity) {
            @Override
            protected void onSuccess2(CompanyInfoBean result) {
                super.onSuccess2(result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * 校验企业信息并跳转
     */
    public static void checkEnterpriseAndNavigate(final Activity activity, final SearchEnterpriseBean enterprise, final TaskCallback<CompanyInfoBean> callback) {
        // Both the enterprise and its admin must be present, because the admin's id is the key
        // used to look up the company.
        if (enterprise == null || enterprise.admin == null)
            return;
        // The admin id is passed as the companyUid, so the company record is fetched through its
        // administrator's id.
        loadCompanyInfo(activity, enterprise.admin.id, new TaskCallback<CompanyInfoBean>() {
            // Status and error results are left unhandled, so on failure neither the navigation
            // nor the caller's callback happens.
            @Override
            public void onStatus(TaskResult.Status status) {

            }

            @Override
            public void onResult(CompanyInfoBean result) {
                // Navigation is started before the caller's callback runs, so the callback cannot
                // stop or change the screen that opens.
                openEnterpriseStep(activity, enterprise, result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            public void onError(ErrorCode errorCode) {

            }
        });
    }

    /***
     * 获取企业的车辆信息
     *
     * @param activity  activity
     * @param companyId 公司id不可为空
     * @param preId     preId
     * @param status    0(审核中) 1(审核通过) 2（审核没通过），传-1时不按状态过滤
     * @param callback  callback
     */
    public static void loadEnterpriseCars(Activity activity, String companyId, long preId, int status, final TaskCallback<EnterPriseCarInfoBean> callback) {
        // An empty company id returns with no request and no callback.
        if (TextUtils.isEmpty(companyId))
            return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("preId", preId);
        // The page size is fixed at 25; preId is sent as given with every request.
        params.put("pageSize", 25);
        params.put("companyUid", companyId);
        // The status filter is optional. With status -1 the key is left out and all cars are
        // returned; with status 1 only "status":1 is added.
        if (status != -1)
            params.put("status", status);
        new QueryCompanyCarTask(activity) {

            // This list loads without a progress dialog, unlike the other queries here that turn
            // one on.
            @Override
            protected boolean shouldShowProgress() {
                return false;
            }

            @Override
            protected void onSuccess2(EnterPriseCarInfoBean result) {
                super.onSuccess2(result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
                if (callback != null)
                    callback.onError(errorCode);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * 查询用户开卡类型
     */
    public static void loadStringList(Activity activity, final TaskCallback<List<String>> callback) {
        // The map stays empty; the task needs no input, and the caller's identity must come from
        // the task or the session.
        HashMap<String, Object> params = new HashMap<>();
        new QueryUserOpenCardTypeTask(activity) {
            @Override
            protected boolean shouldShowProgress() {
                return true;
            }

            @Override
            protected void onSuccess2(List<String> result) {
                super.onSuccess2(result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * 校验车牌号
     */
    public static void checkCarPlateNumber(Activity activity, String carNo, int vanPlateColor, final TaskCallback<Void> callback) {
        HashMap<String, Object> params = new HashMap<>();
        // carNo must not be null because trim is called on it; padding is removed before sending,
        // so "  ABC  " goes out as "ABC".
        params.put("carPlate", carNo.trim());
        params.put("color", vanPlateColor);
        // The chosen network number is looked up first in CacheStore and then through EtcUtils.
        // Whichever lookup first returns a non-empty value is sent as "type".
        String chooseNetNumber = CacheStore.get("chooseNetNumber");
        if (TextUtils.isEmpty(chooseNetNumber))
            chooseNetNumber = EtcUtils.getChooseNetNumber();
        // With no network number the calling activity is finished after a toast; no request is
        // sent and the callback is never called.
        if (TextUtils.isEmpty(chooseNetNumber)) {
            ToastManager.getInstance().show(R.string.choose_open_card_type);
            activity.finish();
            return;
        }
        params.put("type", chooseNetNumber);
        // The waiting text is read here into a final local so that the anonymous task below can
        // return it from getWaitingMessage.
        final String waitingMessage = activity.getString(R.string.checking);
        new BaseTask<Void>(activity) {

            @Override
            protected boolean shouldShowProgress() {
                return true;
            }

            @Override
            protected String getWaitingMessage() {
                return waitingMessage;
            }

            // The request is sent to this path as a secure call; a successful response carries no
            // body, so the callback receives null.
            @Override
            public boolean isSecure() {
                return true;
            }

            @Override
            public String getPath() {
                return "/mobile/check-carplate-number";
            }

            @Override
            protected void onSuccess2(Void result) {
                super.onSuccess2(result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
            }

        }.executeAsync(new RequestParams(params));
    }

    /**
     * 上传企业相关图片
     */
    public static void uploadEnterprisePic(Activity activity, String picPath, String key, final TaskCallback<EnterprisePicBean> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(key, "file://" + picPath);
        // Success, error and failure status all reach the callback, so upload screens can react to
        // every outcome.
        new UploadOpenCardPicTask(activity) {

            @Override
            protected void onSuccess2(EnterprisePicBean result) {
                super.onSuccess2(result);
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                super.onError2(errorCode);
                if (callback != null)
                    callback.onError(errorCode);
            }


            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
                if (callback != null)
                    callback.onStatus(status);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * 提交车辆信息
     */
    public static void submitCarInfo(Activity activity, CompanyCarBean carBean, boolean isEdit, final TaskCallback<String> callback) {
        // A null bean returns with no request and no callback.
        if (carBean == null)
            return;

        HashMap<String, Object> params = new HashMap<>();
        // Each optional text field is sent only when it is non-empty, so the server never receives
        // an empty string for these keys.
        if (!TextUtils.isEmpty(carBean.cardType))
            params.put("cardType", carBean.cardType);
        if (!TextUtils.isEmpty(carBean.cardName))
            params.put("cardName", carBean.cardName);
        if (!TextUtils.isEmpty(carBean.companyUid))
            params.put("companyUid", carBean.companyUid);
        if (!TextUtils.isEmpty(carBean.carMaster))
            params.put("carMaster", carBean.carMaster);
        // motorType and vanPlateColor are sent every time, whatever their value, because they are
        // numeric fields with no empty check.
        params.put("motorType", carBean.motorType);
        if (!TextUtils.isEmpty(carBean.brand))
            params.put("brand", carBean.brand);
        params.put("vanPlateColor", carBean.vanPlateColor);
        if (!TextUtils.isEmpty(carBean.vanNumber))
            params.put("vanNumber", carBean.vanNumber);
        if (!TextUtils.isEmpty(carBean.phone))
            params.put("phone", carBean.phone);

        if (!TextUtils.isEmpty(carBean.carNo))
            params.put("carNo", carBean.carNo);
        if (!TextUtils.isEmpty(carBean.engineNo))
            params.put("engineNo", carBean.engineNo);
        if (!TextUtils.isEmpty(carBean.vehicleOwnerName))
            params.put("vehicleOwnerName", carBean.vehicleOwnerName);
        if (!TextUtils.isEmpty(carBean.vehicleVanType))
            params.put("vehicleVanType", carBean.vehicleVanType);
        if (!TextUtils.isEmpty(carBean.vehicleSeats))
            params.put("vehicleSeats", carBean.vehicleSeats);
        if (!TextUtils.isEmpty(carBean.vehicleTotalMass))
            params.put("vehicleTotalMass", carBean.vehicleTotalMass);
        if (!TextUtils.isEmpty(carBean.vehicleMaintenanceMass))
            params.put("vehicleMaintenanceMass", carBean.vehicleMaintenanceMass);
        // load is sent only when it is zero or more; a value such as -1 leaves the key out.
        if (carBean.load >= 0)
            params.put("load", carBean.load);
        if (!TextUtils.isEmpty(carBean.permittedTowWeight))
            params.put("permittedTowWeight", carBean.permittedTowWeight);
        if (!TextUtils.isEmpty(carBean.axleNum))
            params.put("axleNum", carBean.axleNum);
        if (!TextUtils.isEmpty(carBean.wheelNum))
            params.put("wheelNum", carBean.wheelNum);
        if (!TextUtils.isEmpty(carBean.vehicleWidth))
            params.put("vehicleWidth", carBean.vehicleWidth);
        if (!TextUtils.isEmpty(carBean.vehicleHeight))
            params.put("vehicleHeight", carBean.vehicleHeight);
        if (!TextUtils.isEmpty(carBean.vehicleLength))
            params.put("vehicleLength", carBean.vehicleLength);
        if (!TextUtils.isEmpty(carBean.drivingLicensePhoto))
            params.put("drivingLicensePhoto", carBean.drivingLicensePhoto);
        if (!TextUtils.isEmpty(carBean.proofDataPhoto))
            params.put("proofDataPhoto", carBean.proofDataPhoto);
        // In edit mode the bean's id is added and the modify task is used; without it the server
        // could not tell which car record to change.
        if (isEdit) {
            params.put("id", carBean.id);
            // Both branches show a progress dialog and pass only a successful result string to the
            // callback.
            new ModifyCompanyCarTask(activity) {
                @Override
                protected boolean shouldShowProgress() {
                    return true;
                }

                @Override
                protected void onSuccess2(String result) {
                    super.onSuccess2(result);
                    if (callback != null)
                        callback.onResult(result);
                }

                @Override
                protected void onError2(ErrorCode errorCode) {
                    super.onError2(errorCode);
                }
            }.executeAsync(new RequestParams(params));
        } else {
            // A new car goes through the save task with no id, so the record is created rather
            // than updated.
            new SaveCompanyCarTask(activity) {
                @Override
                protected boolean shouldShowProgress() {
                    return true;
                }

                @Override
                protected void onSuccess2(String result) {
                    super.onSuccess2(result);
                    if (callback != null)
                        callback.onResult(result);
                }

                @Override
                protected void onError2(ErrorCode errorCode) {
                    super.onError2(errorCode);
                }
            }.executeAsync(new RequestParams(params));
        }
    }

    /**
     * 是否无审核状态
     */
    public static boolean isNoStatus(int status) {
        // Audit status codes used by the checks below: -1 means no audit yet, 0 in progress, 1
        // passed, 2 failed.
        return status == -1;
    }

    /**
     * 是否处在审核状态
     */
    public static boolean isAuditProcessing(int status) {
        return status == 0;
    }

    /**
     * 是否审核通过
     */
    public static boolean isAuditPassed(int status) {
        return status == 1;
    }

    /**
     * 是否审核通过失败
     */
    public static boolean isAuditFailed(int status) {
        return status == 2;
    }

    /**
     * 获取审核图标
     */
    public static int getAuditStatusIcon(int status) {
        // Any code other than 0, 1 or 2, including -1, returns 0, which is not a valid resource
        // id; callers must check for it before using the result.
        int iconId = 0;
        switch (status) {
            case 0:
                iconId = R.drawable.bg_audit_process;
                break;
            case 1:
                iconId = R.drawable.bg_audit_pass;
                break;
            case 2:
                iconId = R.drawable.bg_audit_fail;
            default:
                break;
        }
        return iconId;
    }

    /**
     * 获取审核文案
     */
    public static int getAuditStatusText(int status) {
        // As with the icon, codes outside 0 to 2 give 0 rather than a string resource.
        int textId = 0;
        switch (status) {
            case 0:
                textId = R.string.label_enterprise_info_audit_process;
                break;
            case 1:
                textId = R.string.label_enterprise_info_audit_success;
                break;
            case 2:
                textId = R.string.label_enterprise_info_audit_fail;
            default:
                break;
        }
        return textId;
    }

    /**
     * 获取记账卡状态
     */
    public static int getDebitStatusText(int cardStatus) {
        // Card status codes 0 to 4 each map to their own text. Any other code returns 0, so
        // callers must check before calling setText with it.
        int textId = 0;
        switch (cardStatus) {
            case 0:
                textId = R.string.debit_status_audit_processing;
                break;
            case 1:
                textId = R.string.debit_status_wait_open;
                break;
            case 2:
                textId = R.string.debit_status_audit_fail;
                break;
            case 3:
                textId = R.string.debit_status_opened;
                break;
            case 4:
                textId = R.string.debit_status_canceled;
                break;
        }
        return textId;
    }

    /**
     * 获取记账卡状态颜色
     */
    public static int getDebitStatusColor(int cardStatus) {
        // The default colour also covers unknown codes. Codes 0 and 1 share AC1, 2 uses AC3, and 3
        // and 4 share AC7.
        int colorId = R.color.color_AC1;
        switch (cardStatus) {
            case 0:
            case 1:
                colorId = R.color.color_AC1;
                break;
            case 2:
                colorId = R.color.gs_color_AC3;
                break;
            case 3:
            case 4:
                colorId = R.color.color_AC7;
        }
        return colorId;
    }

    /**
     * Shows a bottom sheet offering gallery or camera; the chosen intent is started for a result,
     * and the calling activity receives the picture in onActivityResult.
     */
    public static void showPicChooser(final Activity activity, final ImageView imageView, final HandlePicParams params) {
        // Both the HandlePicParams and its inner params are needed, because the inner params are
        // passed to every CropHelper intent builder.
        if (params == null || params.params == null)
            return;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_picture, null);
        // The dialog is built on the activity, so the activity must still be alive when this is
        // called.
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null)
            window.setGravity(Gravity.BOTTOM);

        // The default image and the top divider are hidden. The take-photo button then becomes the
        // top item, so it gets the top-rounded background.
        View topDefaultView = view.findViewById(R.id.img_default);
        topDefaultView.setVisibility(View.GONE);

        View topDividerView = view.findViewById(R.id.v_top_divider);
        topDividerView.setVisibility(View.GONE);

        View takePhotoBtn = view.findViewById(R.id.btn_take_photo);
        takePhotoBtn.setBackgroundResource(R.drawable.bg_button_white_top_radius);

        View gotoGalleryBtn = view.findViewById(R.id.btn_browse);
        gotoGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the gallery picker starts, and the picker result
                // comes back under params.requestPick.
                Intent intent = CropHelper.getPickIntent(activity, params.params, imageView);
                activity.startActivityForResult(intent, params.requestPick);
            }
        });

        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The switch defaults to "false", and only the exact string "true" selects the new
                // camera path.
                String isNewTakePhoneSwitch = PluginConfigHelper.getConfig("etc_is_new_take_phone", "false");
                // 新版本拍照逻辑
                if (isNewTakePhoneSwitch != null && "true".equals(isNewTakePhoneSwitch)) {

                    Intent intent = CropHelper.getCropIntent(activity, params.params, imageView);
                    // The new path uses the fixed request code 130, not params.requestCamera, so
                    // the calling activity must handle 130 as well.
                    activity.startActivityForResult(intent, 130);

                } else { // 老版本拍照逻辑,不要删
                    // The old path opens the camera directly and reports back under
                    // params.requestCamera.
                    Intent intent = CropHelper.openCamera(activity, params.params, imageView);
                    activity.startActivityForResult(intent, params.requestCamera);

                }
            }
        });

        View cancelBtn = view.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Cancel only dismisses the dialog, and no intent is started.
        dialog.show();
    }

    /**
     * Shows a centred message with one button that only closes the dialog.
     */
    public static void showOneButtonDialog(final Activity activity, String title, String buttonText) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common_show_one_btn, null);
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null)
            window.setGravity(Gravity.CENTER);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_dialog_common);
        Button btn = (Button) view.findViewById(R.id.btn_dialog_common);
        tvTitle.setText(title);
        btn.setText(buttonText);
        if (btn != null)
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        // Back presses and outside taps are ignored because the dialog is not cancelable, so the
        // button is the only way to close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 开通记账卡步骤检测
     */
    private static void openEnterpriseStep(Activity activity, SearchEnterpriseBean enterprise, CompanyInfoBean companyInfo) {
        // A null company record does nothing, so no page opens.
        if (companyInfo == null)
            return;
        // Status -1 (no audit yet) goes to the add-info page with the company record; any other
        // status goes straight to the card-type page.
        if (isNoStatus(companyInfo.status))
            startAddEnterpriseInfo(activity, enterprise, companyInfo); // 跳转
        else
            startEnterpriseCardType(activity, enterprise);
    }

    /**
     * 企业添加信息
     */
    public static void startAddEnterpriseInfo(Activity activity, SearchEnterpriseBean enterprise, CompanyInfoBean companyInfo) {
        // The extra keys "enterprise_info" and "enterprise" must match what
        // AddEnterPriseInfoActivity reads.
        Intent intent = new Intent(activity, AddEnterPriseInfoActivity.class);
        intent.putExtra("enterprise_info", companyInfo);
        intent.putExtra("enterprise", enterprise);
        activity.startActivity(intent);
    }

    /**
     * 企业卡类型页面
     */
    public static void startEnterpriseCardType(Activity activity, SearchEnterpriseBean enterprise) {
        // Only the search result is passed on, so the card-type page has to load any company
        // details itself.
        Intent intent = new Intent(activity, EnterpriseCardTypeActivity.class);
        intent.putExtra("enterprise", enterprise);
        activity.startActivity(intent);
    }

    /**
     * 开通记账卡首页
     */
    public static void startEnterpriseDebitOverall(Activity activity, SearchEnterpriseBean enterprise) {
        Intent intent = new Intent(activity, EnterpriseDebitOverallActivity.class);
        intent.putExtra("enterprise", enterprise);
        activity.startActivity(intent);
    }

    /**
     * 开通/修改记账卡type页
     */
    public static void startEnterpriseDebitType(Context context, CompanyInfoBean enterpriseBean, SearchEnterpriseBean enterpriseInfo, CompanyCarBean carBean, int showType) {
        // The extras match the for-result variant below, but the action differs, so the target
        // activity can tell the two entry paths apart by the action.
        Intent intent = new Intent(context, EnterpriseDebitTypeActivity.class);
        intent.putExtra("enterprise_bean", enterpriseBean);
        intent.putExtra("search_enterprise_bean", enterpriseInfo);
        intent.putExtra("enterprise_car_bean", carBean);
        intent.putExtra("enterprise_show_type", showType);
        intent.setAction("enterprise_card_type_action");
        context.startActivity(intent);
    }

    /**
     * 开通/修改记账卡type页
     */
    public static void startEnterpriseDebitTypeForResult(Activity activity, CompanyInfoBean enterpriseBean, SearchEnterpriseBean enterpriseInfo, CompanyCarBean carBean,
                                                         int showType, int requestCode) {
        Intent intent = new Intent(activity, EnterpriseDebitTypeActivity.class);
        intent.putExtra("enterprise_bean", enterpriseBean);
        intent.putExtra("search_enterprise_bean", enterpriseInfo);
        intent.putExtra("enterprise_car_bean", carBean);
        intent.putExtra("enterprise_show_type", showType);
        // This action marks the for-result entry, and the result comes back to the caller under
        // requestCode.
        intent.setAction("ENTERPRISE_OPEN_CARD");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 校验车牌页面
     */
    public static void startEnterpriseCheckPlate(Activity activity, CompanyInfoBean enterpriseBean, SearchEnterpriseBean enterpriseInfo, CompanyCarBean carBean, int showType) {
        // showType is passed along the flow unchanged, so each page learns from the previous one
        // whether it is opening or editing.
        Intent intent = new Intent(activity, EnterpriseDebitCheckPlateActivity.class);
        intent.putExtra("enterprise_show_type", showType);
        intent.putExtra("enterprise_bean", enterpriseBean);
        intent.putExtra("search_enterprise_bean", enterpriseInfo);
        intent.putExtra("enterprise_car_bean", carBean);
        activity.startActivity(intent);
    }

    /**
     * 开通/修改上传图片页面
     */
    public static void startEnterpriseUploadPic(Context context, CompanyInfoBean enterpriseBean, SearchEnterpriseBean enterpriseInfo, CompanyCarBean carBean, int vanPlateColor, int showType) {
        // Besides the shared extras, the plate colour goes under "enterprise_vehicle_color" for
        // the upload page.
        Intent intent = new Intent(context, EnterpriseDebitUploadPicActivity.class);
        intent.putExtra("enterprise_show_type", showType);
        intent.putExtra("enterprise_vehicle_color", vanPlateColor);
        intent.putExtra("enterprise_bean", enterpriseBean);
        intent.putExtra("search_enterprise_bean", enterpriseInfo);
        intent.putExtra("enterprise_car_bean", carBean);
        context.startActivity(intent);
    }

    /**
     * 开通/修改车辆信息页面
     */
    public static void startEnterpriseVehicleInfo(Activity activity, SearchEnterpriseBean enterpriseInfo, CompanyInfoBean enterpriseBean, CompanyCarBean carBean, int showType) {
        // The same three beans and showType are handed to the vehicle-info page, so changes made
        // on earlier pages reach it only through carBean.
        Intent intent = new Intent(activity, EnterpriseDebitVehicleInfoActivity.class);
        intent.putExtra("enterprise_show_type", showType);
        intent.putExtra("search_enterprise_bean", enterpriseInfo);
        intent.putExtra("enterprise_bean", enterpriseBean);
        intent.putExtra("enterprise_car_bean", carBean);
        activity.startActivity(intent);
    }

    /**
     * 开通/修改信息成功页面
     */
    public static void startEnterpriseAddInfoSuccess(Activity activity, SearchEnterpriseBean enterpriseInfo, CompanyInfoBean enterpriseBean, CompanyCarBean carBean, int showType) {
        // The success page receives the same extras, so it can rebuild any earlier flow page from
        // them.
        Intent intent = new Intent(activity, EnterpriseDebitAddInfoSuccessActivity.class);
        intent.putExtra("enterprise_show_type", showType);
        intent.putExtra("search_enterprise_bean", enterpriseInfo);
        intent.putExtra("enterprise_bean", enterpriseBean);
        intent.putExtra("enterprise_car_bean", carBean);
        activity.startActivity(intent);
    }

    /**
     * 结束开通记账卡流程
     */
    public static void finishEnterpriseDebitActivities(boolean isFinish) {
        // The overview page is closed only when isFinish is true; every later flow page is always
        // closed, so false returns the user to the overview.
        if (isFinish)
            ActivityStack.getInstance().finishActivitiesOf(EnterpriseDebitOverallActivity.class);
        ActivityStack.getInstance().finishActivitiesOf(EnterpriseDebitTypeActivity.class);
        ActivityStack.getInstance().finishActivitiesOf(EnterpriseDebitCheckPlateActivity.class);
        ActivityStack.getInstance().finishActivitiesOf(EnterpriseDebitUploadPicActivity.class);
        ActivityStack.getInstance().finishActivitiesOf(EnterpriseDebitVehicleInfoActivity.class);
        ActivityStack.getInstance().finishActivitiesOf(EnterpriseDebitAddInfoSuccessActivity.class);
    }

    /**
     * 获取读卡页面的Intent
     */
    public static Intent createReadCardIntent(Context context) {
        // A device with built-in reader support always gets ReadCardActivity, whatever OBU is
        // cached.
        if (DeviceModelChecker.isSupported())
            return new Intent(context, ReadCardActivity.class);
        // Without a cached OBU address the user is sent to choose a device; any non-null address,
        // even an empty one, goes to the Bluetooth reader.
        String deviceAddress = CacheStore.get("ObuDevice");
        if (deviceAddress == null)
            return new Intent(context, ChooseObuActivity.class);
        return new Intent(context, EtcBluetoothReadCardActivity.class);
    }

    /**
     * 记录账号的验证码记录(最近5条)
     */
    public static boolean recordVerifyCompany(String companyName) {
        // Returns true only when the updated history was written to PrefsStore; any exception
        // gives false.
        boolean record;
        String userName = CurrentUser.getCurrentUserName();
        VerifyCodeDao dao = new VerifyCodeDao();
        dao.companyName = companyName;
        // The current time is stamped on the record; hasRecentVerifyCode later compares this stamp
        // with the current time.
        dao.checkVerifyCodeTime = System.currentTimeMillis();
        dao.adminUserName = userName;
        try {
            // The history belongs to one user at a time; this key holds the user name that the
            // stored list was written for.
            String verifyEnterpriseJsonUser = PrefsStore.getInstance(LogUtils.getContext()).getString("verify_enterprise_json_user");
            String verifyEnterpriseJson = null;
            // Stored history is reused only when it belongs to the current user. Otherwise it is
            // treated as empty, and the write below replaces the other user's history.
            if (!TextUtils.isEmpty(verifyEnterpriseJsonUser) && !TextUtils.isEmpty(userName)) {
                if (verifyEnterpriseJsonUser.equals(userName))
                    verifyEnterpriseJson = PrefsStore.getInstance(LogUtils.getContext()).getString("verify_enterprise_json");
            }
            // The merge drops any older entry equal to the new one and trims the rest, so the new
            // record is added below without a duplicate.
            ArrayList<VerifyCodeDao> verifyCodeDaos = mergeVerifyCodeHistory(verifyEnterpriseJson, dao);
            // The new record goes to index 0, so the freshest check is always first in the saved
            // list.
            verifyCodeDaos.add(0, dao);
            if (!CollectionUtils.isEmpty(verifyCodeDaos))
                verifyEnterpriseJson = serializeVerifyCodes(verifyCodeDaos);
            // The list always holds at least the new record, so the JSON is normally non-empty and
            // both keys are written, owner first.
            if (!TextUtils.isEmpty(verifyEnterpriseJson)) {
                PrefsStore.getInstance(LogUtils.getContext()).putString("verify_enterprise_json_user", userName);
                PrefsStore.getInstance(LogUtils.getContext()).putString("verify_enterprise_json", verifyEnterpriseJson);
                record = true;
            } else record = false;
        } catch (Exception e) {
            // A failure during parse or write is logged and reported as false, and the history is
            // left as it was before the call.
            record = false;
            e.printStackTrace();
        }
        return record;
    }

    /**
     * 合并当前的集合
     *
     * @param json json
     * @param dao  dao
     */
    private static ArrayList<VerifyCodeDao> mergeVerifyCodeHistory(String json, VerifyCodeDao dao) {
        // An empty JSON string starts a fresh list; otherwise the stored list is parsed and
        // cleaned before the caller adds the new record.
        ArrayList<VerifyCodeDao> verifyCodeDaos;
        if (TextUtils.isEmpty(json)) {
            verifyCodeDaos = new ArrayList<>();
        } else {
            verifyCodeDaos = parseVerifyCodes(json);
            if (!CollectionUtils.isEmpty(verifyCodeDaos)) {
                // Only the first entry equal to dao, by VerifyCodeDao.equals, is removed; the loop
                // stops after that removal, so the iterator is not advanced again.
                ListIterator<VerifyCodeDao> iter = verifyCodeDaos.listIterator();
                while (iter.hasNext()) {
                    VerifyCodeDao verifyCodeDao = iter.next();
                    if (verifyCodeDao.equals(dao)) {
                        verifyCodeDaos.remove(verifyCodeDao);
                        break;
                    }
                }
                // Sorted newest first by check time; both comparator branches give the same order
                // on any SDK level.
                Collections.sort(verifyCodeDaos, new Comparator<VerifyCodeDao>() {
                    @Override
                    public int compare(VerifyCodeDao dao1, VerifyCodeDao dao2) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            return Long.compare(dao2.checkVerifyCodeTime, dao1.checkVerifyCodeTime);
                        } else {
                            return dao2.checkVerifyCodeTime < dao1.checkVerifyCodeTime ? -1 : (dao2.checkVerifyCodeTime == dao1.checkVerifyCodeTime ? 0 : 1);
                        }
                    }
                });

                // Removing from index 4 to the end leaves at most four entries, and the caller
                // then adds one. For example, six stored entries with no match become four, then
                // five after the new record.
                if (verifyCodeDaos.size() >= 5)
                    CollectionUtils.removeRange(verifyCodeDaos, 4, verifyCodeDaos.size());
            }
        }
        return verifyCodeDaos;
    }

    /**
     * 序列化对象
     */
    private static String serializeVerifyCodes(ArrayList<VerifyCodeDao> verifyCodeDaos) {
        // The list is written to JSON with the shared JsonUtils instance, the same one
        // parseVerifyCodes reads with.
        return JsonUtils.getInstance().toJson(verifyCodeDaos);
    }

    /**
     * 将json格式的字符串json转成集合的格式
     */
    private static ArrayList<VerifyCodeDao> parseVerifyCodes(String preJson) {
        // The TypeToken keeps the generic element type, so the JSON is read back as VerifyCodeDao
        // objects.
        Type type = new TypeToken<ArrayList<VerifyCodeDao>>() {
        }.getType();
        // Malformed JSON makes this throw, and the public callers catch that in their try blocks.
        return (ArrayList<VerifyCodeDao>) JsonUtils.getInstance().fromJson(preJson, type);
    }


    /**
     * 是否在指定时间内校验过验证码
     */
    public static boolean hasRecentVerifyCode(String companyName, long time) {
        // Returns false when the stored owner is not the current user, when no entry matches, or
        // when reading fails.
        boolean old;
        String userName = CurrentUser.getCurrentUserName();
        // The probe has no check time; it carries only the company and user that equals compares
        // against the stored entries.
        VerifyCodeDao dao = new VerifyCodeDao();
        dao.companyName = companyName;
        dao.adminUserName = userName;
        try {
            String verifyEnterpriseJsonUser = PrefsStore.getInstance(LogUtils.getContext()).getString("verify_enterprise_json_user");
            // A history written for a different user is never consulted, so switching accounts
            // resets the recent-check state.
            if (!TextUtils.isEmpty(verifyEnterpriseJsonUser) && !TextUtils.isEmpty(userName) && verifyEnterpriseJsonUser.equals(userName)) {
                String verifyEnterpriseJson = PrefsStore.getInstance(LogUtils.getContext()).getString("verify_enterprise_json");
                ArrayList<VerifyCodeDao> verifyCodeDaos = parseVerifyCodes(verifyEnterpriseJson);
                old = if_verify_time_old(verifyCodeDaos, dao, time);
            } else
                old = false;
        } catch (Exception e) {
            e.printStackTrace();
            old = false;
        }
        return old;
    }

    /**
     * 是否在指定时间内校验过
     */
    private static boolean if_verify_time_old(ArrayList<VerifyCodeDao> verifyCodeDaos, VerifyCodeDao dao, long time) {
        // Returns true as soon as any matching entry is still within the window.
        boolean old = false;
        if (!CollectionUtils.isEmpty(verifyCodeDaos)) {
            ListIterator<VerifyCodeDao> iter = verifyCodeDaos.listIterator();
            while (iter.hasNext()) {
                VerifyCodeDao verifyCodeDao = iter.next();
                if (verifyCodeDao.equals(dao)) {
                    // time is in milliseconds. An entry checked at T with time 600000 counts until
                    // T+600000, so a call at T+300000 returns true and one at T+700000 returns
                    // false.
                    if (verifyCodeDao.checkVerifyCodeTime + time > System.currentTimeMillis()) {
                        old = true;
                        break;
                    }
                }
            }
        }
        return old;
    }

    /**
     * 得到校验历史的集合
     */
    public static ArrayList<VerifyCodeDao> getVerifyCodeHistory(String userName) {
        // Returns the current user's history newest first, or null when the user does not match
        // the stored owner or reading fails.
        ArrayList<VerifyCodeDao> daos;
        try {
            String verifyEnterpriseJsonUser = PrefsStore.getInstance(LogUtils.getContext()).getString("verify_enterprise_json_user");
            // The user name is given by the caller here, unlike the other history methods, which
            // read the current user themselves.
            if (!TextUtils.isEmpty(verifyEnterpriseJsonUser) && !TextUtils.isEmpty(userName) && verifyEnterpriseJsonUser.equals(userName)) {
                String verifyEnterpriseJson = PrefsStore.getInstance(LogUtils.getContext()).getString("verify_enterprise_json");
                daos = parseVerifyCodes(verifyEnterpriseJson);
                // Sorted newest first, the same order recordVerifyCompany keeps when it writes the
                // list.
                Collections.sort(daos, new Comparator<VerifyCodeDao>() {
                    @Override
                    public int compare(VerifyCodeDao dao1, VerifyCodeDao dao2) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            return Long.compare(dao2.checkVerifyCodeTime, dao1.checkVerifyCodeTime);
                        } else {
                            return dao2.checkVerifyCodeTime < dao1.checkVerifyCodeTime ? -1 : (dao2.checkVerifyCodeTime == dao1.checkVerifyCodeTime ? 0 : 1);
                        }
                    }
                });
            } else
                daos = null;
        } catch (Exception e) {
            // Any exception, including sorting a list that failed to parse, is logged and turned
            // into null, so callers must check for null.
            daos = null;
            e.printStackTrace();
        }
        return daos;
    }
}
