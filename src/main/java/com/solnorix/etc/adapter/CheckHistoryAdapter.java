/*
 * Shows the history of open-card check records, one row per CheckOpenCardInfo, where each record's
 * status decides its colour, labels and which buttons appear. The finish button clears the shared
 * OpenCardModel data and opens VerifyPhoneActivity for the record. The cancel button either opens
 * OpenCardUploadPicActivity for a status 2 record or, for other records, calls removeCard.
 * removeCard sends the record's id through CancelMaterialTask and, on success, drops the record
 * from the list and redraws.
 */
package com.solnorix.etc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solnorix.etc.http.task.CancelMaterialTask;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.CheckOpenCardInfo;
import com.solnorix.etc.open.OpenCardHelper2;
import com.solnorix.etc.open.OpenCardUploadPicActivity;
import com.solnorix.etc.open.VerifyPhoneActivity;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckHistoryAdapter extends BaseListAdapter<CheckOpenCardInfo> {
    /**
     * The same object as the base context, kept as an Activity so rows can read resources and
     * start screens.
     */
    Activity activity;

    public CheckHistoryAdapter(Activity context, ArrayList<CheckOpenCardInfo> objects) {
        super(context, objects);
        this.activity = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_check_history, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Reads the list directly; this is only reached for positions below getCount, which is
        // zero when the list is null.
        final CheckOpenCardInfo info = items.get(position);
        viewHolder.plateText.setText(info.getVanNumber());
        viewHolder.cardNoText.setText(info.getCredentialNo());
        viewHolder.userText.setText(info.getCarMaster());
        // Rows are recycled, so the optional views are hidden first; without this, a row reused
        // from a status 2 record would keep its failure reason and button.
        viewHolder.tipText.setVisibility(View.GONE);
        viewHolder.failText.setVisibility(View.GONE);
        viewHolder.cancelButton.setVisibility(View.GONE);

        // Status 0 gives red status text and no buttons. Status 2 shows the tip, the failure
        // reason and a modify-info button. Status 1 shows a cancel-order button plus the finish
        // button. Any other status only gets the second colour.
        if (info.getStatus() == 0) {
            viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.red));
        } else {
            if (info.getStatus() == 2) {
                viewHolder.tipText.setVisibility(View.VISIBLE);
                viewHolder.failText.setVisibility(View.VISIBLE);
                viewHolder.failText.setText(info.getReason());
                viewHolder.cancelButton.setText(activity.getString(R.string.product_modify_info));
                viewHolder.cancelButton.setVisibility(View.VISIBLE);
            }
            if (info.getStatus() == 1) {
                viewHolder.cancelButton.setText(activity.getString(R.string.open_card_cancel_order));
                viewHolder.cancelButton.setVisibility(View.VISIBLE);
            }
            viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.color_AC7));
        }
        if (info.getStatus() == 1) {
            viewHolder.finishButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the other
            // optional views.
            viewHolder.finishButton.setVisibility(View.INVISIBLE);
        }
        if (CardHandleClient.isSuTongCard(info.getCardNo())) {
            viewHolder.typeText.setText(activity.getString(R.string.yun_zheng_tong_card_type));
        } else {
            viewHolder.typeText.setText(info.getCardName());
        }
        viewHolder.statusText.setText(info.getStatusStr());
        // The listeners read the record from the button's tag, which is reset on every bind, so a
        // recycled row acts on the record it currently shows.
        viewHolder.finishButton.setTag(info);
        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckOpenCardInfo ino = (CheckOpenCardInfo) v.getTag();
                OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                OpenCardHelper2.launchCheckOpenCard(activity, VerifyPhoneActivity.class, ino);
            }
        });
        viewHolder.cancelButton.setTag(info);
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckOpenCardInfo ino = (CheckOpenCardInfo) v.getTag();
                // The cancel button is only visible for status 1 and 2, so the else branch cancels
                // a status 1 order.
                if (ino.getStatus() == 2) {
                    OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                    OpenCardHelper2.launchCheckOpenCard(activity, OpenCardUploadPicActivity.class, ino);
                } else {
                    removeCard(ino);
                }
            }
        });
        return convertView;
    }

    /**
     * Runs asynchronously; the row stays in the list until the task succeeds, and a failure leaves
     * the list unchanged because onFailure2 only defers to the base task.
     */
    public void removeCard(final CheckOpenCardInfo cardInfo) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", cardInfo.getId());
        new CancelMaterialTask(activity) {
            @Override
            protected void onSuccess2(Void response) {
                super.onSuccess2(response);
                // Removes the record by equality from the list shared with the base adapter, then
                // redraws.
                items.remove(cardInfo);
                notifyDataSetChanged();
            }

            @Override
            protected void onFailure2(TaskResult.Status status) {
                super.onFailure2(status);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * Caches the row's view lookups in the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView plateText;
        TextView typeText;
        TextView cardNoText;
        TextView userText;
        Button finishButton;
        Button cancelButton;
        TextView statusText;
        TextView tipText;
        TextView failText;

        ViewHolder(View view) {
            plateText = (TextView) view.findViewById(R.id.tv_plate_number);
            typeText = (TextView) view.findViewById(R.id.tv_type);
            userText = (TextView) view.findViewById(R.id.tv_username);
            finishButton = (Button) view.findViewById(R.id.btn_finish_add);
            cancelButton = (Button) view.findViewById(R.id.btn_cancel);
            cardNoText = (TextView) view.findViewById(R.id.tv_card_no);
            statusText = (TextView) view.findViewById(R.id.tv_current_status);
            tipText = (TextView) view.findViewById(R.id.tv_tip_error_message);
            failText = (TextView) view.findViewById(R.id.tv_fail_reason);
        }
    }

}
