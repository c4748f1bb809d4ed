/*
 * Gathers supplementary picture sets for a bill application before the licence-upload screen. The
 * intent's material type decides which sets are shown and required: 1 needs credit and bank
 * pictures, 2 needs only the other-material pictures. Each thumbnail opens
 * EnBillCarPicLoadMultiActivity for a result, seeded with the list stored so far. The returned
 * list is written into a static OpenCardSession field, chosen by the recorded picture type. On
 * submit, validation is followed by opening EnBillCarPicLoadActivity and closing this screen.
 */
package com.solnorix.etc.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcMultiPicInfo;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.collections.CollectionUtils;

import java.util.ArrayList;

public class EnBillCarPicLoadFiveActivity extends BaseActivity {

    /**
     * One request code covers all three slots. currentPicType tells onActivityResult which slot
     * the returned list belongs to.
     */
    public final int pickRequestCode = 80;

    ImageView picOneImage;

    ImageView picTwoImage;

    ImageView picThreeImage;

    FlatButton submitButton;

    RelativeLayout personCreditLayout;

    RelativeLayout bankStatementLayout;

    /**
     * 上传材料的类型
     * 1，个人征信和银行流水
     * 2，其他材料
     */
    private int materialType;
    /**
     * 上传的图片类型
     */
    private int currentPicType = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenCardSession.addActivity(activity);
    }

    @Override
    protected int getTitleRes() {
        return R.string.bill_apply_supply_pic;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bill_car_pic_load_ex;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OpenCardSession.removeActivity(activity);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        picOneImage = (ImageView) findViewById(R.id.iv_please_choose_pic_one);
        picTwoImage = (ImageView) findViewById(R.id.iv_please_choose_pic_two);
        picThreeImage = (ImageView) findViewById(R.id.iv_please_choose_pic_three);
        submitButton = (FlatButton) findViewById(R.id.btn_submit);

        personCreditLayout = (RelativeLayout) findViewById(R.id.rl_car_person_credit);
        bankStatementLayout = (RelativeLayout) findViewById(R.id.rl_car_bank_statement);

        // Must run before the visibility lines below, because materialType is still 0 until it is
        // read.
        readMaterialType(getIntentExtras());
        // Only type 2 hides the credit and bank rows. Types 0 and 1 show them.
        personCreditLayout.setVisibility(materialType == 2 ? View.GONE : View.VISIBLE);
        bankStatementLayout.setVisibility(materialType == 2 ? View.GONE : View.VISIBLE);
    }

    private void readMaterialType(Bundle extra) {
        if (extra != null) {
            // Bundle.getInt gives 0 when the key is missing, and a null bundle also leaves the
            // field at 0.
            materialType = extra.getInt("bill_car_need_material");
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        picOneImage.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                // The current session list is passed so the picker can start from the pictures
                // already chosen.
                pickPictures(3, OpenCardSession.perCreditPhotos);
            }
        });

        picTwoImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                pickPictures(10, OpenCardSession.bankBillPhotos);
            }
        });

        picThreeImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                pickPictures(11, OpenCardSession.carRelationPhotos);
            }
        });

        submitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Type 1 checks credit before bank and shows the first missing set. Type 2 checks only the
        // other-material set.
        if (materialType == 1) {
            if (CollectionUtils.isEmpty(OpenCardSession.perCreditPhotos)) {
                OpenCardHelper.showToastRes(R.string.bill_choose_per_credit_pic);
                return;
            }
            if (CollectionUtils.isEmpty(OpenCardSession.bankBillPhotos)) {
                OpenCardHelper.showToastRes(R.string.bill_choose_back_bill_pic);
                return;
            }
        } else if (materialType == 2) {
            if (CollectionUtils.isEmpty(OpenCardSession.carRelationPhotos)) {
                OpenCardHelper.showToastRes(R.string.toast_upload_other_pic);
                return;
            }
        }
        // Any other material type, including the default 0, skips validation and continues.
        goToPicLoad();
    }

    private void goToPicLoad() {
        final Intent intent = new Intent(activity, EnBillCarPicLoadActivity.class);
        startActivity(intent);
        // This screen is closed so the back button from the licence-upload screen does not return
        // here. The chosen lists stay in OpenCardSession.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case pickRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        ArrayList<EtcMultiPicInfo> picInfoList = (ArrayList<EtcMultiPicInfo>) data.getSerializableExtra("pic_list");
                        // A cancelled pick or a missing list keeps the previously stored list and
                        // thumbnail. An empty list replaces the stored list and puts back the
                        // placeholder. The first picture of a non-empty list becomes the thumbnail.
                        if (picInfoList != null) {
                            if (currentPicType == 3) {
                                OpenCardSession.perCreditPhotos = picInfoList;
                                OpenCardHelper.showFirstPicture(picInfoList, picOneImage);
                            } else if (currentPicType == 10) {
                                OpenCardSession.bankBillPhotos = picInfoList;
                                OpenCardHelper.showFirstPicture(picInfoList, picTwoImage);
                            } else if (currentPicType == 11) {
                                OpenCardSession.carRelationPhotos = picInfoList;
                                OpenCardHelper.showFirstPicture(picInfoList, picThreeImage);
                            }
                        }
                    }
                }
                break;
        }
    }

    private void pickPictures(int picType, ArrayList<EtcMultiPicInfo> picInfoList) {
        // Stored before launching because the result callback gets no slot information except this
        // field.
        currentPicType = picType;
        Intent intent = new Intent(activity, EnBillCarPicLoadMultiActivity.class);
        // An empty or null list is not sent, so the picker opens with no "pic_list" extra.
        if (!CollectionUtils.isEmpty(picInfoList)) {
            intent.putExtra("pic_list", picInfoList);
        }
        startActivityForResult(intent, pickRequestCode);
    }
}
