package com.solnorix.etc.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.model.entities.CompanyCarBean;
import com.solnorix.etc.model.entities.CompanyInfoBean;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;
import com.solnorix.etc.open.EnterpriseDebitHelper;
import com.solnorix.etc.open.EnterpriseDebitOverallActivity;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists company cars. Status 1 offers card writing and status 2 reopens the upload flow after a
 * refusal. Statuses 0, 3, 4 and unknown ones get no action. companyInfo and searchBean are handed
 * on to those flows.
 */
public class EnterpriseCarAdapter extends BaseListAdapter<CompanyCarBean> {

    private CompanyInfoBean companyInfo;
    private SearchEnterpriseBean searchBean;


    public EnterpriseCarAdapter(Activity context, ArrayList<CompanyCarBean> objects, CompanyInfoBean companyInfo, SearchEnterpriseBean searchBean) {
        super(context, objects);
        this.companyInfo = companyInfo;
        this.searchBean = searchBean;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_enterprise_car, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        bindItem(viewHolder, items.get(position), convertView);
        return convertView;
    }


    /**
     * A null car returns before any binding, so the row keeps whatever its recycled view last
     * showed. An empty plate number likewise leaves the previous text.
     */
    private void bindItem(ViewHolder viewHolder, final CompanyCarBean car, View convertView) {
        if (car == null) {
            return;
        }

        if (!TextUtils.isEmpty(car.vanNumber)) {
            viewHolder.plateNumber.setText(car.vanNumber);
        }
        //cardName为空则不显示卡类型
        if (!TextUtils.isEmpty(car.cardName)) {
            viewHolder.carType.setVisibility(View.VISIBLE);
            viewHolder.carType.setText(car.cardName);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so rows without a card type keep
            // the same layout.
            viewHolder.carType.setVisibility(View.INVISIBLE);
        }
        viewHolder.statusText.setText(EnterpriseDebitHelper.getDebitStatusText(car.status));
        viewHolder.statusText.setTextColor(context.getResources()
                .getColor(EnterpriseDebitHelper.getDebitStatusColor(car.status)));
        // Both containers start hidden on every bind, so a recycled row never carries over another
        // car's refusal or action block.
        viewHolder.refuseContainer.setVisibility(View.GONE);
        viewHolder.actionContainer.setVisibility(View.GONE);
        switch (car.status) {
            case 0:
            case 3:
            case 4: {
                viewHolder.actionContainer.setVisibility(View.GONE);
                viewHolder.refuseContainer.setVisibility(View.GONE);

                break;
            }
            case 1: {
                viewHolder.actionContainer.setVisibility(View.VISIBLE);
                viewHolder.refuseContainer.setVisibility(View.GONE);
                viewHolder.actionButton.setText(R.string.write_card);

                break;
            }
            case 2: {
                // The refusal block shows only when there is a reason or a remark. Reasons are
                // rebuilt either way, so stale reason rows are always removed.
                if (CollectionUtils.isEmpty(car.refuseReasons) && TextUtils.isEmpty(car.refuseRemark)) {
                    viewHolder.refuseContainer.setVisibility(View.GONE);

                } else {
                    viewHolder.refuseContainer.setVisibility(View.VISIBLE);
                    viewHolder.reasonsContainer.setVisibility(View.VISIBLE);
                }
                addRefuseReasons(car.refuseReasons, car.refuseRemark, viewHolder.reasonsContainer);
                viewHolder.actionContainer.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setText(R.string.upload_info_again);
                break;
            }
            default:
                break;
        }

        // The listener is reset on each bind so it captures this row's car. Status 1 goes on only
        // when company info exists and passed audit, and the host is
        // EnterpriseDebitOverallActivity. Otherwise it shows a toast or does nothing.
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (car.status == 1) {
                    //写卡
                    if (companyInfo != null) {
                        if (EnterpriseDebitHelper.isAuditPassed(companyInfo.status)) {
                            if (context instanceof EnterpriseDebitOverallActivity) {
                                ((EnterpriseDebitOverallActivity) context).onCompanyCarSelected(car);
                            }
                        } else {
                            ToastManager.getInstance().showToast(R.string.toast_company_info_not_audit_pass);
                        }
                    }

                } else if (car.status == 2) {
                    //已被拒绝,需要重新上传资料
                    /*1. 卡类型为空,需要重新选择卡类型
                     *2. 有卡类型,选择上传车辆信息
                     */
                    if (TextUtils.isEmpty(car.cardName)) { //卡类型是空,直接跳到选择卡类型
                        // With no card type recorded, the flow restarts at card-type selection.
                        EnterpriseDebitHelper.startEnterpriseDebitType(context, companyInfo, searchBean, car, 1);
                    } else { //有卡类型,上传资料
                        // With a card type known, it goes straight to picture upload and passes
                        // the plate colour along.
                        EnterpriseDebitHelper.startEnterpriseUploadPic(context, companyInfo, searchBean, car, car.vanPlateColor, 1);
                    }
                }
            }
        });

    }

    /**
     * Old reason views are removed first. Then one dotted line is added per reason, with the
     * remark last. CRLF in the remark is turned into a plain newline.
     */
    private void addRefuseReasons(List<String> reasons, String remark, LinearLayoutCompat reasonContainer) {
        if (reasonContainer != null) {
            reasonContainer.removeAllViews();
        }
        Drawable dotDrawable = context.getResources().getDrawable(R.drawable.shape_dot_ff502d_4dp);
        if (!CollectionUtils.isEmpty(reasons)) {
            for (String reason : reasons) {
                addReasonView(reason, dotDrawable, reasonContainer);
            }
        }
        if (!TextUtils.isEmpty(remark)) {
            remark = remark.replace("\r\n", "\n");
            addReasonView(remark, dotDrawable, reasonContainer);
        }
    }

    /**
     * Builds a single 12sp reason line with the dot on its leading side. A dimen_8 gap sits after
     * the dot and below each line.
     */
    private void addReasonView(String text, Drawable dotDrawable, LinearLayoutCompat reasonContainer) {
        TextView reasonText = new TextView(context);
        reasonText.setTextSize(12f);
        reasonText.setTextColor(context.getResources().getColor(R.color.gs_color_AC3));
        reasonText.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_8));
        reasonText.setCompoundDrawablesWithIntrinsicBounds(dotDrawable, null, null, null);
        reasonText.setGravity(Gravity.START);
        reasonText.setText(text);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.dimen_8));
        reasonContainer.addView(reasonText, layoutParams);
    }

    /**
     * Row views are looked up once per inflated layout and reused through setTag/getTag.
     */
    static class ViewHolder {
        TextView plateNumber;
        TextView carType;
        TextView statusText;
        LinearLayoutCompat reasonsContainer;
        TextView reasonsText;
        LinearLayoutCompat refuseContainer;
        Button actionButton;
        LinearLayoutCompat actionContainer;

        ViewHolder(View view) {
            plateNumber = (TextView) view.findViewById(R.id.tv_plate_number);
            carType = (TextView) view.findViewById(R.id.tv_etc_car_type);
            statusText = (TextView) view.findViewById(R.id.tv_current_status);
            reasonsContainer = (LinearLayoutCompat) view.findViewById(R.id.ll_audit_reasons);
            reasonsText = (TextView) view.findViewById(R.id.tv_audit_reasons);
            refuseContainer = (LinearLayoutCompat) view.findViewById(R.id.ll_enterprise_car_refuse_container);
            actionButton = (Button) view.findViewById(R.id.btn_enterprise_action);
            actionContainer = (LinearLayoutCompat) view.findViewById(R.id.ll_enterprise_car_action_container);
        }
    }
}
