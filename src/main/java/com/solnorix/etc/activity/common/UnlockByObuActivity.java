/*
 * Connects to a Bluetooth OBU card reader, reads the ETC card through CardHandleClient and
 * unblocks the card's PIN when it is blocked. initData checks for Bluetooth LE support, the
 * adapter and its enabled state, and creates the card client. Each onResume runs initReaderView,
 * which configures the reader from the saved device id and wires the confirm button. That button
 * connects first if needed, then calls readCard, which does the card I/O on TaskExecutor and
 * reports the outcome by toast or through showReadError. The flag bluetoothSupported, the card
 * client and the views found in bindViews are shared state across these steps.
 */
package com.solnorix.etc.activity.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.b;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.solnorix.async.TaskExecutor;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.common.wiget.FlatButton;
import com.solnorix.common.wiget.HorizontalFlowChartView;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.router.EtcRouter;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.ConnectCallback;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

/**
 * 通过蓝牙 OBU 读卡，并修复被锁的卡
 */
public class UnlockByObuActivity extends BaseActivity {


    /**
     * True only when the device reports Bluetooth LE and the SDK level is above 17; it gates
     * reader configuration in initReaderView and the connect path of the confirm button.
     */
    private boolean bluetoothSupported;
    private ImageView blueIcon;

    /**
     * Stays null until the first initReaderView loads it, which is why showConnecting checks it
     * before starting the animation.
     */
    private Animation findAnimation = null;
    private ImageView findingIcon;
    private TextView changeReaderText;

    /**
     * Both filled in onCreate; openCardInfo is replaced by an empty instance when the model holds
     * none, so it is non-null afterwards.
     */
    public OpenCardModel cardInfoManager;
    public OpenCardInfo openCardInfo;
    /**
     * Set in initData or lazily by readCard; it stays null if CardHandleClient.getInstance throws.
     */
    private CardHandleClient cardHandleClient;
    private FlatButton confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardInfoManager = OpenCardModel.getInstance(OpenCardModel.class);
        openCardInfo = cardInfoManager.getOpenCardInfo();
        if (openCardInfo == null) {
            openCardInfo = new OpenCardInfo();
        }
    }


    @Override
    protected void initData() {
        super.initData();
        b.c("ChargeRecord");
        // Both conditions must hold: for example, a BLE device on SDK 17 gets false, while the
        // same device on SDK 18 gets true.
        bluetoothSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && Build.VERSION.SDK_INT > 17;
        CardReadWayHelper.useObuReadWay();
        b.a("ReaderType", CardHandleClient.ReaderType.BLUETOOTH.displayText);

        if (bluetoothSupported) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter at all: the dialog offers only cancel and cannot be dismissed otherwise,
            // and its cancel routes through onBackPressed, so exit() stops sound and finishes.
            if (adapter == null) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(getString(R.string.device_not_support_obu));
                builder.setCancelable(false);
                builder.setShowConfirmButton(false);
                builder.setCancelText(getString(R.string.cancel));
                builder.setCancelListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                        UnlockByObuActivity.this.onBackPressed();
                    }
                });
                builder.show();
            } else if (!adapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 1);
            }
            // A failure here is only printed; readCard tries again through initCardHandleClient
            // while the field is still null.
            try {
                cardHandleClient = CardHandleClient.getInstance(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // show the alertDialog;
            showNotSupportBluetooth4Dialog();
        }
    }

    @Override
    protected int getPageTitle() {
        return R.string.etc_unlock_title;
    }

    /**
     * Only the confirm button carries a listener, which dismisses the dialog and finishes the
     * activity; the dialog itself stays cancelable.
     */
    private void showNotSupportBluetooth4Dialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(getString(R.string.device_not_support_bluetooth_4));
        builder.setCancelable(true);
        builder.setCancelText(getString(R.string.cancel));
        builder.setConfirmText(getString(R.string.close));
        builder.setConfirmTextColor(R.color.c8_blue_color);
        builder.setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(AlertDialogBuilder builder) {
                builder.dismiss();
                UnlockByObuActivity.this.finish();
            }
        });
        builder.show();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bluetooth_open_read_card;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        confirmButton = (FlatButton) findViewById(R.id.btn_conform_read);
        blueIcon = (ImageView) findViewById(R.id.img_blue_icon);
        findingIcon = (ImageView) findViewById(R.id.img_finding_icon);
        changeReaderText = (TextView) findViewById(R.id.tv_change_nfc_reader);

        // The right title button opens ChooseObuActivity, forwarding this intent's action and a
        // BackPage extra, the same as initReaderView does when no device id is found.
        titleBar.setRightBtnVisibility(View.VISIBLE);
        titleBar.setRightBtnText(getString(R.string.change_obu));
        titleBar.setRightBtnTextColor(getResources().getColor(R.color.c3_text_color));
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                exit();
            }

            @Override
            public void onRightBtnClick(View view) {
                Intent intent = new Intent(UnlockByObuActivity.this.activity, ChooseObuActivity.class);
                intent.setAction(getIntent().getAction());
                intent.putExtra("BackPage", "EtcBluetoothReadCardActivity");
                startActivity(intent);
            }
        });

    }

    /**
     * The reader view is rebuilt on every resume, so coming back from ChooseObuActivity applies a
     * newly chosen device and reattaches the confirm listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initReaderView();
    }

    private void initReaderView() {
        String deviceId = b.a("ObuDevice");
        // A null device id sends the user to the chooser; an unknown id, or any id without BLE
        // support, leaves the reader configuration and icon unchanged.
        if (deviceId == null) {
            Intent intent = new Intent(activity, ChooseObuActivity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtra("BackPage", "EtcBluetoothReadCardActivity");
            startActivity(intent);
        } else if ("QianTongObu".equals(deviceId) && bluetoothSupported) {
            // Each recognised id maps to its own configureReader argument from 1 to 4 and its own
            // icon; for example, "SanQinObu" with BLE support gives configureReader(2) and the San
            // Qin icon.
            ObuReaderManager.getInstance(activity).configureReader(1);
            blueIcon.setImageResource(R.drawable.icon_qian_tong_obu);
        } else if ("SanQinObu".equals(deviceId) && bluetoothSupported) {
            ObuReaderManager.getInstance(activity).configureReader(2);
            blueIcon.setImageResource(R.drawable.icon_san_qin_obu);
        } else if ("YueTongObu".equals(deviceId) && bluetoothSupported) {
            ObuReaderManager.getInstance(activity).configureReader(3);
            blueIcon.setImageResource(R.drawable.icon_ast);
        } else if ("JinYiYueObu".equals(deviceId) && bluetoothSupported) {
            ObuReaderManager.getInstance(activity).configureReader(4);
            blueIcon.setImageResource(R.drawable.yue_open_card_d);
        }
        // Only the "Charge" action shows the four-step flow chart, with step 1 marked as current.
        if ("Charge".equals(getIntent().getAction())) {
            HorizontalFlowChartView flow = (HorizontalFlowChartView) findViewById(R.id.flow_view);
            flow.setText(getResources().getStringArray(R.array.flow_status));
            flow.setVisibility(View.VISIBLE);
            flow.setCircleSum(4);
            flow.setNowCircle(1);
        }
        findAnimation = AnimationUtils.loadAnimation(this, R.anim.bluetooth_find_anim);
        findAnimation.setInterpolator(new LinearInterpolator());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without BLE the button only shows the unsupported dialog. Otherwise an
                // unconnected reader is connected first and the card is read in onConnected; an
                // already connected reader reads at once.
                if (bluetoothSupported) {
                    ObuReaderManager readerManager = ObuReaderManager.getInstance(activity);
                    if (!readerManager.isReaderConnected()) {
                        readerManager.connectReader(new ConnectCallback() {
                            @Override
                            public void onConnecting() {
                                showConnecting(true);
                            }

                            @Override
                            public void onConnected() {
                                showConnecting(false);
                                // readCard is posted to the main thread because it builds a dialog
                                // and plays sound, and it moves the card I/O itself onto
                                // TaskExecutor.
                                EtcUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            readCard();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onConnectFailed(ObuReader.ConnectStatus connectEvent) {
                                showConnecting(false);
                                showConnectError(connectEvent);
                            }
                        });
                    } else {
                        readCard();
                    }
                } else {
                    showNotSupportBluetooth4Dialog();
                }
            }
        });
    }

    /**
     * Connect callbacks come from ObuReaderManager, so the view changes are posted through
     * EtcUtils.runOnMainThread rather than applied directly.
     */
    private void showConnecting(final boolean connecting) {
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    findingIcon.setVisibility(View.VISIBLE);
                    if (findAnimation != null) {
                        findingIcon.setAnimation(findAnimation);
                        findingIcon.startAnimation(findAnimation);
                    }
                    blueIcon.setVisibility(View.INVISIBLE);
                    // Disabling the button while connecting keeps repeated taps from starting a
                    // second connection; the false branch turns it back on.
                    confirmButton.setEnabled(false);
                    confirmButton.setText(getResources().getString(R.string.etc_blue_btn_text_2));
                } else {
                    findingIcon.clearAnimation();
                    confirmButton.setEnabled(true);
                    findingIcon.setVisibility(View.INVISIBLE);
                    blueIcon.setVisibility(View.VISIBLE);
                    confirmButton.setText(getResources().getString(R.string.etc_blue_btn_text_1));
                }
            }
        });
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // Switches the read way back through CardReadWayHelper.initCardReader before closing this
        // screen.
        changeReaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardReadWayHelper.initCardReader(activity);
                UnlockByObuActivity.this.finish();
            }
        });
    }

    /**
     * Shared by the back key, the title's left button and the no-adapter dialog, so sound is
     * stopped on every one of those exits.
     */
    private void exit() {
        SoundPlayer.stopSound();
        finish();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This path only connects: success shows a toast and does not read the card, and failure
        // shows the reconnect dialog.
        if (resultCode == RESULT_OK) {
            ObuReaderManager.getInstance(activity).connectReader(new ConnectCallback() {

                @Override
                public void onConnecting() {
                }

                @Override
                public void onConnected() {
                    ToastManager.getInstance().show(getString(R.string.connect_success));
                }

                @Override
                public void onConnectFailed(ObuReader.ConnectStatus connectEvent) {
                    showConnectError(connectEvent);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On failure the exception is reported under "InitVfjSDK" and the field keeps its previous
     * value, possibly null.
     */
    private void initCardHandleClient() {
        try {
            cardHandleClient = CardHandleClient.getInstance(activity);
        } catch (Exception e) {
            ErrorReporter.reportVfjException(e, "InitVfjSDK", "EtcBluetoothReadCardActivity");
            e.printStackTrace();
        }
    }

    /**
     * Plays the reading prompt, then runs the read-and-repair sequence on TaskExecutor together
     * with a progress-style dialog. All user feedback goes back through runOnUiThread or
     * showReadError, and the method always returns true.
     */
    private boolean readCard() {
        // 播放正在读取语音
        SoundPlayer.playReading(activity);
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setDialogStyle(AlertDialogBuilder.TYPE_PROGRESS);
        builder.setMessage(getString(R.string.reading));
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lazy creation covers a failure in initData; if this also fails, the call
                    // below throws and ends in the generic catch, which shows the fallback error.
                    if (cardHandleClient == null) {
                        initCardHandleClient();
                    }
                    cardHandleClient.readCardInfo();

                    // When CardHandleClient.isNetNoChanged() holds after the first read, the
                    // client is rebuilt and the card read again before the user-card check.
                    if (CardHandleClient.isNetNoChanged()) {
                        initCardHandleClient();
                        cardHandleClient.readCardInfo();
                    }
                    // A null result from readUserCard(true) goes to showReadError(null), which
                    // falls to its last branch and shows the un_read_your_card message.
                    if (cardHandleClient.readUserCard(true) == null) {
                        UnlockByObuActivity.this.showReadError(null);
                    } else if (cardHandleClient.isPinBlocked()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.confirm_locked, Toast.LENGTH_SHORT).show();
                            }
                        });
                        cardHandleClient.unblockPin();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.repair_success, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.un_locked, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (ApduException e) {
                    // An APDU error whose message equals the ERROR_6988 code also leads to an
                    // unblockPin attempt; if that attempt fails, the dialog is built from the
                    // original exception e, not from e1.
                    if (APDUErrorCode.ERROR_6988.getCode().equals(e.getMessage())) {
                        try {
                            cardHandleClient.unblockPin();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.repair_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            showReadError(e);
                        }
                    } else {
                        showReadError(e);
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    showReadError(e);
                    e.printStackTrace();
                }

            }
        }, builder);


        return true;
    }

    /**
     * Builds a re-read dialog whose confirm button runs readCard again and whose cancel button
     * only dismisses. The message and, for two codes, the buttons are then picked by exception
     * type.
     */
    private void showReadError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundPlayer.playReread(activity);
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setShowConfirmButton(true).setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.re_read)).setConfirmTextColor(R.color.c8_blue_color).setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                        readCard();
                    }
                }).setCancelListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                    }
                });

                if (e instanceof ApduException) {
                    // For ERROR_9303 or ERROR_6983 the re-read button is removed and the dialog
                    // cannot be dismissed. Cancel then leads away: to the ETC home route when the
                    // host package is com.solnorix.etc, otherwise it finishes every activity in
                    // ActivityStack.
                    if (e.getMessage().equals(APDUErrorCode.ERROR_9303.getCode()) || e.getMessage().equals(APDUErrorCode.ERROR_6983.getCode())) {
                        builder.setMessage(getString(R.string.card_lock));
                        builder.setShowConfirmButton(false);
                        builder.setCancelable(false);
                        builder.setCancelListener(new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(AlertDialogBuilder builder) {
                                if ("com.solnorix.etc".equals(HostServiceClient.getInstance().getHostPackage())) {
                                    EtcRouter.openUrl("wlqq://activity/etc_home");
                                    UnlockByObuActivity.this.finish();
                                } else {
                                    ActivityStack.getInstance().finishAll();
                                }
                            }
                        });
                    } else {
                        // Every other APDU code shows the message that APDUErrorCode.fromCode maps
                        // it to.
                        builder.setMessage(APDUErrorCode.fromCode(e.getMessage()).getMessage());
                    }
                } else if (e instanceof VFJException) {
                    // VFJException messages are shown as they are; a null argument or any other
                    // type gets the generic unreadable-card text.
                    builder.setMessage(e.getMessage());
                } else {
                    builder.setMessage(getString(R.string.un_read_your_card));
                }
                builder.show();
            }
        });

    }

    /**
     * The reconnect button calls confirmButton.performClick, so it replays the whole check,
     * connect and read path set up in initReaderView.
     */
    private void showConnectError(final ObuReader.ConnectStatus event) {
        EtcUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(event.getMessage());
                builder.setShowConfirmButton(true);
                builder.setCancelText(getString(R.string.cancel));
                builder.setCancelable(false);
                builder.setConfirmTextColor(R.color.c8_blue_color);
                builder.setConfirmText(getString(R.string.re_connect));
                builder.setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(AlertDialogBuilder builder) {
                        builder.dismiss();
                        // Relies on the listener that initReaderView attached during onResume.
                        confirmButton.performClick();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Page name and module id are resolved from string resources on each call, so they follow the
     * current locale.
     */
    @Override
    public String getPageName() {
        return getString(R.string.pv_after_sales_service_repair_card_page);
    }

    @Override
    public String getPageId() {
        return getString(R.string.pv_after_sales_service_module);
    }
}
