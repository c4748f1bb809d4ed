/*
 * Keeps one connection to an OBU through one of four backends created in init, with connectType
 * choosing which backend connect, disconnect and isConnected use. A fresh attempt first clears the
 * card channel held by DelegateHolder. On success it stores a new ObuReader in obuReader and
 * publishes it there, and backends 1 and 4 also need authenticate to pass before onConnected.
 * Backends 1 to 3 work on TaskExecutor, while backend 4 only starts checkConnection and learns the
 * result from the DeviceManager listener set in init, which reports to the connectCallback field.
 * Thrown exceptions end as NOT_FOUND via notifyNotFound.
 */
package com.solnorix.etcobureader.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.aitesiwagz.service.ObuConnectService;
import com.lannovio.android_gvbledevicesdk.manage.api.DeviceManager;
import com.lannovio.android_gvbledevicesdk.manage.bean.ConnectStatus;
import com.lannovio.android_gvbledevicesdk.manage.listener.DeviceListener;
import com.lannovio.bluetooth.manage.BluetoothSettings;
import com.obu.ble.BleObuService;
import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.CardChannel;
import com.solnorix.etcobureader.jlobu.service.ObuManager;
import com.solnorix.etcobureader.jlobu.service.ServiceStatus2;
import com.solnorix.etcobureader.utils.DebugLogger;
import com.solnorix.etcobureader.utils.DelegateHolder;
import com.solnorix.etcobureader.utils.MainThreadRunner;
import com.solnorix.async.TaskExecutor;
import com.solnorix.utils.Logger;

import etc.obu.data.ServiceStatus;

/**
 * ObuConnectManager holds one connection with one ObuReader.
 */
public class ObuConnectManager {

    /**
     * Created by the first getInstance call and then kept, so only that first Context is ever
     * used.
     */
    @SuppressLint("StaticFieldLeak")
    private static ObuConnectManager instance;
    private Context context;
    private BleObuService bleService;
    private ObuManager juLiService;
    private ObuConnectService aitesiService;
    private ServiceStatus2 connectResult;
    private ServiceStatus bleServiceStatus;
    private com.aitesiwagz.bean.ServiceStatus aitesiServiceStatus;
    private DeviceManager lannovioManager;

    private boolean connecting = false;
    private boolean bleReady = false;

    /**
     * 1 selects bleService, 2 juLiService, 3 aitesiService and 4 lannovioManager. Any other value
     * makes isConnected false, and connect then only reports onConnecting.
     */
    private int connectType = 1;
    /**
     * Holds the reader from the latest successful connection. It is not cleared on disconnect or
     * failure, and its authStatus feeds isConnected and the reuse checks in connectBleDevice and
     * connectBlueSdk.
     */
    private ObuReader obuReader;

    /**
     * Used only by the lannovioManager listener. connectBlueSdk sets it before each
     * checkConnection, so results go to the latest caller.
     */
    private ConnectCallback connectCallback;

    private ObuConnectManager(Context context) {
        this.context = context;
        init();
    }

    public static ObuConnectManager getInstance(Context context) {
        if (instance == null) {
            instance = new ObuConnectManager(context);
        }
        return instance;
    }

    /**
     * Builds all four backends whatever connectType is. The first exception stops the rest: if
     * bleService.initialize throws, juLiService, aitesiService and lannovioManager stay null,
     * which is why disconnect and isConnected null-check them.
     */
    private void init() {
        try {
            bleService = new BleObuService(context);
            bleService.initialize();
            juLiService = new ObuManager(context);
            aitesiService = new ObuConnectService(context);
            aitesiService.initialize();
            lannovioManager = new DeviceManager();
            lannovioManager.init(context);
            // Listener for backend 4. Every outcome goes to the connectCallback field, which
            // connectBlueSdk sets before starting checkConnection.
            lannovioManager.setListener(new DeviceListener() {

                @Override
                public void onConnectError(ConnectStatus connectStatus) {
                    try {
                        reportEvent("etc_data", "label_obu_blue_sdk", "key_connect_yue_fk_end_f", 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With a null status the message becomes "status:-22". With name "X", ordinal
                    // 3 and device "OBU1" it becomes "Xstatus:3&name:OBU1".
                    int status = -22;
                    String name = "";
                    String deviceName = "";
                    if (connectStatus != null) {
                        status = connectStatus.ordinal();
                        name = ConnectStatus.toName(connectStatus);
                        // The connected device name is only read for statuses other than
                        // CONNECT_IDLE and SCAN_TIMEOUT.
                        if (status != ConnectStatus.CONNECT_IDLE.ordinal() && status != ConnectStatus.SCAN_TIMEOUT.ordinal()) {
                            BluetoothDevice bluetoothDevice = lannovioManager.getConnectedDevice();
                            if (bluetoothDevice != null) {
                                deviceName = bluetoothDevice.getName();
                            }
                        }

                    }
                    ObuReader.ConnectStatus cs = ObuReader.ConnectStatus.NOT_FOUND;
                    name = name + "status:" + status;
                    if (!TextUtils.isEmpty(deviceName)) {
                        name = name + "&name:" + deviceName;
                    }
                    // NOT_FOUND is a shared static value, so this message stays on it for later
                    // NOT_FOUND reports, such as those from notifyNotFound.
                    cs.message = name;
                    try {
                        // The failure status is reported three ways, with the model and, when
                        // known, the device name. Failures of these reports are ignored.
                        reportEvent("etc_data", "label_obu_blue_sdk", "key_connect_yue_fk_fail_0619", String.valueOf(status));
                        reportEvent("etc_data", "label_obu_blue_sdk", "key_connect_yue_fk_fail_model_0619", String.valueOf(status) + "-" + Build.MODEL);
                        if (!TextUtils.isEmpty(deviceName)) {
                            reportEvent("etc_data", "label_obu_blue_sdk", "key_connect_yue_fk_fail_name_0619", deviceName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This is called directly on the listener's thread rather than through
                    // notifyNotFound, and connecting is left unchanged.
                    connectCallback.onConnectFailed(cs);
                }

                @Override
                public void onConnectSuccess() {
                    try {
                        reportEvent("etc_data", "label_obu_blue_sdk", "key_connect_yue_fk_end_s", 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    bleReady = true;
                    if (lannovioManager.isConnected()) {
                        // Reader creation, channel publishing and authentication run on
                        // TaskExecutor. The reader is published before authenticate, so it stays
                        // the card channel even when authentication fails.
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    obuReader = new JinYNewObuReader(context, lannovioManager);
                                    setCardChannel(obuReader);
                                    if (authenticate(connectCallback)) {
                                        connectCallback.onConnected();
                                        reportEvent("etc_data", "label_obu_blue_sdk", "key_connect_yue_fk_success_0619", 100);
                                    }
                                } catch (Exception e) {
                                    // Any exception in this block, including one from
                                    // authenticate, is reported as NOT_FOUND.
                                    notifyNotFound(connectCallback);
                                }
                            }
                        });
                    } else {
                        notifyNotFound(connectCallback);
                    }
                }

                @Override
                public void onDisconnected() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on TaskExecutor and acts only on the backend of the current connectType, so calling
     * setConnectType first leaves the earlier backend connected. obuReader and the card channel
     * are kept.
     */
    public void disconnect() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connectType == 1) {
                        if (bleService != null) {
                            bleService.disconnect();
                        }
                    } else if (connectType == 2) {
                        if (juLiService != null) {
                            juLiService.disconnectDevice();
                        }
                    } else if (connectType == 3) {
                        if (aitesiService != null) {
                            aitesiService.disconnect();
                        }
                    } else if (connectType == 4) {
                        if (lannovioManager != null) {
                            if (lannovioManager.isConnected()) {
                                lannovioManager.disconnectBluetooth();
                            } else {
                                lannovioManager.resetSession();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * May return a reader from a backend other than the current connectType, or one whose
     * authentication failed, since obuReader is only replaced on a new connection.
     */
    public ObuReader getObuReader() {
        return obuReader;
    }

    /**
     * Takes effect on the next connect, disconnect or isConnected call and does not close the
     * current backend. connectJuLi and connectBleDevice also check it when a connection completes.
     */
    public void setConnectType(int type) {
        connectType = type;
    }

    /**
     * When isConnected is already true, onConnected is called at once on the caller's thread and
     * no authentication runs.
     */
    public void connect(ConnectCallback connectCallback) {
        if (!isConnected()) {
            connecting = true;
            if (connectType == 1) {
                connectBleDevice(connectCallback);
            } else if (connectType == 2) {
                connectJuLi(connectCallback);
            } else if (connectType == 3) {
                connectAitesi(connectCallback);
            } else if (connectType == 4) {
                connectBlueSdkDevice(connectCallback);
            }
            DebugLogger.debugString("connect start");
            // Called after the backend attempt is started. It is also called for a connectType
            // outside 1 to 4, where nothing is started and no outcome follows.
            connectCallback.onConnecting();
        } else {
            connecting = false;
            connectCallback.onConnected();
        }
    }

    /**
     * Resets connecting and delivers NOT_FOUND on the main thread, unlike the other failure paths,
     * which call back on the current thread.
     */
    private void notifyNotFound(final ConnectCallback connectCallback) {
        connecting = false;
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                connectCallback.onConnectFailed(ObuReader.ConnectStatus.NOT_FOUND);
            }
        });
    }

    /**
     * Always disconnects and clears the channel before connecting, so each call starts from a
     * fresh link. This path does not call authenticate.
     */
    private void connectJuLi(final ConnectCallback connectCallback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    juLiService.disconnectDevice();
                    ObuConnectManager.this.setCardChannel(null);
                    DebugLogger.debugObject("connectJuLiDevice  start ");
                    connectResult = juLiService.connectDevice();
                    ObuConnectManager.this.connecting = false;
                    DebugLogger.debugObject("connectJuLiDevice" + connectResult.getServiceInfo());
                    if (connectResult.getServiceCode() == 0) {
                        DebugLogger.debugString("connectJuLiDevice suc");
                        obuReader = new JuLiObuReader(context, juLiService);
                        DebugLogger.debugObject(obuReader);
                        // The reader is always stored, but it is published as the card channel
                        // only if connectType is still 2 when connectDevice returns.
                        if (connectType == 2) {
                            ObuConnectManager.this.setCardChannel(obuReader);
                        }
                        DebugLogger.debugObject((obuReader == null ? "null" : obuReader));
                        reportEvent("etc_data", "oub_connect", "OBU_connect_success", 1);
                        connectCallback.onConnected();
                    } else {
                        juLiService.disconnectDevice();
                        notifyNotFound(connectCallback);
                    }
                } catch (Exception je) {
                    notifyNotFound(connectCallback);
                    je.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true when obuReader.authenticate() gives 0. For a non-zero code it sends AUTH_FAIL
     * with the code in its message and returns false, so callers only call onConnected on true;
     * for example, code 5 ends the message with "authCode:5". Like NOT_FOUND, AUTH_FAIL is a
     * shared static value whose message is overwritten.
     */
    private boolean authenticate(ConnectCallback connectCallback) throws Exception {
        int connect = obuReader.authenticate();
        if (connect != 0) {
            if ("true".equals("true") || TextUtils.isEmpty("true")) { //校验不通过是否中断
                ObuReader.ConnectStatus cs = ObuReader.ConnectStatus.AUTH_FAIL;
                cs.message = "系统对设备认证失败authCode:" + connect;
                connectCallback.onConnectFailed(cs);
                return false;
            }
        }
        return true;
    }

    private void connectBleDevice(final ConnectCallback connectCallback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reuse path: the earlier JinYiObuReader exists, BLE services are discovered
                    // and only its authStatus is non-zero. That is exactly when isConnected
                    // returns false for type 1 with a live link, and here it re-authenticates
                    // without reconnecting.
                    if (obuReader != null && obuReader.authStatus != 0 &&
                            bleService != null && bleService.getConnectStatus().equals(etc.obu.data.ConnectStatus.SERVICES_DISCOVERED) && obuReader instanceof JinYiObuReader) {
                        if (authenticate(connectCallback)) {
                            connectCallback.onConnected();
                        }
                    } else {
                        Log.e("intAuthDev", "mAreaFlag++：" + (int) BluetoothSettings.areaFlag);
                        ObuConnectManager.this.setCardChannel(null);
                        // The cache holds "address,name" as written on success, and both parts are
                        // passed in that order to connectTo. A value that does not split into
                        // exactly two parts, such as one whose name contains a comma, falls back
                        // to connect().
                        String nameAddress = CacheStore.get("DeviceNameAddress");
                        if (TextUtils.isEmpty(nameAddress)) {
                            bleServiceStatus = bleService.connect();
                        } else {
                            String[] nameAndAddress = nameAddress.split(",");
                            if (nameAndAddress.length == 2) {
                                bleServiceStatus = bleService.connectTo(nameAndAddress[0], nameAndAddress[1]);
                            } else {
                                bleServiceStatus = bleService.connect();
                            }
                        }
                        ObuConnectManager.this.connecting = false;
                        DebugLogger.debugString("connectJinYiDevice start" + bleServiceStatus.getServiceInfo() + "----" + bleServiceStatus.getServiceCode());
                        int errorCode = bleServiceStatus.getServiceCode();
                        if (errorCode == 0) {
                            String nameStr = bleService.getDeviceInfo().name;
                            String addstr = bleService.getDeviceInfo().address;
                            if (!TextUtils.isEmpty(nameStr) && !TextUtils.isEmpty(addstr)) {
                                CacheStore.put("DeviceNameAddress", addstr.concat(",").concat(nameStr));
                            }
                            DebugLogger.debugString("connectJinYiDevice suc");
                            obuReader = new JinYiObuReader(context, bleService);
                            DebugLogger.debugObject(obuReader);
                            if (obuReader instanceof JinYiObuReader) {
                                obuReader = new JinYiObuReader(context, bleService);
                            }
                            // As in connectJuLi, the reader is published only if connectType is
                            // still 1.
                            if (connectType == 1) {
                                ObuConnectManager.this.setCardChannel(obuReader);
                            }
                            DebugLogger.debugObject((obuReader == null ? "null" : obuReader));
                            reportEvent("etc_data", "oub_connect", "OBU_connect_success", 1);
                            // Unlike the reuse path, authentication runs after a fresh connect,
                            // and onConnected follows only when it passes.
                            if (authenticate(connectCallback)) {
                                connectCallback.onConnected();
                            }
                        } else {
                            try { //连接失败时清除缓存的设备地址
                                // Clearing the cache makes the next attempt use plain connect()
                                // instead of the saved device.
                                CacheStore.put("DeviceNameAddress", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (errorCode == ObuReader.ConnectStatus.NOT_SUPPORT.getCode()) {//再次读取状态码
                                int errorCodeAgain = bleServiceStatus.getServiceCode();
                                if (errorCodeAgain == 0) {
                                    DebugLogger.debugString("connectJinYiDevice suc");
                                    obuReader = new JinYiObuReader(context, bleService);
                                    DebugLogger.debugObject(obuReader);
                                    if (connectType == 1) {
                                        ObuConnectManager.this.setCardChannel(obuReader);
                                    }
                                    DebugLogger.debugObject((obuReader == null ? "null" : obuReader));
                                    reportEvent("etc_data", "oub_connect", "OBU_connect_success", 1);
                                    if (authenticate(connectCallback)) {
                                        connectCallback.onConnected();
                                    }
                                } else {
                                    connectCallback.onConnectFailed(ObuReader.ConnectStatus.getByCode(errorCodeAgain));
                                }
                            } else {
                                // The service code is mapped to a status through getByCode and
                                // reported on this worker thread.
                                connectCallback.onConnectFailed(ObuReader.ConnectStatus.getByCode(errorCode));
                            }
                        }
                    }
                } catch (Exception je) {
                    // Any exception, including one from authenticate or reportEvent, is reported
                    // as NOT_FOUND on the main thread.
                    notifyNotFound(connectCallback);
                    je.printStackTrace();
                }
            }
        });
    }

    private void connectBlueSdkDevice(final ConnectCallback connectCallback) {
        connectBlueSdk(connectCallback);
    }

    /**
     * Types 1 and 4 need a live link and, when a reader exists, authStatus 0, while types 2 and 3
     * check only the service. For example, type 1 with services discovered but authStatus 3
     * returns false, so connect takes the reuse path in connectBleDevice. Any other type returns
     * false.
     */
    public boolean isConnected() {
        boolean isConnect = true;
        if (connectType == 1) {
            if (bleService == null || !bleService.getConnectStatus().equals(etc.obu.data.ConnectStatus.SERVICES_DISCOVERED)) {
                isConnect = false;
            }
            if (obuReader != null && isConnect && obuReader.authStatus != 0) {
                isConnect = false;
            }
        } else if (connectType == 2) {
            if (juLiService == null || !juLiService.isReady()) {
                isConnect = false;
            }
        } else if (connectType == 3) {
            Logger.debug("isConnected", "Status==" + (aitesiService == null ? "null" : String.valueOf(aitesiService.getConnectStatus().ordinal())));
            if (aitesiService == null || !aitesiService.getConnectStatus().equals(com.aitesiwagz.bean.ConnectStatus.SERVICES_DISCOVERED)) {
                isConnect = false;
            }
        } else if (connectType == 4) {
            if (lannovioManager == null || !lannovioManager.isConnected()) {
                isConnect = false;
            }
            if (obuReader != null && isConnect && obuReader.authStatus != 0) {
                isConnect = false;
            }
        } else {
            isConnect = false;
            Logger.debug("isConnected", " =false=");
        }
        return isConnect;
    }

    /**
     * Follows the same flow as connectJuLi, but a failure reports the mapped service code instead
     * of NOT_FOUND. The reader is published whatever connectType is now, and no authenticate runs.
     */
    private void connectAitesi(final ConnectCallback connectCallback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    aitesiService.disconnect();
                    ObuConnectManager.this.setCardChannel(null);
                    aitesiServiceStatus = aitesiService.connect();
                    ObuConnectManager.this.connecting = false;
                    DebugLogger.debugString("connectJinYiDevice start" + aitesiServiceStatus.getServiceInfo() + "----" + aitesiServiceStatus.getServiceCode());
                    int errorCode = aitesiServiceStatus.getServiceCode();
                    if (errorCode == 0) {
                        DebugLogger.debugString("connectJinYiDevice suc");
                        obuReader = new AiSiTeObuReader(context, aitesiService);
                        setCardChannel(obuReader);
                        DebugLogger.debugObject((obuReader == null ? "null" : obuReader));
                        reportEvent("etc_data", "oub_connect", "OBU_connect_success", 1);
                        connectCallback.onConnected();
                    } else {
                        if (errorCode == ObuReader.ConnectStatus.NOT_SUPPORT.getCode()) {
                            int errorCodeAgain = aitesiServiceStatus.getServiceCode();
                            if (errorCodeAgain == 0) {
                                DebugLogger.debugString("connectJinYiDevice suc");
                                obuReader = new AiSiTeObuReader(context, aitesiService);
                                setCardChannel(obuReader);
                                DebugLogger.debugObject((obuReader == null ? "null" : obuReader));
                                reportEvent("etc_data", "oub_connect", "OBU_connect_success", 1);
                                connectCallback.onConnected();
                            } else {
                                connectCallback.onConnectFailed(ObuReader.ConnectStatus.getByCode(errorCodeAgain));
                            }
                        } else {
                            connectCallback.onConnectFailed(ObuReader.ConnectStatus.getByCode(errorCode));
                        }
                    }
                } catch (Exception je) {
                    notifyNotFound(connectCallback);
                    je.printStackTrace();
                }
            }
        });
    }

    /**
     * Every fresh connect attempt passes null here before connecting, so the channel stays empty
     * until a new reader is published.
     */
    public void setCardChannel(CardChannel channel) {
        DelegateHolder.getInstance().setCardChannel(channel);
    }

    /**
     * Exceptions from the delegate propagate. Inside the connect paths they end in the NOT_FOUND
     * handling.
     */
    public void reportEvent(String category, String action, String label, Object value) {
        DelegateHolder.getInstance().logWithObject(category, action, label, value);
    }

    /**
     * Returns right after starting the attempt, and the result arrives later through the listener
     * set in init. The reuse path mirrors connectBleDevice for a JinYNewObuReader and
     * re-authenticates on TaskExecutor.
     */
    private void connectBlueSdk(ConnectCallback connectCallback) {
        try {
            // Set first, because the listener in init reports to this field.
            this.connectCallback = connectCallback;
            if (obuReader != null && obuReader.authStatus != 0 && lannovioManager != null) {
                if (lannovioManager.isConnected() && obuReader instanceof JinYNewObuReader) {
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (authenticate(connectCallback)) {
                                    connectCallback.onConnected();
                                }
                            } catch (Exception e) {
                                notifyNotFound(connectCallback);
                            }
                        }
                    });
                    return;
                }
            }
            // Clearing the channel before checkConnection means the old reader is not available
            // while the new attempt runs.
            ObuConnectManager.this.setCardChannel(null);
            // A null lannovioManager throws here, and the outer catch reports it as NOT_FOUND.
            lannovioManager.checkConnection();
            try {
                reportEvent("etc_data", "label_obu_blue_sdk", "key_connect_yue_fk_begin", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Exceptions thrown while starting the attempt go to NOT_FOUND on the main thread.
            // Later failures come through onConnectError.
            notifyNotFound(connectCallback);
            e.printStackTrace();
        }
    }


}
