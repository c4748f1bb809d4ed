/*
 * Manages one BLE link as an Android service: it scans for devices whose names start with a
 * prefix, connects over GATT with a 30-second watchdog timer and a small reconnect budget, turns
 * on indication or notification for incoming data, and writes outgoing bytes. Progress is recorded
 * in the static BleService.connectStatus, which the GATT callbacks and the timer both update
 * before calling BleService.notifyStatus. Calls must follow a set order: initialize, then connect;
 * after that the callbacks chain from onConnectionStateChange to discoverServices,
 * onServicesDiscovered, configureCharacteristics and onDescriptorWrite. Only at that last step
 * does BleTransceiver receive the gatt. Incoming values go to ProtocolDispatcher.onReceive, and
 * scan events go out as local broadcasts.
 */
package com.lannovio.android_gvbledevicesdk.manage.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.bean.ConnectStatus;
import com.lannovio.android_gvbledevicesdk.manage.protocol.BleTransceiver;
import com.lannovio.android_gvbledevicesdk.manage.protocol.ProtocolDispatcher;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;
import com.solnorix.phantom.library.proxy.PluginInterceptService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Clients reach this service in-process through LocalBinder, which returns the instance itself, so
 * all the public methods below run on the caller's thread.
 */
public class BluetoothService extends PluginInterceptService {
    /**
     * This is the standard client characteristic configuration descriptor;
     * configureCharacteristics writes the indication or notification enable value into it.
     */
    private final static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final String logTag = BluetoothService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    //蓝牙硬件适配器
    private BluetoothAdapter bluetoothAdapter;
    //gatt客户端，提供用GATT协议连接BLE设备
    private BluetoothGatt bluetoothGatt;
    //要连接的BLE设备，连接gatt的时候需要
    private BluetoothDevice bluetoothDevice;
    //扫描超时时间
    private long scanTimeoutMillis = 10000;
    //扫描到的蓝牙设备
    private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    //过滤蓝牙设备名，以GV开头
    private String[] deviceNamePrefixes = new String[]{"GV"};
    //是否正在扫描
    private boolean scanning = false;
    //BLE设备特征
    private static UUID serviceUuid = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /**
     * The UUIDs come in two pairs picked by indicationMode. Mode 0 writes to indicateCharUuid and
     * receives on dataCharUuid. Mode 1 writes to notifyCharUuid and receives on altDataCharUuid.
     */
    private static UUID notifyCharUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static UUID altDataCharUuid = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    private static UUID indicateCharUuid = UUID.fromString("0000feC7-0000-1000-8000-00805f9b34fb"); //by default, use indication
    private static UUID dataCharUuid = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    //连接超时时间
    private long connectTimeoutMillis = 30000;
    /**
     * Created when the field is initialised, so it is bound to the looper of the thread that
     * constructs the service; scanTimeoutTask is posted to it.
     */
    private Handler handler = new Handler();
    //记录当前连接的设备address
    public static String connectedAddress = "";
    //方便检查通知确认的设置，默认indication
    private int indicationMode = 0;
    //是否重连
    private boolean retryEnabled = true;
    //重连次数
    private int retriesLeft = 4;
    //连接超时
    static TimerTask timeoutTask = null;
    /**
     * These are static, so a single pending connect timeout is shared by every instance and can be
     * cancelled without a reference to one.
     */
    static Timer timeoutTimer = null;

    /**
     * Must be called before connect or cancelDiscovery. Until then bluetoothAdapter is null,
     * connect dereferences it, and cancelDiscovery returns false.
     */
    public void initialize() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Any earlier timer is cancelled first, so at most one timeout is pending. onConnectTimeout
     * then runs on the Timer's own thread after connectTimeoutMillis (30000 ms).
     */
    public void startConnectTimeout() {
        BluetoothService.cancelTimeoutTimer();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        };
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, connectTimeoutMillis);
    }

    /**
     * Both references are set to null after cancelling, so a repeated call does nothing.
     */
    public static void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * 连接设备
     */
    public boolean connect(String address) {
        // 通过设备address取得设备对象
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        // Resets the reconnect budget for a fresh attempt, so up to 4 automatic reconnects can
        // follow this call. The retry branch in onConnectionStateChange consumes them.
        retryEnabled = true;
        retriesLeft = 4;
        // Any previous link is torn down first so that only one gatt is stored in the field;
        // closeGatt also sets the field to null.
        if (bluetoothGatt != null) {
            // 断开以前的连接
            bluetoothGatt.disconnect();
            closeGatt();
        }
        //保存当前设备address
        BluetoothService.connectedAddress = address;

        // 连接gatt
        if (bluetoothDevice != null) {
            BleDataUtil.writeLog("start connect");
            Log.e(logTag, "start connect");
            // autoConnect is false, so this is a direct connect attempt. Its outcome arrives later
            // in gattCallback.onConnectionStateChange.
            bluetoothGatt = bluetoothDevice.connectGatt(this, false, gattCallback);
            if (bluetoothGatt == null) {
                Log.w(logTag, "bluetoothGatt is null.");
                return false;
            }
        } else {
            Log.w(logTag, "Device not found.  Unable to connect.");
            return false;
        }

        // True only means that connectGatt returned a client. Whether the link succeeds is
        // reported asynchronously through connectStatus.
        return true;
    }

    /**
     * 连接超时
     */
    private void onConnectTimeout() {
        // Does nothing if the link is already up, idle, or the scan has timed out; in those states
        // a late timer firing must not overwrite the status.
        if (BleService.connectStatus == ConnectStatus.CONNECT_ALREADY) {
            return;
        }
        if (BleService.connectStatus == ConnectStatus.CONNECT_IDLE) {
            return;
        }
        if (BleService.connectStatus == ConnectStatus.SCAN_TIMEOUT) {
            return;
        }

        //扫描到设备，开始连接，超时
        if (BleService.connectStatus == ConnectStatus.FOUND_DEVICE) {
            // The status records which stage stalled. Example: the link reached STATE_CONNECTED
            // (status CONNECT_GATT) but was not moved on within 30 s, so it becomes
            // SERVICES_DISCOVERED_TIMEOUT. A device only found becomes CONNECT_GATT_TIMEOUT, and
            // any other state becomes CONNECT_TIMEOUT.
            Log.e(logTag, "连接gatt服务器超时：CONNECT_GATT_TIMEOUT");
            BleDataUtil.writeLog("连接gatt服务器超时：" + "CONNECT_GATT_TIMEOUT");
            BleService.connectStatus = ConnectStatus.CONNECT_GATT_TIMEOUT;
        } else if (BleService.connectStatus == ConnectStatus.CONNECT_GATT) {
            Log.e(logTag, "搜索服务超时：SERVICES_DISCOVERED_TIMEOUT");
            BleDataUtil.writeLog("搜索服务超时：" + "SERVICES_DISCOVERED_TIMEOUT");
            BleService.connectStatus = ConnectStatus.SERVICES_DISCOVERED_TIMEOUT;
        } else {
            Log.e(logTag, "连接超时：CONNECT_TIMEOUT");
            BleDataUtil.writeLog("连接超时：" + "CONNECT_TIMEOUT");
            BleService.connectStatus = ConnectStatus.CONNECT_TIMEOUT;
        }
        // The field is read into a local because closeGatt sets it to null, and a callback thread
        // may change it meanwhile.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            gatt.disconnect();
            closeGatt();
        }

        // Status is changed before the teardown, so observers notified here see the final timeout
        // value.
        BleService.notifyStatus();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Only requests the disconnect. Resources are released later when onConnectionStateChange
        // reports STATE_DISCONNECTED and calls closeGatt.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * 关闭gatt
     */
    public void closeGatt() {
        // After this the field is null, so getWriteCharacteristic reports -13 and writeData
        // returns false until connect runs again.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            gatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * BluetoothGatt回调接口类
     * Implements callback methods for GATT events that the app cares about. For
     * example,connection change and services discovered.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Android delivers these callbacks on a binder thread, not the main thread. They therefore
        // change shared fields alongside the Timer thread and the callers of this service.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(logTag, "status:" + status);
            BleDataUtil.writeLog("status:" + status);
            // Once connected, retryEnabled is cleared so that a later drop before CONNECT_ALREADY
            // is reported as failure rather than retried. Service discovery is started on the
            // stored gatt.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothService.this.retryEnabled = false;
                //连接成功
                BleService.connectStatus = ConnectStatus.CONNECT_GATT;
                BleDataUtil.writeLog("STATE_CONNECTED");
                // Attempts to discover services after successful connection.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BleDataUtil.writeLog("STATE_DISCONNECTED");
                // The old client is closed first; the retry branch below then stores the new one
                // from connectGatt.
                closeGatt();
                //已经连接上，断开连接
                if (BleService.connectStatus == ConnectStatus.CONNECT_ALREADY) {
                    BleService.connectStatus = ConnectStatus.DISCONNECTED;
                    broadcast("com.lannovio.newblesdk.service.ACTION_GATT_DISCONNECTED", "断开连接");
                } else {
                    // Status 0 or 8 ends the attempt at once. Any other status retries while
                    // budget remains. Example: after connect, retriesLeft is 4, so four such drops
                    // each start a new connectGatt and the fifth reports CONNECT_GATT_FAIL.
                    if (status == 0 || status == 8) { //不重连，直接连接失败
                        BleService.connectStatus = ConnectStatus.CONNECT_GATT_FAIL;
                        BleService.notifyStatus();
                    } else if (retriesLeft > 0 && retryEnabled) {
                        retriesLeft--;
                        // Reuses the device saved by connect; each retry re-enters this callback
                        // with its own result.
                        bluetoothGatt = bluetoothDevice.connectGatt(BluetoothService.this, false, gattCallback);
                    } else {
                        //连接gatt服务失败
                        BleService.connectStatus = ConnectStatus.CONNECT_GATT_FAIL;
                        BleService.notifyStatus();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the next stage is configureCharacteristics. On failure the status returns
            // to CONNECT_IDLE and the link is released, so a later timer firing is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleDataUtil.writeLog("onServicesDiscovered success");
                broadcast("com.lannovio.newblesdk.service.ACTION_GATT_SERVICES_DISCOVERED", "搜索到服务");
                configureCharacteristics();
            } else {
                BleDataUtil.writeLog("onServicesDiscovered fail：" + status);
                BleService.connectStatus = ConnectStatus.CONNECT_IDLE;
                gatt.disconnect();
                closeGatt();
                BleService.notifyStatus();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            // Empty or null values are dropped, and only the two receive characteristics are
            // forwarded to the dispatcher.
            if (data != null && data.length > 0) {
                if (characteristic.getUuid().equals(dataCharUuid) || characteristic.getUuid().equals(altDataCharUuid)) {
                    broadcastCharacteristic("com.bluetooth.manage.EXTRA_DATA", characteristic);
                }
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // BleTransceiver gets the gatt only after the enable value is written successfully. On
            // failure it is just logged, and the connect timer is left to resolve the status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleDataUtil.writeLog("onDescriptorWrite success");
                BleTransceiver.setGatt(bluetoothGatt);
            } else {
                BleDataUtil.writeLog("onDescriptorWrite fail");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The write acknowledgement is forwarded only in mode 0 (indication); in mode 1 a
                // finished write is only logged.
                if (BluetoothService.this.indicationMode == 0) {
                    BleTransceiver.onWriteAck();
                }
                BleDataUtil.writeLog("onCharacteristicWrite success");
            } else {
                BleDataUtil.writeLog("onCharacteristicWrite fail");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads are never used for data here; their results are only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleDataUtil.writeLog("onCharacteristicRead success");
            } else {
                BleDataUtil.writeLog("onCharacteristicRead fail");
            }
        }

    };

    // 检测特征，获取notification之类
    private void configureCharacteristics() {

        // Logs every service and characteristic, then chooses the mode. If the indicate
        // characteristic is present it uses mode 0; otherwise, if the notify characteristic
        // exists, it uses mode 1; if neither exists it returns without enabling anything. It then
        // enables the matching receive characteristic.
        List<BluetoothGattService> servers = bluetoothGatt.getServices();
        for (BluetoothGattService server : servers) {
            BleDataUtil.writeLog("server uuid:" + server.getUuid().toString());
        }
        BluetoothGattService rxService = bluetoothGatt
                .getService(serviceUuid);

        if (rxService != null) {
            List<BluetoothGattCharacteristic> characteristics = rxService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                BleDataUtil.writeLog("characteristic uuid:" + characteristic.getUuid().toString());
            }
        }
        if (rxService != null) {
            //检查是否支持INDICATION，如果indicateCharUuid返回null的话使用notification来代替
            if (rxService.getCharacteristic(indicateCharUuid) != null) {
                BleDataUtil.writeLog("获取INDICATION写特征值成功");
                this.setIndicationMode(0);
            } else {
                BleDataUtil.writeLog("获取INDICATION写特征值失败");
                if (rxService.getCharacteristic(notifyCharUuid) != null) {
                    BleDataUtil.writeLog("获取NOTIFICATION写特征值成功");
                    this.setIndicationMode(1);
                } else {
                    BleDataUtil.writeLog("获取NOTIFICATION写特征值失败");
                    return;
                }
            }
            // The receive characteristic follows the mode: dataCharUuid for 0, altDataCharUuid for
            // 1.
            UUID dataUuid = BluetoothService.dataCharUuid;
            if (this.getIndicationMode() == 1) {
                dataUuid = BluetoothService.altDataCharUuid;
            }
            BluetoothGattCharacteristic readchar = rxService
                    .getCharacteristic(dataUuid);
            if (readchar != null) {
                // This only enables local delivery to onCharacteristicChanged; the device starts
                // sending after the descriptor write below.
                bluetoothGatt.setCharacteristicNotification(readchar, true);
                BluetoothGattDescriptor clientConfig = readchar.getDescriptor(clientConfigUuid);
                if (clientConfig != null) {
                    if (indicationMode == 0) {
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

                    } else if (indicationMode == 1) {
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                }
                // The write is asynchronous; its result arrives in onDescriptorWrite, which
                // completes the setup.
                bluetoothGatt.writeDescriptor(clientConfig);
            } else {
                BleDataUtil.writeLog("获取读特征值失败");
            }
        }
    }

    /**
     * Mode 0 means indication and 1 means notification. The value picks the write characteristic
     * in getWriteCharacteristic and decides whether writes are acknowledged to BleTransceiver.
     */
    public void setIndicationMode(int mode) {
        this.indicationMode = mode;
    }

    public int getIndicationMode() {
        return this.indicationMode;
    }

    /**
     * Returns false only when initialize has not run; otherwise it stops any running scan and
     * returns true.
     */
    public boolean cancelDiscovery() {
        Log.e(logTag, "cancelDiscovery");

        if (bluetoothAdapter == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        scanLeDevice(false);
        return true;
    }

    /**
     * Every bind returns the same binder, so all clients share this single instance.
     */
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Being an inner class, it holds the service and hands it back directly, which works only for
     * binds within the same process.
     */
    class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    // 获取写特征值，失败时在errorCodes[0]中返回错误码
    public BluetoothGattCharacteristic getWriteCharacteristic(int[] errorCodes) {
        // errorCodes needs at least one slot and is written only on failure, so the caller should
        // preset it. The codes are -13 (no gatt), -14 (service missing) and -15 (characteristic
        // missing); null is returned on any of them.
        BluetoothGattCharacteristic ch = null;
        if (bluetoothGatt == null) {
            Log.e(logTag, "bluetoothGatt == null");
            errorCodes[0] = -13;
        } else {
            BluetoothGattService rxService = bluetoothGatt
                    .getService(serviceUuid);
            if (rxService == null) {
                Log.e(logTag, "rxService == null");
                errorCodes[0] = -14;
            } else {
                if (getIndicationMode() == 1) {
                    ch = rxService.getCharacteristic(notifyCharUuid);
                } else {
                    ch = rxService.getCharacteristic(indicateCharUuid);
                }
                if (ch == null) {
                    errorCodes[0] = -15;
                    Log.e(logTag, "txChar == null");
                }
            }
        }
        return ch;
    }

    /**
     * Makes at most 3 write attempts with a 30 ms sleep after each failure, blocking the calling
     * thread. Trace: fail (count 1, sleep), fail (count 2, sleep), fail (count 3 > 2, stop),
     * giving false. True only means the write was queued; completion comes in
     * onCharacteristicWrite.
     */
    public boolean writeData(BluetoothGattCharacteristic ch, byte[] data) {
        ch.setValue(data);
        boolean result = false;
        if (bluetoothGatt != null) {
            int sendCnt = 0;
            while (true) {
                if (bluetoothGatt.writeCharacteristic(ch)) {
                    result = true;
                    Log.e(logTag, "writeData-result：" + result);
                    break;
                } else {
                    Log.e(logTag, "writeData-result：" + result);
                    sendCnt++;
                    if (sendCnt > 2)
                        break;
                    BleDataUtil.sleepMillis(30);
                }
            }

        } else {
            Log.e(logTag, "bluetoothGatt is null");
        }
        return result;
    }

    //解析通知的数据
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        // The value is logged as hex and then passed with this service as context to
        // ProtocolDispatcher, which handles the received bytes.
        if (dataCharUuid.equals(characteristic.getUuid()) || altDataCharUuid.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            Log.e(logTag, "蓝牙收到:" + BleDataUtil.bytesToHex(data, data.length));
            ProtocolDispatcher.onReceive(this, data);
        }
    }

    /**
     * The extra uses the action string as its own key. LocalBroadcastManager delivers only within
     * this process and returns true only if some receiver matched.
     */
    public boolean broadcast(String action, String msg) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(action, msg);

        return LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**************************************************************************************************搜索********************************************************************************************/
    private void scanLeDevice(final boolean enable) {
        // The scanning flag makes start and stop idempotent. Starting also posts scanTimeoutTask,
        // so a scan ends after scanTimeoutMillis (10000 ms) if nothing stops it first.
        Log.e("BluetoothService", "scanLeDevice: enable = " + enable);
        if (enable) {
            if (!scanning) {
                handler.postDelayed(scanTimeoutTask, scanTimeoutMillis); // 扫描超时取消扫描设备
                scanning = true;
                bluetoothAdapter.startLeScan(leScanCallback);
                broadcast("com.bluetooth.manage.ACTION_START_SCAN", "开始扫描");
            }
        } else {
            if (scanning) {
                // Removing the posted task stops a later timeout from broadcasting
                // ACTION_SCAN_TIMEOUT after the scan was already ended here.
                handler.removeCallbacks(scanTimeoutTask);// 主动结束扫描，需要移除定时任务
                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    // 扫描超时定时任务
    Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only if the scan is still running, so it does nothing after a manual stop that
            // raced with it.
            if (scanning) {
                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);    //搜索超时，取消搜索
                broadcast("com.bluetooth.manage.ACTION_SCAN_TIMEOUT", "扫描超时");
            }
        }
    };

    /**
     * 搜索设备回调
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A device is accepted only if it is new, has both a name and an address, and its name
            // matches a prefix. The first accepted device stops the scan, so each scan reports at
            // most one device.
            Log.e(logTag, "onLeScan thread id" + Thread.currentThread().getId());
            BleDataUtil.writeLog("扫描回调");
            Log.e(logTag, "onLeScan");
            // 找到蓝牙设备
            if (device != null) {
                Log.e(logTag, "name");
                Log.e(logTag, "address");
                if (isDeviceFound(device)) {
                    Log.e(logTag, "is same device");
                } else {
                    if (device != null && device.getName() != null && device.getAddress() != null) {
                        // 通过设备名过滤设备
                        if (matchesDeviceName(device.getName())) {
                            BleDataUtil.writeLog("name：" + device.getName());
                            BleDataUtil.writeLog("address：" + device.getAddress());
                            Log.e(logTag, "connect name：" + device.getName());
                            Log.e(logTag, "connect address：" + device.getAddress());
                            // Nothing here clears foundDevices, so a device added once is skipped
                            // by isDeviceFound in later scans.
                            foundDevices.add(device);
                            cancelDiscovery();
                            broadcast("com.bluetooth.manage.ACTION_FIND_DEVICE", "扫描到设备");
                        }
                    }
                }
            }
        }
    };

    private boolean isDeviceFound(BluetoothDevice device) {
        // BluetoothDevice.equals compares hardware addresses, so the same device reported again
        // matches.
        if (foundDevices == null || foundDevices.size() <= 0) {
            return false;
        }
        Iterator<BluetoothDevice> it = foundDevices.iterator();
        while (it.hasNext()) {
            if (it.next().equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 匹配扫描的设备名是否以过滤前缀开头
     */
    public boolean matchesDeviceName(String deviceName) {
        // The match is case-sensitive and checks each prefix against the start of the name.
        // Example: "GV-12" has length 5, which is at least 2, and substring(0,2) is "GV", so true.
        // "G" is too short and an empty or null name gives false.
        boolean enabled = false;
        if (deviceName != null && deviceName.length() > 0) {
            for (String prefix : deviceNamePrefixes) {
                if (deviceName.length() >= prefix.length()) {
                    if (prefix.equals(deviceName.substring(0, prefix.length()))) {
                        enabled = true;
                        break;
                    }
                }
            }
        }
        return enabled;
    }
}
