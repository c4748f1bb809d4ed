/*
 * Shows each applicant's name and mobile number in a list row and opens the applicant editor in
 * edit mode when the row's info area is tapped. The adapter keeps the list reference it was given.
 * addApplicants and clearApplicants change that list in place and do not notify observers, so a
 * visible list refreshes only when the caller triggers it. Rows are recycled through a ViewHolder
 * kept in the view tag.
 */
package com.solnorix.etc.open;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorix.etc.model.OpenCardSession;
import com.solnorix.etc.model.entities.EtcBillAddApplicantBean;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.List;

public class ApplicantAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes made here are seen by the caller that passed the list in, and
     * the reverse.
     */
    private final List<EtcBillAddApplicantBean> applicants;
    private final Context context;

    public ApplicantAdapter(Context context, List<EtcBillAddApplicantBean> applicants) {
        this.context = context;
        this.applicants = applicants;
    }

    public void addApplicants(List<EtcBillAddApplicantBean> items) {
        if (applicants != null && items != null) {
            applicants.addAll(items);
        }
    }

    public void clearApplicants() {
        if (applicants != null) {
            applicants.clear();
        }
    }

    /**
     * Returns 0 for a null list, whereas getCount, which the list view calls, reads the list
     * directly.
     */
    public int size() {
        return applicants != null ? applicants.size() : 0;
    }

    @Override
    public int getCount() {
        return applicants.size();
    }

    @Override
    public Object getItem(int position) {
        return applicants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated only when nothing can be recycled; a recycled row already
        // carries its ViewHolder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bill_apply_person_info_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final EtcBillAddApplicantBean applicant = applicants.get(position);
        if (applicant != null) {
            holder.nameView.setText(applicant.applyName);
            holder.phoneView.setText(applicant.mobile);
        }
        // The listener is set again on every bind so that a recycled row opens the applicant at
        // its current position, not the one it showed before.
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applicant == null) {
                    return;
                }
                // The session's current company id is copied onto the applicant at tap time, just
                // before the editor opens with the edit flag set.
                if (OpenCardSession.companyInfo != null) {
                    applicant.companyId = String.valueOf(OpenCardSession.companyInfo.id);
                }
                OpenCardHelper.openApplicantEditor(context, applicant, true);
            }
        });
        return convertView;

    }
    
    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class ViewHolder {
        View itemView;
        TextView nameView;
        TextView phoneView;
        LinearLayout infoLayout;

        ViewHolder(View convertView) {
            itemView = convertView;
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            phoneView = (TextView) itemView.findViewById(R.id.tv_phone);
            infoLayout = (LinearLayout)itemView.findViewById(R.id.ll_info);
        }
    }
}
