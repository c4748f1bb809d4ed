/*
 * Binds charge records to list rows that show a shortened order number, the amount, the time and a
 * status label, and chooses which action button a row offers from the record's status. The action
 * button's text then decides what a click does: resume payment or print a receipt. A separate
 * write button opens the card rewrite screen with the record's details. When the adapter is built
 * with report mode on, every row's action button is replaced by one that returns the chosen record
 * and plate number to the calling activity as its result and finishes that activity.
 */
package com.solnorix.etc.charge;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnorix.etc.adapter.BaseListAdapter;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.model.entities.ChargeRecord;
import com.solnorix.etc.print.ChargeReceipt;
import com.solnorix.etc.print.OpenCardReceipt;
import com.solnorix.etc.print.ReceiptPrinterManager;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.Date;
import java.util.List;

public class ChargeRecordAdapter extends BaseListAdapter<ChargeRecord> {
  /**
   * One receipt object is reused for every print click; each click overwrites its amount, order
   * number and time with the clicked record's values before printing.
   */
  private final ChargeReceipt receiptData;
  private final boolean showReport;
  private final Activity activity;
  /**
   * Only the second constructor sets this, so with the first one report results carry a null plate
   * number.
   */
  private String plateNumber;

  /**
   * showReport is unboxed into a primitive field, so passing null throws a NullPointerException.
   */
  ChargeRecordAdapter(final Activity activity,
                      final List<ChargeRecord> items,
                      final ChargeReceipt receipt,
                      final Boolean showReport) {
    super(activity, items);
    this.receiptData = receipt;
    this.showReport = showReport;
    this.activity = activity;
  }

  ChargeRecordAdapter(final Activity activity,
                      final List<ChargeRecord> items,
                      final ChargeReceipt receipt,
                      final Boolean showReport,
                      final String plateNumber) {
    super(activity, items);
    this.receiptData = receipt;
    this.showReport = showReport;
    this.plateNumber = plateNumber;
    this.activity = activity;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    ChargeRecordViewHolder holder;
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.charge_record_list_item, null);
      holder = new ChargeRecordViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (ChargeRecordViewHolder) view.getTag();
    }

    final ChargeRecord record = items.get(i);
    // Only the part of the order number after its first 8 characters is shown.
    holder.orderIdView.setText(new StringBuilder().append(record.getOrderNo())
        .replace(0, 8, "").toString());
    holder.amountView.setText(record.getAmount());
    // getTime is read as milliseconds since the epoch and formatted to the minute.
    holder.timeView.setText(
        DateFormats.minuteFormatHolder.get().format(new Date(record.getTime())));

    // A recycled row keeps the visibility set for its previous record, so both buttons are reset
    // here before the status branches hide or show them. With a pay code, the new-order branch
    // relies on this reset to keep the button visible.
    holder.operateView.setVisibility(View.VISIBLE);
    holder.writeView.setVisibility(View.GONE);

    // The stored status is compared against enum ordinals, so the numbers depend on the
    // declaration order of OrderState; reordering that enum would change which branch each record
    // takes.
    int state = record.getStatus();
    if (state == ChargeRecord.OrderState.Charged.ordinal()) {
      holder.stateView.setText(ChargeRecord.OrderState.Charged.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.green));
      holder.operateView.setText(R.string.print_voucher);
      // The print button is shown only on device models that the checker supports.
      if (DeviceModelChecker.isSupported()) {
        holder.operateView.setVisibility(View.VISIBLE);
      } else {
        holder.operateView.setVisibility(View.GONE);
      }
      holder.operateView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          new ReceiptPrinterManager(context).print(new OpenCardReceipt(context));
        }
      });
    } else if (state == ChargeRecord.OrderState.ApplyRefund.ordinal()) {
      holder.stateView.setText(ChargeRecord.OrderState.ApplyRefund.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      holder.operateView.setText("");
      holder.operateView.setVisibility(View.GONE);
    } else if (state == ChargeRecord.OrderState.NewOrder.ordinal()) {     // 创建订单，未支付
      holder.stateView.setText(ChargeRecord.OrderState.NewOrder.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      // The repay button is offered only when the record has a pay identify code, which the repay
      // intent later passes on as fiNo.
      if (TextUtils.isEmpty(record.getPayIdentifyCode())) {
        holder.operateView.setVisibility(View.GONE);
      } else {
        holder.operateView.setText(R.string.repay);
      }
    } else if (state == ChargeRecord.OrderState.Payed.ordinal()) {  //  支付，未写卡
      holder.stateView.setText(ChargeRecord.OrderState.Payed.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      // Paid, write-card and charge-failure records offer the write button instead of the action
      // button.
      holder.writeView.setVisibility(View.VISIBLE);
      holder.operateView.setVisibility(View.GONE);
    } else if (state == ChargeRecord.OrderState.WriteCard.ordinal()) {
      holder.stateView.setText(ChargeRecord.OrderState.WriteCard.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      holder.writeView.setVisibility(View.VISIBLE);
      holder.operateView.setVisibility(View.GONE);
    } else if (state == ChargeRecord.OrderState.Cancel.ordinal()) {     // 取消订单
      holder.stateView.setText(ChargeRecord.OrderState.Cancel.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      holder.operateView.setText("");
      holder.operateView.setVisibility(View.GONE);
    } else if (state == ChargeRecord.OrderState.ChargeFailure.ordinal()) {  //  充值失败
      holder.stateView.setText(ChargeRecord.OrderState.ChargeFailure.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      holder.writeView.setVisibility(View.VISIBLE);
      holder.operateView.setVisibility(View.GONE);
    } else if (state == ChargeRecord.OrderState.RefundSuccess.ordinal()) {    // 退款成功
      holder.stateView.setText(ChargeRecord.OrderState.RefundSuccess.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      holder.operateView.setText("");
      holder.operateView.setVisibility(View.GONE);
    } else if (state == ChargeRecord.OrderState.RefundFail.ordinal()) { //  退款失败
      holder.stateView.setText(ChargeRecord.OrderState.RefundFail.getDisplayText());
      holder.stateView.setTextColor(context.getResources().getColor(R.color.c10_orange_color));
      holder.operateView.setText("");
      holder.operateView.setVisibility(View.GONE);
    }

    // This listener branches on the button's current text rather than on the status, so the text
    // set above is what selects repay or print. Any other text, including an empty one, makes a
    // click do nothing.
    holder.operateView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String operateWay = holder.operateView.getText().toString();
        if (operateWay.equals(context.getString(R.string.repay))) {  //  继续支付
          Intent intent = new Intent(context, RewriteCardActivity.class);
          // The repay action and the fiNo extra set this launch apart from the write button's
          // launch, which sends the same record fields without them.
          intent.setAction("repay");
          intent.putExtra("amount", record.getAmount());
          intent.putExtra("orderId", record.getOrderNo());
          intent.putExtra("deviceNo", record.getDeviceNo());
          intent.putExtra("time", record.getTime());
          intent.putExtra("fiNo", record.getPayIdentifyCode());
          intent.putExtra("rated", record.getRated());
          intent.putExtra("sourceId", record.sourceId);
          context.startActivity(intent);
        } else if (operateWay.equals(context.getString(R.string.print_voucher))) { //  凭条打印
          // The receipt gets the same shortened order number the row shows. An order number of
          // eight characters or fewer becomes empty, because StringBuilder.replace clamps the end
          // index to the length.
          receiptData.setChargeAmount(record.getAmount());
          receiptData.setOrderNumber(new StringBuilder().append(record.getOrderNo())
              .replace(0, 8, "").toString());
          receiptData.setHandleTime(record.getTime());
          new ReceiptPrinterManager(context).print(receiptData);
        }
      }
    });

    holder.writeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, RewriteCardActivity.class);
        intent.putExtra("amount", record.getAmount());
        intent.putExtra("orderId", record.getOrderNo());
        intent.putExtra("deviceNo", record.getDeviceNo());
        intent.putExtra("time", record.getTime());
        intent.putExtra("rated", record.getRated());
        intent.putExtra("sourceId", record.sourceId);
        context.startActivity(intent);
      }
    });

    // Report mode runs last, so it overrides whatever the status branches chose: every row shows
    // the report button, and the click listener set above is replaced.
    if (showReport) {
      holder.operateView.setText(R.string.report_problem);
      holder.operateView.setVisibility(View.VISIBLE);
      // The record is kept in the button's tag and read back from the clicked view, so a click
      // returns the record the row currently shows, even after recycling.
      holder.operateView.setTag(record);
      holder.operateView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Intent data = new Intent();
          data.putExtra("charge_record", (ChargeRecord) v.getTag());
          data.putExtra("charge_plate_number", plateNumber);
          activity.setResult(Activity.RESULT_OK, data);
          activity.finish();
        }
      });
    }

    return view;
  }

  /**
   * Returns null for a negative or out-of-range position, or for a null list, instead of throwing.
   */
  public ChargeRecord getRecord(int pos) {
    if (pos >= 0 && items != null && pos < items.size()) {
      return items.get(pos);
    } else {
      return null;
    }
  }

  /**
   * Holds the child views of one row, found once when the row is inflated and then kept in the
   * row's tag.
   */
  static class ChargeRecordViewHolder {
    TextView orderIdView;
    TextView stateView;
    TextView amountView;
    TextView timeView;
    TextView operateView;

    TextView writeView;

    ChargeRecordViewHolder(View v) {
      orderIdView = (TextView) v.findViewById(R.id.tv_order_id);
      stateView = (TextView) v.findViewById(R.id.tv_state);
      amountView = (TextView) v.findViewById(R.id.tv_amount);
      timeView = (TextView) v.findViewById(R.id.tv_time);
      operateView = (TextView) v.findViewById(R.id.tv_operate);

      writeView = (TextView) v.findViewById(R.id.tv_write);
    }
  }

}
