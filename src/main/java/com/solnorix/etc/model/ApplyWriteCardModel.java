/*
 * Submits a pay-first write-card application after gating it twice. First, an expired terminal
 * number navigates away and stops. Then, after the charge history, OBU reader serial and terminal
 * number are added, the request is only sent if its parameters contain the "blance" key. Success
 * and error from the server are forwarded to the caller's ResultCallback. In both early-exit paths
 * the callback is never invoked, and the user only sees a toast.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.etc.model.entities.ApplyWriteCard;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etc.utils.OpenCardRequestBuilder;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;

public class ApplyWriteCardModel extends BaseModel {

    public void applyWriteCard(final Activity activity, ApplyWriteCard cardInfo,
                               final ResultCallback callback) {

        if (TerminalNumberModel.isTnoExpired()) {
            // Inside the com.solnorix.etc host, this routes to etc_home and finishes only this
            // activity; under any other host, every activity on the stack is finished.
            if ("com.solnorix.etc".equals(HostServiceClient.getInstance().getHostPackage())) {
                EtcRouter.openUrl("wlqq://activity/etc_home");
                activity.finish();
            } else {
                ActivityStack.getInstance().finishAll();
            }
            // The device-invalid toast follows either navigation branch, and the return stops any
            // request from being built.
            Toast.makeText(activity, R.string.device_invalid_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        // The charge record JSON is stored on cardInfo before the request parameters are built
        // from it.
        cardInfo.setDepositHistory(CardHandleClient.getChargeRecordJson());
        final RequestParams request = OpenCardRequestBuilder.build(cardInfo);
        // "sn" is added only when the OBU read way is active and the manager has a reader;
        // otherwise the request carries no serial.
        if (CardReadWayHelper.isObuReadWay()) {
            ObuReader reader = ObuReaderManager.getInstance(activity).getReader();
            if (null != reader) {
                request.getParams().put("sn", reader.getSn());
            }
        }

        DeviceInfo deviceInfo = TerminalNumberModel.getDeviceInfo();
        // deviceNo is put only for a non-empty terminal number; a null DeviceInfo or an empty
        // number leaves it out.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getTerminalNo())) {
            request.getParams().put("deviceNo", deviceInfo.getTerminalNo());
        }
        // The "blance" key, spelled as here, must already be in the built parameters. Without it
        // the user gets the upload-balance toast and nothing is sent.
        if (request != null && request.getParams() != null && !request.getParams().containsKey("blance")) {
            Toast.makeText(activity, activity.getString(R.string.please_up_load_card_balace), Toast.LENGTH_SHORT).show();
        } else {
            new BaseTask<Void>(activity) {

                @Override
                public String getPath() {
                    return "/mobile/apply-write-pay-first";
                }

                @Override
                protected void onSuccess2(Void aVoid) {
                    super.onSuccess2(aVoid);
                    callback.onSuccess(aVoid);
                }

                @Override
                protected String getWaitingMessage() {
                    // Supplies the write-card-applying text as the waiting message for this
                    // request.
                    return activity.getString(R.string.write_card_applying);
                }

                @Override
                protected void onError2(ErrorCode err) {
                    // The base error handling runs first, then the same ErrorCode is passed to the
                    // caller.
                    super.onError2(err);
                    callback.onError(err);
                }

                @Override
                public boolean isSecure() {
                    return true;
                }

            }.executeAsync(request);
        }
    }


}
