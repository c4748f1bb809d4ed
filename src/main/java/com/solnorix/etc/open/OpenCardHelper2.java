/*
 * Static helpers for the ETC card-opening flow. They start card-opening screens with a Bundle that
 * carries an OpenCardInfo, and fill an OpenCardInfo from another OpenCardInfo or from a
 * CheckOpenCardInfo. Three network tasks are wrapped so their outcomes reach a TaskCallback. For
 * photos, a SHA-1 key built from plate, color and phone names both the CacheStore entry and the
 * JPEG files under cacheDir: cropAndCache writes cropped bitmaps there, and clearPicCache deletes
 * files and then the entry. The other methods show dialogs, report tracking events, mask phone
 * numbers and map plate colors or config lists to flags; the only mutable static state here is
 * displayOptions.
 */
package com.solnorix.etc.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.storage.cache.CacheStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.GetCarplateListTask;
import com.solnorix.etc.http.task.GetOpenCardCidLimitTask;
import com.solnorix.etc.http.task.QueryUserPhotoTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.CheckOpenCardInfo;
import com.solnorix.etc.model.entities.OpenCardCheckInfo;
import com.solnorix.etc.model.entities.OpenCardExtInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.model.entities.OpenCardPicCacheInfo;
import com.solnorix.etc.model.entities.UserPhotoInfo;
import com.solnorix.etc.track.TrackReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.json.JsonUtils;
import com.solnorix.ucrop.callback.CropCallback;
import com.solnorix.ucrop.model.ImageState;
import com.solnorix.ucrop.util.CropUtils;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.io.thirdparty.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

/**
 * ETC开卡两期公用助手类
 */
public class OpenCardHelper2 {
    /**
     * Stays null until initDisplayOptions runs. After that the same instance is kept for every
     * later caller.
     */
    public static DisplayImageOptions displayOptions;

    /**
     * 图片缓存路径
     */
    public static final String cacheDir = Environment.getExternalStorageDirectory()
            + File.separator + "OpenCardCache";

    /**
     * 查询用户信息
     *
     * @param phone        手机号
     * @param orgCode      组织编码
     * @param activity     上下文
     * @param taskCallback 回调
     */
    public static void fetchUserPhoto(String phone, String orgCode, Activity activity, final TaskCallback<UserPhotoInfo> taskCallback) {
        // The server reads the phone under "mobile" and the organization code under "code"; null
        // values go into the map unchanged.
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("mobile", phone);
        dataMap.put("code", orgCode);
        // The anonymous subclass lets the base task handle each outcome first, then forwards it:
        // success to onResult, ErrorCode failures to onError, and status failures to onStatus.
        // With a null callback the task still runs with only its base handling.
        QueryUserPhotoTask task = new QueryUserPhotoTask(activity) {

            @Override
            protected void onSucceed(UserPhotoInfo result) {
                super.onSucceed(result);
                if (taskCallback != null) {
                    taskCallback.onResult(result);
                }
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
                if (taskCallback != null) {
                    taskCallback.onError(errorCode);
                }
            }

            @Override
            protected void onError(TaskResult.Status status) {
                super.onError(status);
                if (taskCallback != null) {
                    taskCallback.onStatus(status);
                }
            }
        };
        // Returns at once; the result arrives later through the overrides above.
        task.execute(new RequestParams(dataMap));
    }

    /**
     * 其他页面跳转到开卡页面
     */
    public static void launchOpenCard(Context context, Class targetClass, OpenCardInfo openCardInfo) {
        // The target screen receives only the "openCardInfo" extra.
        BaseActivity.launchActivityWithExtras(context, targetClass, buildOpenCardBundle(openCardInfo));
    }

    /**
     * 其他页面跳转到开卡页面
     * 是否带中心信息
     */
    public static void launchOpenCardWithCenterInfo(Context context, Class targetClass, OpenCardInfo openCardInfo, boolean isHaveCenterInfo) {
        // The boolean travels under the key "isHaveCenterInfo", which the target screen must read
        // with that exact spelling.
        BaseActivity.launchActivityWithExtras(context, targetClass, buildOpenCardBundle(openCardInfo, isHaveCenterInfo, "isHaveCenterInfo"));
    }

    /**
     * 其他页面跳转到开卡页面
     * 旧车编辑
     */
    public static void launchOpenCardForEdit(Context context, Class targetClass, OpenCardInfo openCardInfo, boolean isOldEditInfo) {
        // Same as the center-info launch, but the flag is stored under "isOldEditInfo".
        BaseActivity.launchActivityWithExtras(context, targetClass, buildOpenCardBundle(openCardInfo, isOldEditInfo, "isOldEditInfo"));
    }

    /**
     * putSerializable requires OpenCardInfo to be Serializable. A null argument is stored as a
     * null value under "openCardInfo" rather than being skipped.
     */
    public static Bundle buildOpenCardBundle(OpenCardInfo openCardInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("openCardInfo", openCardInfo);
        return bundle;
    }

    /**
     * Adds one boolean to the base bundle under a key chosen by the caller, so both launch
     * variants share the "openCardInfo" entry and differ only in the flag key.
     */
    public static Bundle buildOpenCardBundle(OpenCardInfo openCardInfo, boolean flag, String key) {
        Bundle bundle = buildOpenCardBundle(openCardInfo);
        bundle.putBoolean(key, flag);
        return bundle;
    }

    /**
     * 跳转到填写页面
     */
    public static void launchCheckOpenCard(Context context, Class targetClass, CheckOpenCardInfo checkOpenCardInfo) {
        // The key "CheckOpenCardInfo" starts with a capital letter, unlike "openCardInfo", so the
        // receiving screen must use this exact key.
        Bundle bundle = new Bundle();
        bundle.putSerializable("CheckOpenCardInfo", checkOpenCardInfo);
        BaseActivity.launchActivityWithExtras(context, targetClass, bundle);
    }

    /**
     * 判断是否是新流程
     */
    public static boolean isNewProcess(OpenCardInfo openCardinfo) {
        // A null info counts as the old process.
        return openCardinfo != null && openCardinfo.isNewProcess;
    }

    /**
     * 校验信息是否可用
     */
    public static boolean isCheckInfoApplicable(OpenCardInfo openCardinfo, CheckOpenCardInfo checkInfo) {
        // True only in the old process with non-null check info. Because a null info counts as the
        // old process, a null openCardinfo with non-null checkInfo gives true.
        return !isNewProcess(openCardinfo) && checkInfo != null;
    }

    /**
     * 合并openCardInfo信息
     */
    public static OpenCardInfo mergeOpenCardInfo(OpenCardInfo openCardinfo, OpenCardInfo checkOpenCardInfo) {
        // A null target is replaced with a new object, so the method never returns null.
        if (openCardinfo == null) {
            openCardinfo = new OpenCardInfo();
        }
        // Fields are copied in two ways. Plain setters overwrite even with null or empty values.
        // Contractor, the picture paths, the photo URLs, vehicleLisType and the card net number
        // are copied only when non-empty, so a blank source keeps the target's existing value.
        if (checkOpenCardInfo != null) {
            OpenCardInfo openCardInfo = checkOpenCardInfo;
            openCardinfo.setAccountName(openCardInfo.getAccountName());
            openCardinfo.setSex(openCardInfo.getSex());
            openCardinfo.setCredentialNo(openCardInfo.getCredentialNo());
            openCardinfo.setNation(openCardInfo.getNation());
            openCardinfo.setCompanyPhone(openCardInfo.getCompanyPhone());

            if (!TextUtils.isEmpty(openCardInfo.getContractor())) {
                openCardinfo.setContractor(openCardInfo.getContractor());
            }
            openCardinfo.setAddress(openCardInfo.getAddress());
            openCardinfo.setCompanyType(openCardInfo.getCompanyType());
            openCardinfo.setNativePlace(openCardInfo.getNativePlace());
            openCardinfo.setLevel(openCardInfo.getLevel());
            openCardinfo.setVehicleEnginenol(openCardInfo.getVehicleEnginenol());
            openCardinfo.setVehiclelicNo(openCardInfo.getVehiclelicNo());
            openCardinfo.setMotorType(openCardInfo.getMotorType());
            openCardinfo.setCapacity(openCardInfo.getCapacity());
            openCardinfo.setBrand(openCardInfo.getBrand());
            //图片
            if (!TextUtils.isEmpty(openCardInfo.getPicIdCardF())) {
                openCardinfo.setPicIdCardF(openCardInfo.getPicIdCardF());
            }
            if (!TextUtils.isEmpty(openCardInfo.getPicIdCardB())) {
                openCardinfo.setPicIdCardB(openCardInfo.getPicIdCardB());
            }
            if (!TextUtils.isEmpty(openCardInfo.getPicTravelLicense())) {
                openCardinfo.setPicTravelLicense(openCardInfo.getPicTravelLicense());
            }

            if (!TextUtils.isEmpty(openCardInfo.headPhotoUrl)) {
                openCardinfo.headPhotoUrl = openCardInfo.headPhotoUrl;
            }
            if (!TextUtils.isEmpty(openCardInfo.driverLicenseUrl)) {
                openCardinfo.driverLicenseUrl = openCardInfo.driverLicenseUrl;
            }
            if (!TextUtils.isEmpty(openCardInfo.ownerLisUrl)) {
                openCardinfo.ownerLisUrl = openCardInfo.ownerLisUrl;
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleBackUrl)) {
                openCardinfo.vehicleBackUrl = openCardInfo.vehicleBackUrl;
            }
            if (!TextUtils.isEmpty(openCardInfo.vehicleLisType)) {
                openCardinfo.vehicleLisType = openCardInfo.vehicleLisType;
            }

            openCardinfo.setCarLong(openCardInfo.getCarLong());
            openCardinfo.setCarType(openCardInfo.getCarType());
            if (!TextUtils.isEmpty(openCardInfo.getCardNetNo())) {
                openCardinfo.setCardNetNo(openCardInfo.getCardNetNo());
            }
            // These vehicle fields, isNewProcess and userId are copied without checks, so even the
            // source's default values replace the target's.
            openCardinfo.vehicleOwnerName = openCardInfo.vehicleOwnerName;
            openCardinfo.vehicleVanType = openCardInfo.vehicleVanType;
            openCardinfo.vehicleSeats = openCardInfo.vehicleSeats;
            openCardinfo.vehicleTotalMass = openCardInfo.vehicleTotalMass;
            openCardinfo.vehicleMaintenanceMass = openCardInfo.vehicleMaintenanceMass;
            openCardinfo.axleNum = openCardInfo.axleNum;
            openCardinfo.wheelNum = openCardInfo.wheelNum;
            openCardinfo.vehicleHeight = openCardInfo.vehicleHeight;
            openCardinfo.vehicleWidth = openCardInfo.vehicleWidth;
            openCardinfo.vehicleLength = openCardInfo.vehicleLength;
            // Copying isNewProcess changes later results of isNewProcess and isCheckInfoApplicable
            // for the merged object.
            openCardinfo.isNewProcess = openCardInfo.isNewProcess;
            openCardinfo.userId = openCardInfo.userId;
        }
        return openCardinfo;
    }

    /**
     * 从校验信息复制开卡信息
     */
    public static OpenCardInfo copyFromCheckInfo(OpenCardInfo openCardInfo, CheckOpenCardInfo checkOpenCardInfo) {
        // Same null handling as mergeOpenCardInfo: a fresh object is filled when no target is
        // passed.
        if (openCardInfo == null) {
            openCardInfo = new OpenCardInfo();
        }
        if (checkOpenCardInfo != null) {
            CheckOpenCardInfo checkInfo = checkOpenCardInfo;
            // Source and target names differ. type becomes userType, carMaster becomes
            // accountName, vanNumber becomes motorCard and vanPlateColor becomes color, so match
            // on these pairs when adding fields.
            openCardInfo.setUserType(checkInfo.getType());
            openCardInfo.setBrand(checkInfo.getBrand());
            openCardInfo.setAccountName(checkInfo.getCarMaster());
            if (!TextUtils.isEmpty(checkInfo.getContractor())) {
                openCardInfo.setContractor(checkInfo.getContractor());
            }
            openCardInfo.setCredentialNo(checkInfo.getCredentialNo());
            openCardInfo.setAddress(checkInfo.getAddress());
            openCardInfo.setPhone(checkInfo.getPhone());
            openCardInfo.setCompanyPhone(checkInfo.getCompanyPhone());
            openCardInfo.setNation(checkInfo.getNation());
            openCardInfo.setMotorCard(checkInfo.getVanNumber());
            openCardInfo.setNativePlace(checkInfo.getNativePlace());
            // The capacity source depends on motorType: 0 takes transportation and any other value
            // takes load. Either value is turned into text, e.g. 5 becomes "5".
            if (checkInfo.motorType == 0) {
                openCardInfo.setCapacity(String.valueOf(checkInfo.getTransportation()));
            } else {
                openCardInfo.setCapacity(String.valueOf(checkInfo.getLoad()));
            }
            openCardInfo.setMotorType(checkInfo.getMotorType());
            openCardInfo.setColor(checkInfo.getVanPlateColor());
            // The credential type arrives as text and is lowered by one, so "1" becomes 0.
            // Integer.parseInt throws NumberFormatException on null or non-numeric text, and that
            // exception reaches the caller.
            openCardInfo.setCredentialType(Integer.parseInt(checkInfo.getCredentialType()) - 1);
            openCardInfo.setSex(checkInfo.getSex());
            openCardInfo.setLevel(checkInfo.getLevel());
            openCardInfo.setCompanyType(checkInfo.getCompanyType());
            openCardInfo.setPrice(checkInfo.getPrice());
            openCardInfo.setCarLong(checkInfo.getCarLong());
            // Adding "" turns the owner type into its string form.
            openCardInfo.setOwnerType(checkInfo.getUserType() + "");
            openCardInfo.setVehicleEnginenol(checkInfo.getEngineNo());
            openCardInfo.setVehiclelicNo(checkInfo.getCarNo());
            openCardInfo.setCarType(checkInfo.getCarType());
            openCardInfo.setPicIdCardF(checkInfo.getIcFrontUrl());
            openCardInfo.setPicIdCardB(checkInfo.getIcBackUrl());
            openCardInfo.setPicTravelLicense(checkInfo.getVehicleFrontUrl());
            openCardInfo.headPhotoUrl = checkInfo.headPhotoUrl;
            openCardInfo.driverLicenseUrl = checkInfo.driverLicenseUrl;
            openCardInfo.setCardNo(checkInfo.getCardNo());
            openCardInfo.cardNetNo = checkInfo.cardNetNo;
            if (!TextUtils.isEmpty(checkInfo.remark)) {
                // The remark holds JSON parsed as OpenCardExtInfo. Only this branch updates userId
                // and isNewProcess, so an empty remark leaves the target's values in place.
                OpenCardExtInfo extInfo = JsonUtils.getInstance().fromJson(checkInfo.remark, OpenCardExtInfo.class);
                openCardInfo.userId = extInfo.userId;
                openCardInfo.isNewProcess = extInfo.isNewProcess;
            }
            // Any needReplyMsg other than "0", null included, clears isRealPhone. "0" leaves the
            // flag as it was.
            if (!"0".equals(checkInfo.needReplyMsg)) {
                openCardInfo.isRealPhone = false;
            }
            openCardInfo.needReplyMsg = checkInfo.needReplyMsg;
            // 保存开卡数据id
            openCardInfo.openCardInfoId = checkInfo.id + "";
            openCardInfo.imageDisId = checkInfo.imageDisId;
            openCardInfo.materialIcNo = checkInfo.materialIcNo;
            //车主行驶证姓名
            openCardInfo.vehicleOwnerName = checkInfo.vehicleOwnerName;
            //车型/车辆种类(行驶证)
            openCardInfo.vehicleVanType = checkInfo.vehicleVanType;
            //乘坐人数
            openCardInfo.vehicleSeats = checkInfo.vehicleSeats;
            //总重量(车辆)
            openCardInfo.vehicleTotalMass = checkInfo.vehicleTotalMass;
            //整备质量
            openCardInfo.vehicleMaintenanceMass = checkInfo.vehicleMaintenanceMass;
            //轴数
            openCardInfo.axleNum = checkInfo.axleNum;
            //车轮数
            openCardInfo.wheelNum = checkInfo.wheelNum;
            //车高
            openCardInfo.vehicleHeight = checkInfo.vehicleHeight;
            //车宽
            openCardInfo.vehicleWidth = checkInfo.vehicleWidth;
            //车长
            openCardInfo.vehicleLength = checkInfo.vehicleLength;
            //车主行驶证正面线上地址
            openCardInfo.ownerLisUrl = checkInfo.ownerLisUrl;
            //车主行驶证正面实际地址
            openCardInfo.ownerLisRealUrl = checkInfo.ownerLisRealUrl;
            //车主行驶证反面线上地址
            openCardInfo.vehicleBackUrl = checkInfo.vehicleBackUrl;
            //车主行驶证反面实际地址
            openCardInfo.vehicleBackRealUrl = checkInfo.vehicleBackRealUrl;
            //行驶证类型
            openCardInfo.vehicleLisType = checkInfo.vehicleLisType;
        }
        return openCardInfo;
    }

    /**
     * 缓存图片数据
     */
    public static void savePicCache(String openCardInfoId, OpenCardPicCacheInfo openCardPicCacheInfo) {
        // clearPicCache uses the buildCacheKey string as this id, so callers that want
        // clearPicCache to find the entry must store it under the same key.
        CacheStore.put(openCardInfoId, openCardPicCacheInfo);
    }

    /**
     * 获取图片
     */
    public static OpenCardPicCacheInfo loadPicCache(String openCardInfoId) {
        // The stored value is cast without a type check, so a different type stored under this key
        // throws ClassCastException.
        Object picCacheInfo = CacheStore.get(openCardInfoId);
        // True only when an entry exists and all four picture paths are empty.
        boolean isFileEmpty = (picCacheInfo != null)
                && (TextUtils.isEmpty(((OpenCardPicCacheInfo) picCacheInfo).picIdCardF)
                && TextUtils.isEmpty(((OpenCardPicCacheInfo) picCacheInfo).picIdCardB)
                && TextUtils.isEmpty(((OpenCardPicCacheInfo) picCacheInfo).picTravelLicense)
                && TextUtils.isEmpty(((OpenCardPicCacheInfo) picCacheInfo).picDriverLicense));
        // Returns null when nothing is stored or all four paths are empty. An entry with at least
        // one path is returned as is.
        return picCacheInfo != null && !isFileEmpty ? (OpenCardPicCacheInfo) picCacheInfo : null;
    }

    /**
     * 删除图片缓存
     */
    public static void removePicCache(String openCardInfoId) {
        // After both calls, loadPicCache returns null for this id.
        CacheStore.put(openCardInfoId, null);
        CacheStore.remove(openCardInfoId);
    }

    /**
     * 构建图片缓存KEY
     *
     * @param openCardinfo 信息
     * @return 图片缓存KEY
     */
    public static StringBuffer buildCacheKey(OpenCardInfo openCardinfo) {
        // A null info leaves the buffer empty. The hash of the empty string is still returned, so
        // every null info shares one key.
        StringBuffer key = new StringBuffer();
        if (openCardinfo != null) {
            // The text before hashing is "cache_<motorCard>_<color>_<phone>", and null fields
            // appear as "null". For example "A12345", 1 and "10000000000" give
            // "cache_A12345_1_10000000000", which is then hashed.
            key.append("cache");
            key.append("_");
            key.append(openCardinfo.motorCard);
            key.append("_");
            key.append(openCardinfo.color);
            key.append("_");
            key.append(openCardinfo.phone);
        }
        //进行sha1编码
        String sha1Key = sha1(key.toString());
        // The returned buffer holds only the hex digest. If sha1 returned null, this constructor
        // throws NullPointerException.
        key = new StringBuffer(sha1Key);
        return key;
    }

    public static String sha1(String data) {
        String digest = null;
        try {
            // "SHA" selects SHA-1, which gives 20 bytes and therefore 40 hex characters. Any
            // exception is printed and the method returns null.
            MessageDigest md = MessageDigest.getInstance("SHA");
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the same
            // text always hashes the same way there.
            md.update(data.getBytes());
            digest = toHexString(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * 字节数组转十六进制字符串
     *
     * @return 字符串
     */
    public static String toHexString(byte[] byt) {
        // An empty array gives "".
        String digest = "";
        for (int i = 0; i < byt.length; i++) {
            // The 0xFF mask stops sign extension, so byte -1 becomes 255 and then "ff". A value
            // below 16, such as 10, gives the single digit "a", which is padded to "0a", so each
            // byte adds exactly two characters.
            String hex = Integer.toHexString(0xFF & byt[i]);
            if (hex.length() == 1) {
                digest += "0";
            }
            digest += hex;
        }
        return digest;
    }

    /**
     * 构建图片名称
     *
     * @param openCardinfo 开卡信息
     * @param type         图片类型
     * @return 图片名称
     */
    public static StringBuffer buildPicFileName(OpenCardInfo openCardinfo, int type) {
        // The name has the form "<hash>_<type>.jpg", e.g. type 2 gives "<hash>_2.jpg". Null is
        // returned only when the key text is empty.
        StringBuffer result = buildCacheKey(openCardinfo);
        if (!TextUtils.isEmpty(result.toString())) {
            result.append("_");
            result.append(type);
            result.append(".jpg");
        } else {
            result = null;
        }
        return result;
    }

    /**
     * 图片缓存
     *
     * @param bitmap   图片数据内容
     * @param fileName 缓存文件名称
     */
    public static String saveBitmap(Bitmap bitmap, String fileName) {
        // Always saves as JPEG at full quality, 100.
        return saveBitmapToFile(bitmap, 100, fileName);
    }

    /**
     * 将Bitmap图片缓存到本地文件
     * Bitmap bitmap 图片数据
     * int quality 图片的质量0-100
     * String fileName 图片缓存文件名称
     */
    private static String saveBitmapToFile(Bitmap bitmap, int quality, String fileName) {
        String path = null;
        // A null bitmap or null fileName returns null and writes nothing. mkdir creates only the
        // last directory level, so its parent must already exist.
        if (bitmap != null) {
            File file = new File(cacheDir);
            if (!file.exists()) {
                file.mkdir();
            }
            if (fileName != null) {
                File bitmapFile = new File(file, fileName);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(bitmapFile);
                    // The path is returned only if compress reports success. Otherwise null is
                    // returned even though the file was created.
                    boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                    // The finally block closes the stream again, which does nothing on an already
                    // closed FileOutputStream. On an exception, that second close is the one that
                    // releases the file.
                    fos.close();
                    Uri uri = Uri.fromFile(bitmapFile);
                    if (compressed) {
                        // For a file Uri, getPath gives the absolute path of the written file.
                        path = uri.getPath();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return path;
    }

    /**
     * 清除无效缓存
     */
    private static boolean hasPicFile(OpenCardPicCacheInfo picCacheInfo) {
        // The || chain stops at the first true result. Checking ends after the first path whose
        // file is found and deleted, and later paths are not looked at in that call.
        return picCacheInfo != null && (isCachedFileValid(picCacheInfo.picIdCardF)
                || isCachedFileValid(picCacheInfo.picIdCardB)
                || isCachedFileValid(picCacheInfo.picTravelLicense)
                || isCachedFileValid(picCacheInfo.picDriverLicense));

    }

    private static boolean isCachedFileValid(String path) {
        if (!TextUtils.isEmpty(path)) {
            // The stored path is resolved relative to cacheDir. The result is true only when the
            // file exists and FileHelper.deleteFile reports success, so this check also deletes
            // the file.
            File file = new File(cacheDir, path);
            return file != null && file.exists() && FileHelper.deleteFile(file);
        }
        return false;
    }

    /**
     * 清除图片缓存
     */
    public static void clearPicCache(OpenCardInfo openCardInfo) {
        // The boolean result is dropped; the call runs only to delete a file. Nothing is deleted
        // when loadPicCache returns null because all paths are empty. This must run before the
        // removal below, because after it the entry can no longer be loaded.
        hasPicFile(loadPicCache(buildCacheKey(openCardInfo).toString()));
        removePicCache(buildCacheKey(openCardInfo).toString());
    }

    /**
     * 手机号中间四位打码
     *
     * @param phone 手机号
     * @return 打码后的手机号
     */
    public static String maskPhone(String phone) {
        // Null becomes "". Only strings of exactly 11 characters are masked, with characters 3 to
        // 6 replaced, so "10012345678" becomes "100****5678". Any other length is returned
        // unchanged.
        if (phone == null) {
            phone = "";
        } else if (phone.length() == 11) {
            phone = phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    /**
     * 初始化图片加载选项
     */
    public static void initDisplayOptions() {
        if (displayOptions == null) {
            // The same color resource is shown for an empty uri and for a failed load. Disc
            // caching is off, bitmaps use ARGB_8888, and images fade in over 300 ms.
            displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.color.color_MC2)
                    .showImageOnFail(R.color.color_MC2).cacheOnDisc(false).bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new FadeInBitmapDisplayer(300)).build();
        }
    }

    /**
     * 复制文件
     *
     * @param oldPath 源文件路径
     * @param newPath 生成文件路径
     * @return 是否复制成功
     */
    public static boolean copyFile(String oldPath, String newPath) {
        // A null path on either side returns false before any file access.
        if (oldPath == null || newPath == null) {
            return false;
        }
        boolean done = false;
        File oldFile = new File(oldPath);
        if (oldFile != null) {
            if (oldFile.exists()) {
                File newFile = new File(newPath);
                // An existing target is deleted and recreated. If createNewFile fails, the error
                // is only printed and the copy is still tried.
                if (newFile != null && newFile.exists()) {
                    newFile.delete();
                }
                try {
                    newFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                FileChannel in;
                FileChannel out;
                try {
                    in = new FileInputStream(oldFile).getChannel();
                    out = new FileOutputStream(newFile).getChannel();
                    // The whole source, from offset 0 to in.size(), goes in one transferTo call,
                    // and success is recorded once that call returns.
                    in.transferTo(0, in.size(), out);
                    done = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Any open or transfer failure returns false.
                    return done;
                } catch (IOException e) {
                    e.printStackTrace();
                    return done;
                }
                try {
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return done;
    }

    /**
     * 获取图片缓存文件路径
     *
     * @param openCardInfo 开卡信息
     * @param type         图片类型
     * @return 图片缓存文件路径
     */
    public static String getPicPath(OpenCardInfo openCardInfo, int type) {
        // Creates the cache directory if it is missing and returns the path the picture of this
        // type would have. The file itself is not created. If the key text were empty,
        // buildPicFileName would return null and toString would throw.
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdir();
        }
        String fileName = buildPicFileName(openCardInfo, type).toString();
        return Uri.fromFile(new File(file, fileName)).getPath();
    }

    /**
     * 改为异步裁剪和缓存,缓存图片
     */
    public static void cropAndCache(Context context, Uri orig, Uri dest, final String fileName, final int index,
                                    final StatusListener listener) {
        // The crop is square, with both sides set by CropUtils.getCropSize.
        int length = CropUtils.getCropSize(context);
        CropUtils.crop(context, orig, dest, length, length, new CropCallback() {
            @Override
            public void onCropSuccess(@NonNull Bitmap bitmap, @NonNull ImageState imageState, @NonNull String outPutPath
                    , @Nullable String cameraTempPath) {
                // The cropped bitmap is written under fileName at quality 100. The listener still
                // gets the index when saving failed, but the path is then null.
                String path = saveBitmap(bitmap, fileName);
                if (listener != null) {
                    listener.onStatusChanged(path, index);
                }
            }

            @Override
            public void onCropFailure(@NonNull Exception e) {
                // A failed crop is only logged, and the listener is not called.
                LogUtils.logError("httpDownload2Cache", "onFailure: setImageUri", e);
            }
        });
    }

    /**
     * Sends the plate number under "carPlate" and the color under "color". Outcomes are forwarded
     * to the callback the same way as in fetchUserPhoto.
     */
    public static void fetchOpenCardCheck(Activity activity, String plateNo, int plateColor,
                                          final TaskCallback<List<OpenCardCheckInfo>> taskCallback) {
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("carPlate", plateNo);
        dataMap.put("color", plateColor);
        GetCarplateListTask task = new GetCarplateListTask(activity) {

            @Override
            protected void onSucceed(List<OpenCardCheckInfo> result) {
                super.onSucceed(result);
                if (taskCallback != null) {
                    taskCallback.onResult(result);
                }
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
                if (taskCallback != null) {
                    taskCallback.onError(errorCode);
                }
            }

            @Override
            protected void onError(TaskResult.Status status) {
                super.onError(status);
                if (taskCallback != null) {
                    taskCallback.onStatus(status);
                }
            }
        };
        task.execute(new RequestParams(dataMap));
    }

    /**
     * 按cid查询
     *
     * @param activity     Activity
     * @param orgCode      组织编码
     * @param taskCallback 请求回调
     */
    public static void fetchCid(Activity activity, String orgCode, final TaskCallback<String> taskCallback) {
        HashMap<String, Object> dataMap = new HashMap<>();
        // The organization code is sent under the key "cid".
        dataMap.put("cid", orgCode);
        GetOpenCardCidLimitTask task = new GetOpenCardCidLimitTask(activity) {

            @Override
            protected void onSucceed(String result) {
                super.onSucceed(result);
                if (taskCallback != null) {
                    taskCallback.onResult(result);
                }
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
                if (taskCallback != null) {
                    taskCallback.onError(errorCode);
                }
            }

            @Override
            protected void onError(TaskResult.Status status) {
                super.onError(status);
                if (taskCallback != null) {
                    taskCallback.onStatus(status);
                }
            }
        };
        task.execute(new RequestParams(dataMap));

    }

    /**
     * 重点检查提示信息
     */
    public static void showWarningDialog(Context context, final View.OnClickListener listener) {
        // Inflated with no parent; the dialog's content view supplies the layout.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_open_card_waring, null);
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(v);
        dialog.getWindow().setGravity(Gravity.CENTER);
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        Button btnConfirm = (Button) v.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        if (btnConfirm != null) {
            // Both buttons dismiss the dialog and then pass the clicked view to the same listener,
            // which can tell them apart by the view id.
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
        // Not cancelable, so back presses and outside taps do nothing; only the two buttons close
        // it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 显示协议提示弹窗
     *
     * @param context       上下文
     * @param dialogMessage 信息
     */
    public static void showContractDialog(Context context, String dialogMessage) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_yue_enterprise_show, null);
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(v);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_contract_title);
        Button btnConfirm = (Button) v.findViewById(R.id.btn_contract_agree);
        // The message is read as HTML, so tags in dialogMessage are rendered as formatting rather
        // than shown as text.
        tvTitle.setText(Html.fromHtml(dialogMessage));
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only dismisses; no callback is reported.
                    dialog.dismiss();
                }
            });
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 埋点 action
     */
    public static void trackBusiness(String action) {
        // Sends the event with a null extra.
        trackBusinessEvent(action, null);
    }

    /**
     * 埋点 action extra
     */
    public static void trackBusinessEvent(String action, @Nullable String extra) {
        // Every event goes under the name "etc_business_track", with the action and extra as its
        // details.
        TrackReporter.track("etc_business_track", action, extra);
    }

    /**
     * 根据车牌颜色获取对应类型
     *
     * @param color 车牌颜色
     * @return 对应类型
     */
    public static int getPlateType(int color) {
        // Colors 4 and 5 give 8, and every other value, including negatives, gives 7.
        int plateType = 7;
        switch (color) {
            case 4:
            case 5:
                plateType = 8;
                break;
            default:
                break;
        }
        return plateType;
    }

    /**
     * 新能源车辆是否允许办理
     *
     * @param plateNo 车牌号
     * @return 是否可以办理
     */
    public static boolean isNewEnergyAllowed(String plateNo) {
        boolean isAllow = false;
        // The config value is a comma-separated list of plates, read with "" as the default.
        String carPlate = EtcUtils.getConfigWithDefault("etc_new_energy_disable", "");
        if (!TextUtils.isEmpty(plateNo) && !TextUtils.isEmpty(carPlate)) {
            String[] plates = carPlate.split(",");
            for (int i = 0; i < plates.length; i++) {
                // A plate that exactly matches a list entry returns false. The match is
                // case-sensitive and entries are not trimmed. With config "A1,B2", plate "B2"
                // gives false and "C3" gives true. An empty plate or an empty list always gives
                // true.
                if (plateNo.equals(plates[i])) {
                    return isAllow;
                }
            }
        }
        return true;
    }

}
