/*
 * Static, process-wide state shared across a card-opening flow: the car and applicant bills,
 * company info, a selected value, three photo lists and the flow's activities. The getters create
 * bills lazily, and the reset methods swap in fresh objects. fillPhotoParams turns the photo lists
 * into request fields. addActivity and finishAllActivities let every registered screen be closed
 * in one call.
 */
package com.solnorix.etc.model;

import android.app.Activity;

import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.etc.model.entities.EtcBillAddCarBean;
import com.solnorix.etc.model.entities.EtcMultiPicInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public final class OpenCardSession {
    private static EtcBillAddCarBean carBill;
    private static EtcBillAddApplicantBean applicantBill;

    /**
     * Null until the first addActivity; holds the screens that finishAllActivities will close.
     */
    private static List<Activity> activities = null;

    public static CompanyInfoBean companyInfo;
    public static String selectedValue;

    public static ArrayList<EtcMultiPicInfo> perCreditPhotos = new ArrayList<>();//个人征信报告照片
    public static ArrayList<EtcMultiPicInfo> bankBillPhotos = new ArrayList<>();//银行流水照片
    public static ArrayList<EtcMultiPicInfo> carRelationPhotos = new ArrayList<>();//车辆证明照片

    /**
     * 获取车主及车辆信息实体类
     */
    public static EtcBillAddCarBean getCarBill() {
        // Created on first use, so callers get an object even if no reset has happened yet.
        if (carBill == null) {
            carBill = new EtcBillAddCarBean();
        }
        return carBill;
    }

    /**
     * 重置车主及车辆信息
     */
    public static void resetBills() {
        // New objects replace the old ones, so references taken earlier still point at the
        // previous data. The applicant bill is not reset here.
        carBill = new EtcBillAddCarBean();
        perCreditPhotos = new ArrayList<>();
        bankBillPhotos = new ArrayList<>();
        carRelationPhotos = new ArrayList<>();
    }

    /**
     * 获取申请人信息实体类
     */
    public static EtcBillAddApplicantBean getApplicantBill() {
        if (applicantBill == null) {
            applicantBill = new EtcBillAddApplicantBean();
        }
        return applicantBill;
    }

    /**
     * 重置申请人信息
     */
    public static void resetApplicantBill() {
        applicantBill = new EtcBillAddApplicantBean();
    }

    /**
     * 设置申请人信息
     */
    public static void setApplicantBill(EtcBillAddApplicantBean bill) {
        // Null is accepted; the next getApplicantBill then creates an empty bill.
        OpenCardSession.applicantBill = bill;
    }

    /**
     * 附加图片数据
     */
    public static void fillPhotoParams(HashMap<String, Object> params) {
        // A null map is ignored. Each photo list adds its key only when it is non-empty, so an
        // empty list leaves the key out rather than sending an empty array.
        if (params == null) {
            return;
        }
        if (perCreditPhotos != null && perCreditPhotos.size() > 0) {
            String ids = buildPerCreditPhotoIds();
            params.put("perCreditInvestigationPhoto",ids);
        }

        if (bankBillPhotos != null && bankBillPhotos.size() > 0) {
            String ids = buildBankBillPhotoIds();
            params.put("bankBillPhoto", ids);
        }

        if (carRelationPhotos != null && carRelationPhotos.size() > 0) {
            String ids = buildCarRelationPhotoIds();
            params.put("carRelationCertificatePhoto", ids);
        }

    }

    private static String buildPerCreditPhotoIds() {
        // Produces JSON array text of the storeIds in list order; two photos give a two-element
        // array, and an empty list gives [].
        JSONArray ids = new JSONArray();
        String result;
        if (perCreditPhotos != null && perCreditPhotos.size() > 0) {
            for (EtcMultiPicInfo picInfo : perCreditPhotos) {
                ids.put(picInfo.storeId);
            }
        }
        result = ids.toString();
        return result;
    }

    private static String buildBankBillPhotoIds() {
        JSONArray ids = new JSONArray();
        String result;
        if (bankBillPhotos != null && bankBillPhotos.size() > 0) {
            for (EtcMultiPicInfo picInfo : bankBillPhotos) {
                ids.put(picInfo.storeId);
            }
        }
        result = ids.toString();
        return result;
    }

    private static String buildCarRelationPhotoIds() {
        JSONArray ids = new JSONArray();
        String result;
        if (carRelationPhotos != null && carRelationPhotos.size() > 0) {
            for (EtcMultiPicInfo picInfo : carRelationPhotos) {
                ids.put(picInfo.storeId);
            }
        }
        result = ids.toString();
        return result;
    }


    /**
     * 把activity 添加至activities集合中,以便关闭
     */
    public static void addActivity(Activity activity) {
        // Duplicates are not checked, so the same activity added twice is held twice.
        if (activities == null) {
            activities = new ArrayList<Activity>();
        }
        activities.add(activity);
    }

    /**
     * 关闭所有存储中的activity
     */
    public static void finishAllActivities() {
        try {
            if (activities != null) {
                for (int i = 0; i < activities.size(); i++) {
                    // Activities already finishing are skipped, and the list is cleared afterwards
                    // so the next flow starts empty. If an exception is thrown it is printed, and
                    // the clear is skipped.
                    if (activities.get(i) != null && !activities.get(i).isFinishing()) {
                        activities.get(i).finish();
                    }
                }
                activities.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 移除activity
     */
    public static void removeActivity(Activity activity) {
        try {
            if (activities != null) {
                // Removes one occurrence; an activity that was never added is ignored.
                activities.remove(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
