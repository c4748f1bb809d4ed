/*
 * Static helpers for the card-opening flow. They map plate-colour codes to drawables and build a
 * non-cancelable dialog listing refusal reasons. Vehicle data is sent through either an add task
 * or a modify task, and local images are uploaded, with task outcomes forwarded to a TaskCallback.
 * The class also launches screens with extras and keeps a process-wide registry of listeners for
 * integer message codes. It stores the chosen card type in the session, a memory cache and
 * preferences, and the load path reads and backfills them in a fixed order.
 */
package com.solnorix.etc.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.http.task.AddCreditCarInfoTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.ModifyCreditCarInfoTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.EtcMultiPicInfo;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.imageloader.WuliuImageLoader;
import com.solnorix.etc.http.task.UploadImageFileTask;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcBillAddCarBean;
import com.solnorix.etc.model.entities.UploadImageFileResponse;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.ListenerRegistry;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.collections.CollectionUtils;
import com.solnorix.utils.io.PrefsStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 开卡辅助类
 */
public class OpenCardHelper {
    /**
     * Shared by every caller of the static methods; a listener stays registered until
     * removeListener is called with the same instance.
     */
    private static final ListenerRegistry<Integer> listeners = new ListenerRegistry<Integer>();

    /**
     * Parses the code as an integer and maps 0, 1, 4 and 5 to plate drawables; for example "4"
     * gives pc_whrite_green. Any other number, a non-numeric string or null, which Integer.valueOf
     * rejects with NumberFormatException, returns 0, so callers must treat 0 as no drawable.
     */
    public static int plateColorDrawableRes(String colorCode) {
        int drawableId = 0;
        try {
            switch (Integer.valueOf(colorCode)) {
                case 0:
                    drawableId = R.drawable.pc_blue;
                    break;
                case 1:
                    drawableId = R.drawable.pc_yellow;
                    break;
                case 4:
                    drawableId = R.drawable.pc_whrite_green;
                    break;
                case 5:
                    drawableId = R.drawable.pc_yellow_green;
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException ignore) {
        }
        return drawableId;
    }

    /**
     * 显示拒绝原因
     */
    public static void showRefuseReasonDialog(Context context, String title, String content, final List<String> reasonList) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the view is handed to the dialog as its content view
        // on the next lines.
        View view = inflater.inflate(R.layout.dialog_refuse_reason_show, null);
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        //标题
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        // An empty title leaves the layout's own title text in place, whereas empty content hides
        // the tips view entirely.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
            tvTitle.setTextSize(17f);
        }
        //说明文案
        TextView tvTips = (TextView) view.findViewById(R.id.tv_dialog_tips);
        if (!TextUtils.isEmpty(content)) {
            tvTips.setText(content);
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setTextSize(17f);
        } else {
            tvTips.setVisibility(View.GONE);
        }
        //原因
        LinearLayout llContainer = (LinearLayout) view.findViewById(R.id.ll_dialog_container);
        // Each reason gets its own TextView with a dot on its left, a left margin of dimen_16 and
        // a bottom margin of dimen_8. All rows share the single dot drawable loaded below.
        if (!CollectionUtils.isEmpty(reasonList)) {
            llContainer.setVisibility(View.VISIBLE);

            Drawable leftDrawable = context.getResources().getDrawable(R.drawable.shape_dot_dfdfdf_7dp);
            for (String reason : reasonList) {
                TextView tvReason = new TextView(context);
                tvReason.setTextSize(15f);
                tvReason.setTextColor(context.getResources().getColor(R.color.color_MC2));
                tvReason.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_4));
                tvReason.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
                tvReason.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                tvReason.setText(reason);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dimen_16), 0, 0, context.getResources().getDimensionPixelSize(R.dimen.dimen_8));
                llContainer.addView(tvReason, lParams);
            }
        } else {
            llContainer.setVisibility(View.GONE);
        }

        Button btnKnow = (Button) view.findViewById(R.id.btn_dialog_know);
        // setCancelable(false) below stops the back key and outside touches from closing the
        // dialog, so this button is the only close action wired here.
        if (btnKnow != null) {
            btnKnow.setTextSize(19);
            btnKnow.setTextColor(view.getResources().getColor(R.color.color_0078FF));
            btnKnow.getLayoutParams().height = view.getResources().getDimensionPixelSize(R.dimen.dimen_55);
            btnKnow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showToastRes(@StringRes int resId) {
        ToastManager.getInstance().show(resId);
    }

    public static void showToast(String text) {
        ToastManager.getInstance().show(text);
    }

    /**
     * 提交信息
     *
     * @param fromPage 来自哪个页面，0：车辆添加页；1：车辆修改页
     */
    public static void submitCarBill(int fromPage, Activity activity, EtcBillAddCarBean info, final TaskCallback<Void> callback) {
        // Only non-empty strings and non-zero ints are added, so a field left blank on the bean is
        // omitted from the request rather than sent empty.
        HashMap<String, Object> params = new HashMap<String, Object>();
        putIfNotEmpty("vehiclePhoto", info.vehiclePhoto, params);
        putIfNotEmpty("vanNumber", info.vanNumber, params);
        putIfNotEmpty("vanPlateColor", info.vanPlateColor, params);
        putIfNotEmpty("owner", info.owner, params);
        putIfNotEmpty("useCharacter", info.useCharacter, params);
        putIfNotEmpty("model", info.model, params);
        putIfNotEmpty("vin", info.vin, params);
        putIfNotEmpty("vehicleType", info.vehicleType, params);
        putIfNotEmpty("engineNo", info.engineNo, params);
        putIfNotEmpty("registerDate", info.registerDate, params);
        putIfNotEmpty("issueDate", info.issueDate, params);
        putIfNotEmpty("address", info.address, params);
        putIfNotEmpty("vehicleFrontColor", info.vehicleFrontColor, params);
        putIfNotEmpty("companyInfoId", info.companyInfoId, params);
        putIfNotEmpty("creditApplicantId", info.creditApplicantId, params);
        putIfNotEmpty("vehicleVicePhoto", info.vehicleVicePhoto, params);
        putIfNotEmpty("registrationCertificatePhoto", info.registrationCertificatePhoto, params);
        putIfNotEmpty("vehicleLength", info.vehicleLength, params);
        putIfNotEmpty("vehicleWidth", info.vehicleWidth, params);
        putIfNotEmpty("vehicleHeight", info.vehicleHeight, params);
        putIfNotEmpty("wheelbase", info.wheelbase, params);
        putIfNotEmpty("axleNum", info.axleNum, params);
        putIfNotEmpty("wheelNum", info.wheelNum, params);
        putIfNotEmpty("vehicleSeats", info.vehicleSeats, params);
        putIfNotEmpty("vehicleTotalMass", info.vehicleTotalMass, params);
        putIfNotEmpty("vehicleMaintenanceMass", info.vehicleMaintenanceMass, params);
        putIfNotEmpty("load", info.load, params);
        putIfNotEmpty("permittedTowWeight", info.permittedTowWeight, params);

        // Adds the photo entries held by the session to the same map before it is sent.
        OpenCardSession.fillPhotoParams(params);
        // 0 sends an add request. 1 sends a modify request, but only when the bean has a positive
        // id. Any other fromPage, or a modify without an id, sends nothing and never calls the
        // callback.
        if (fromPage == 0) {
            new AddCreditCarInfoTask(activity) {
                @Override
                protected void onSuccess2(Void result) {
                    super.onSuccess2(result);
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                @Override
                protected void onError2(ErrorCode errorCode) {
                    super.onError2(errorCode);
                    if (callback != null) {
                        callback.onError(errorCode);
                    }
                }
            }.executeAsync(new RequestParams(params));
        } else if (fromPage == 1) {
            // The id is put into the map only for the modify request; the add request never
            // carries one.
            if (info.id > 0) {
                params.put("id", info.id);
                new ModifyCreditCarInfoTask(activity) {
                    @Override
                    protected void onSuccess2(Void result) {
                        super.onSuccess2(result);
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }

                    @Override
                    protected void onError2(ErrorCode errorCode) {
                        super.onError2(errorCode);
                        if (callback != null) {
                            callback.onError(errorCode);
                        }
                    }
                }.executeAsync(new RequestParams(params));
            }
        }

    }

    /**
     * Skips null and empty strings through TextUtils.isEmpty.
     */
    private static void putIfNotEmpty(String key, String value, HashMap<String, Object> dest) {
        if (!TextUtils.isEmpty(value)) {
            dest.put(key, value);
        }
    }

    /**
     * Treats 0 as absent, so an int field whose real value is 0 is never sent.
     */
    private static void putIfNotEmpty(String key, int value, HashMap<String, Object> dest) {
        if (value != 0) {
            dest.put(key, value);
        }
    }

    /**
     * 上传图片
     */
    public static void uploadImage(Activity activity, String imagePath, final TaskCallback<UploadImageFileResponse> callback) {
        // An empty path and a missing file each show a toast and return without calling the
        // callback; only a path to an existing file reaches the upload task.
        if (TextUtils.isEmpty(imagePath)) {
            showToastRes(R.string.open_card_image_url_lost);
        } else if (!new File(imagePath).exists()) {
            showToastRes(R.string.toast_pic_file_not_exit);
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The task receives the path as a file: URI string rather than the file contents.
            map.put("file", "file://" + imagePath);
            new UploadImageFileTask(activity) {
                @Override
                protected void onSuccess2(UploadImageFileResponse fileResponse) {
                    super.onSuccess2(fileResponse);
                    if (callback != null) {
                        callback.onResult(fileResponse);
                    }
                }

                @Override
                protected void onError2(ErrorCode errorCode) {
                    super.onError2(errorCode);
                    if (callback != null) {
                        callback.onError(errorCode);
                    }
                }

                // Failures that carry only a status are forwarded to onStatus. submitCarBill has
                // no such override, so its callback never receives onStatus.
                @Override
                protected void onFailure2(TaskResult.Status status) {
                    super.onFailure2(status);
                    if (callback != null) {
                        callback.onStatus(status);
                    }
                }
            }.executeAsync(new RequestParams(map));
        }
    }

    /**
     * Shows the first picture of a picked list as the thumbnail, or the choose-picture placeholder
     * when the list is empty.
     */
    public static void showFirstPicture(List<EtcMultiPicInfo> pictures, ImageView view) {
        // The list must not be null, and only its first picture is ever shown.
        if (pictures.isEmpty()) {
            view.setImageResource(R.drawable.icon_choose_image);
        } else {
            WuliuImageLoader.getInstance().displayImage(pictures.get(0).imageUrl, view,
                    EtcApplication.displayImageOptions);
        }
    }

    /**
     * A null context is ignored and nothing is started.
     */
    public static void startActivityWithExtras(Context context, Class cls, Bundle extras) {
        if (context != null) {
            Intent intent = new Intent(context, cls);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }


    /**
     * The applicant is placed in the session and also serialized into the extras, together with
     * the edit-mode flag, before the editor screen starts.
     */
    public static void openApplicantEditor(Context context,EtcBillAddApplicantBean applicant,boolean isEdit){
        OpenCardSession.setApplicantBill(applicant);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bill_applicant_info", applicant);
        bundle.putBoolean("bill_applicant_model", isEdit);
        OpenCardHelper.startActivityWithExtras(context, EnBillAddApplicantActivity.class, bundle);
    }


    public static void addListener(ListenerRegistry.Listener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ListenerRegistry.Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Sends the code to every listener currently in the shared registry.
     */
    public static void notifyListeners(Integer messageCode) {
        if (listeners != null) {
            listeners.dispatch(messageCode);
        }
    }


    public static void trackEtcData(String ep) {
        EtcTracker.trackEventData("etc_data", ep, null);
    }

    /**
     * Writes the memory cache first and then preferences; a failure while writing preferences is
     * logged and does not undo the cache write.
     */
    public static void saveBillCardType(String cardType) {
        CacheStore.put("bill_card_type_store", cardType);
        try {
            PrefsStore.getInstance(LogUtils.getContext()).put("bill_card_type_store", cardType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lookup order is the session value, then the memory cache, then preferences. A session value
     * is written through to both stores. A value found only in preferences is copied back into the
     * cache and the session. For example, with an empty session and cache and "X" in preferences,
     * the method returns "X" and both are set to "X". When every source is empty, the method
     * returns whatever preferences gave.
     */
    public static String loadBillCardType() {
        String cardType = OpenCardSession.selectedValue;
        if (TextUtils.isEmpty(cardType)) {
            cardType = CacheStore.get("bill_card_type_store");
        } else {
            saveBillCardType(cardType);
        }
        if (TextUtils.isEmpty(cardType)) {
            try {
                cardType = PrefsStore.getInstance(LogUtils.getContext()).get("bill_card_type_store");
                CacheStore.put("bill_card_type_store", cardType);
                OpenCardSession.selectedValue = cardType;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cardType;
    }

}
