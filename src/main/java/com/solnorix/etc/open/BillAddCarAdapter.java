/*
 * Shows the cars added to a bill application as list rows, one row per EtcBillAddCarBean. Each row
 * shows the car's review state, its plate number with a plate-colour icon, and its ETC card text.
 * A pending item (status "0") shows a plain label. A rejected item (status "2") shows a link that
 * opens the refusal reason and an edit entry that opens EnBillAddCarActivity with the car. Rows
 * are recycled through CarViewHolder, so each bind has to set or clear every view state the other
 * states change.
 */
package com.solnorix.etc.open;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorix.etc.model.entities.EtcBillAddCarBean;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.List;

/**
 * 添加车辆 列表适配器
 *
 */
public class BillAddCarAdapter extends BaseAdapter {

    /**
     * Kept for inflating rows, reading strings, colours and dimensions, and starting dialogs and
     * activities from click handlers.
     */
    private final Context context;
    /**
     * The caller's own list, not a copy, so addCars and clearCars change the caller's list
     * directly.
     */
    private final List<EtcBillAddCarBean> cars;

    public BillAddCarAdapter(Context context, List<EtcBillAddCarBean> cars) {
        this.context = context;
        this.cars = cars;
    }


    /**
     * Appends in place but does not call notifyDataSetChanged, so the caller must notify the list
     * afterwards. A null argument, or an adapter built without a list, leaves the data unchanged.
     */
    public void addCars(List<EtcBillAddCarBean> l){
        if(cars != null && l !=null){
            cars.addAll(l);
        }
    }


    public void clearCars(){
        if(cars != null){
            cars.clear();
        }
    }

    /**
     * Returns 0 when the adapter was built with a null list.
     */
    public int getCarCount(){
        return cars != null?cars.size():0;
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public Object getItem(int position) {
        return cars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CarViewHolder viewHolder;
        // Inflates and tags a new holder only when there is no recycled row; otherwise it reuses
        // the holder stored in the row's tag.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.bill_apply_car_info_item,parent,false);
            viewHolder = new CarViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (CarViewHolder)convertView.getTag();
        }
        final EtcBillAddCarBean bean = cars.get(position);
        if(bean != null){
            // 根据 status 切换状态显示：0待审核，2审核失败
            viewHolder.statusText.setOnClickListener(null);
            if("0".equals(bean.status)){
                viewHolder.statusText.setText(context.getString(R.string.proxy_apply_wait_check));
                // Removes the blue arrow that a rejected-state bind may have put on this reused
                // text view.
                viewHolder.statusText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.etc_home_text_color));
                viewHolder.statusIcon.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.editText.setVisibility(View.GONE);
                viewHolder.failMarkIcon.setVisibility(View.GONE);
                viewHolder.statusText.setClickable(false);
                viewHolder.editText.setClickable(false);
                viewHolder.failMarkIcon.setClickable(false);
            }else if("2".equals(bean.status)){
                // Rejected state: blue clickable text with an arrow on its right, and both the
                // edit entry and the fail mark shown.
                viewHolder.statusText.setText(context.getString(R.string.label_check_apply_fail_reason));
                viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.color_0078FF));
                viewHolder.statusText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_etc_arrow_blue,0);
                viewHolder.statusText.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_4));
                viewHolder.statusIcon.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.editText.setVisibility(View.VISIBLE);
                viewHolder.failMarkIcon.setVisibility(View.VISIBLE);
                viewHolder.statusText.setClickable(true);
                viewHolder.editText.setClickable(true);
                viewHolder.failMarkIcon.setClickable(true);
                viewHolder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 显示拒绝原因
                        OpenCardHelper.showRefuseReasonDialog(context,context.getString(R.string.label_check_apply_fail_reason),bean.remark,null);
                    }
                });
                viewHolder.editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         // 跳转编辑界面
                        Bundle b = new Bundle();
                        // Sends display mode 1 and the clicked car as a Serializable extra to the
                        // edit screen.
                        b.putInt("bill_car_show_model",1);
                        b.putSerializable("bill_car_input_info",bean);
                        OpenCardHelper.startActivityWithExtras(context,EnBillAddCarActivity.class,b);
                    }
                });
            }else{
                // Any other status, including null, shows only the status icon.
                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                viewHolder.statusText.setVisibility(View.GONE);
                viewHolder.editText.setVisibility(View.GONE);
                viewHolder.failMarkIcon.setVisibility(View.GONE);
            }
            viewHolder.plateNumberText.setText(bean.vanNumber);
            // 添加车牌右侧图标
            int resId = OpenCardHelper.plateColorDrawableRes(bean.vanPlateColor);
            // A result of 0 means there is no icon for this plate colour. The drawable is then
            // cleared so a recycled row does not keep the previous car's icon.
            if(resId != 0){
                viewHolder.plateNumberText.setCompoundDrawablesWithIntrinsicBounds(0,0,resId,0);
                viewHolder.plateNumberText.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dimen_4));
            }else{
                viewHolder.plateNumberText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
            bindCardInfo(bean,viewHolder.etcCardText);
        }
        return convertView;
    }


    /**
     * Joins the card name and card number with one space, for example "Card" and "123" give "Card
     * 123". If only one is present, that one is shown alone. If neither is present, the text is
     * set to empty so a reused row is cleared.
     */
    private void bindCardInfo(EtcBillAddCarBean carBean, TextView v) {

        if(TextUtils.isEmpty(carBean.cardName)){
            if(TextUtils.isEmpty(carBean.etcCard)){
                v.setText("");
            }else{
                v.setText(carBean.etcCard);
            }
        }else{
            if(TextUtils.isEmpty(carBean.etcCard)){
                v.setText(carBean.cardName);
            }else{
                v.setText(carBean.cardName+" "+carBean.etcCard);
            }
        }
    }


    /**
     * Looks up each child view once per inflated row, so later binds skip findViewById.
     */
    class CarViewHolder{
        View rootView;
        //    审核状态 (等待审核，)
        TextView statusText;
        // 审核成功时显示
        ImageView statusIcon;
        // 车牌带颜色
        TextView plateNumberText;
        // etc 卡信息
        TextView etcCardText;
        // 编辑
        TextView editText;
        //   审核被拒绝时显示
        ImageView failMarkIcon;
        CarViewHolder(View root){
            this.rootView = root;
            statusText = (TextView) rootView.findViewById(R.id.tv_status);
            statusIcon = (ImageView) rootView.findViewById(R.id.img_status);
            plateNumberText = (TextView) rootView.findViewById(R.id.tv_plate_number);
            etcCardText = (TextView) rootView.findViewById(R.id.tv_etc_card_no);
            editText = (TextView)rootView.findViewById(R.id.tv_bill_car_edit);
            failMarkIcon = (ImageView)rootView.findViewById(R.id.iv_bill_car_fail_mark);
        }
    }
}
