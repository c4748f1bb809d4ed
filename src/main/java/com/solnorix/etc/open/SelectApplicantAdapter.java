/*
 * Adapts a list of EtcBillAddApplicantBean to rows inflated from bill_select_applicant_item, each
 * showing name, phone and id-number text built from string resources formatted with applyName,
 * mobile and applyIdCard. Rows are recycled, with their views cached in an ApplicantViewHolder
 * stored as the row's tag.
 */
package com.solnorix.etc.open;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.List;

/**
 * 代办人相关适配器
 *
 */
public class SelectApplicantAdapter extends BaseAdapter {

    private final Context context;
    private final List<EtcBillAddApplicantBean> applicants;

    /**
     * The list is held as passed. Changes to it show up once notifyDataSetChanged is called.
     */
    public SelectApplicantAdapter(Context context, List<EtcBillAddApplicantBean> applicants) {
        this.context = context;
        this.applicants = applicants;
    }

    @Override
    public int getCount() {
        // The list must not be null; an empty list shows no rows.
        return applicants.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the element as stored, which may be null; getView skips filling such rows.
        return applicants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so inserting at the front shifts the id of every later row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       ApplicantViewHolder viewHolder;
        // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
        // findViewById.
        if(convertView == null){
            // Inflated against parent without attaching, so the row gets the parent's layout
            // params and the list adds it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.bill_select_applicant_item,parent,false);
            viewHolder = new ApplicantViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            // Recycled rows were made in the branch above, so their tag holds an
            // ApplicantViewHolder.
            viewHolder = (ApplicantViewHolder)convertView.getTag();
        }
        EtcBillAddApplicantBean bean = applicants.get(position);
        // A null entry leaves the row's texts as they were.
        if(bean != null){
            // 三个text 设置值
            viewHolder.nameText.setText(context.getString(R.string.bill_select_item_name,bean.applyName));
            viewHolder.phoneText.setText(context.getString(R.string.bill_select_item_phone,bean.mobile));
            viewHolder.idNumText.setText(context.getString(R.string.bill_select_item_id_no,bean.applyIdCard));
        }
        return convertView;
    }

    /**
     * Finds the row's child views once, when the row is inflated.
     */
    static class ApplicantViewHolder{

        View rootView;
        TextView nameText;
        TextView phoneText;
        LinearLayout infoLayout;
        TextView idNumText;
        ApplicantViewHolder(View root){
            this.rootView = root;
            nameText = (TextView)rootView.findViewById(R.id.tv_name);
            phoneText = (TextView)rootView.findViewById(R.id.tv_phone);
            infoLayout = (LinearLayout)rootView.findViewById(R.id.ll_info);
            idNumText = (TextView)rootView.findViewById(R.id.tv_id_num);
        }
    }
}
