/*
 * Turns reader disconnect broadcasts into UI when the card-read way is the OBU reader. A Bluetooth
 * ACL disconnect, or the app's own disconnect action, releases the reader and then, on the main
 * thread, offers a reconnect prompt over a few card-reading and charging screens. Choosing
 * reconnect shows a progress dialog and calls connectReader. Its callbacks come back to the main
 * thread to toast success, or to show a failure dialog that can start the same reconnect again.
 * The two dialog fields are shared across these steps: each new alert first dismisses the previous
 * one, and a showing progress dialog suppresses further disconnect prompts.
 */
package com.solnorix.etc.receiver;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.charge.ChargeActivity;
import com.solnorix.etc.charge.RewriteCardActivity;
import com.solnorix.etc.open.VerifyPhoneActivity;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etcobureader.reader.ConnectCallback;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.utils.Logger;

/**
 * 实现蓝牙断开的UI显示
 */
public class BluetoothStatusReceiver extends BroadcastReceiver {
    /**
     * Progress dialog of the current reconnect; while it is showing, handleDisconnect shows no new
     * prompt. It keeps its old value when no activity was on top at reconnect time.
     */
    private Dialog progressDialog;
    /**
     * The one alert this receiver owns, either the disconnect prompt or the failure prompt; every
     * replacement is preceded by dismissAlertDialog so two alerts do not stack.
     */
    private AlertDialogBuilder alertDialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are ignored unless the OBU reader is the current card-read way, so other read
        // ways never reach the dialog logic.
        if (CardReadWayHelper.isObuReadWay()) {
            // Any exception while handling is printed and swallowed, so nothing escapes onReceive.
            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                        "com.solnorix.etc.action.OUB_DISCONNECT".equals(action)) {
                    handleDisconnect(context);
                    Logger.debug(action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reader is released at once on the receiving thread, while the prompt is posted to the
     * main thread, where dialogs are shown.
     */
    private void handleDisconnect(final Context context) {
        ObuReaderManager.getInstance(context).releaseReader();
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Disconnects that EtcUtils.isRepeatClick1s reports as repeats give no second
                // prompt, and none appears while the reconnect progress dialog is up.
                if (!EtcUtils.isRepeatClick1s()) {
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        showDisconnectDialog(context);
                    }
                }
            }
        });
    }

    private void showDisconnectDialog(final Context context) {
        // The prompt appears only when one of the four listed activities is on top; on any other
        // screen, or with no activity, the disconnect ends after the reader release.
        final Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity instanceof EtcBluetoothReadCardActivity ||
                activity instanceof ChargeActivity ||
                activity instanceof RewriteCardActivity ||
                activity instanceof VerifyPhoneActivity) {
            // Dismisses an earlier prompt, so repeated disconnects leave a single dialog.
            dismissAlertDialog();
            alertDialog = new AlertDialogBuilder(activity);
            // Texts come from the broadcast context, while the dialog itself is built on the top
            // activity, which acts as its window owner.
            alertDialog.setMessage(context.getString(R.string.bluetooth_disconnect));
            alertDialog.setShowLeftButton(true);
            alertDialog.setLeftButtonText(context.getString(R.string.cancel));
            // Not cancelable, so the user has to pick cancel or reconnect.
            alertDialog.setCancelable(false);
            alertDialog.setButtonTextColor(R.color.c8_blue_color);
            alertDialog.setRightButtonText(context.getString(R.string.re_connect));
            alertDialog.setLeftButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(AlertDialogBuilder dialog) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialog.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(AlertDialogBuilder dialog) {
                    try {
                        dialog.dismiss();
                        // The prompt is dismissed before reconnecting; showProgressDialog would
                        // also remove it through dismissAlertDialog.
                        reconnect(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Posted to the main thread because it is reached from button clicks; each connect outcome
     * posts back to the main thread again before touching any UI.
     */
    private void reconnect(final Context context) {
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(context);
                ObuReaderManager.getInstance(context).connectReader(new ConnectCallback() {
                    @Override
                    public void onConnecting() {

                    }

                    @Override
                    public void onConnected() {
                        EtcUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastManager.getInstance().show(context.getString(R.string.connect_success));
                                // Removing the progress dialog on success lets the next disconnect
                                // show a prompt again.
                                dismissProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onConnectFailed(final ObuReader.ConnectStatus status) {
                        EtcUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                showConnectFailure(status, context);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Clears both dialogs, then shows the reader's status message. With no activity on top it
     * appears as a toast; otherwise it appears as a non-cancelable alert whose reconnect button
     * loops back into reconnect, so the user can retry any number of times.
     */
    private void showConnectFailure(ObuReader.ConnectStatus status, final Context context) {
        dismissProgressDialog();
        dismissAlertDialog();
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            Toast.makeText(context, status.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            alertDialog = new AlertDialogBuilder(topActivity);
            alertDialog.setMessage(status.getMessage());
            alertDialog.setShowLeftButton(true);
            alertDialog.setLeftButtonText(topActivity.getString(R.string.cancel));
            alertDialog.setCancelable(false);
            alertDialog.setButtonTextColor(R.color.c8_blue_color);
            alertDialog.setRightButtonText(topActivity.getString(R.string.re_connect));
            alertDialog.setRightButtonListener(new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(AlertDialogBuilder dialog) {
                    try {
                        dialog.dismiss();
                        reconnect(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Any exception thrown by show is printed and swallowed, leaving no prompt on screen.
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes any alert, then shows a transparent-background progress dialog on the top activity
     * and stores it in progressDialog. With no top activity it only toasts the connecting text and
     * returns null.
     */
    @NonNull
    private Dialog showProgressDialog(Context context) {
        dismissAlertDialog();
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            Toast.makeText(context, R.string.connecting, Toast.LENGTH_SHORT).show();
            return null;
        }

        progressDialog = new Dialog(topActivity, R.style.progress_dialog);
        // The throwaway LinearLayout parent only supplies layout parameters for inflation;
        // attachToRoot is false, so the view is attached by setContentView instead.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog,
                new LinearLayout(topActivity), false);
        ((TextView) view.findViewById(R.id.message)).setText(context.getString(R.string.connecting));
        progressDialog.setContentView(view);
        progressDialog.setCanceledOnTouchOutside(false);
        // The back key can cancel it but an outside touch cannot; once cancelled, it no longer
        // counts as showing, so disconnect prompts resume.
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Checks for null and isShowing first, so calling it with no dialog, or one already hidden,
     * does nothing; dismiss exceptions are printed and swallowed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same guard as dismissProgressDialog, applied to the shared alert.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
