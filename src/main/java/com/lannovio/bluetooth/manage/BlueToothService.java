/*
 * Runs Bluetooth LE work as a bound Android service: callers get the instance through LocalBinder,
 * call initialize, then scan with startDiscovery and connect by address. The GATT callback drives
 * the connection. On connect it starts service discovery; selectDeviceArea then picks the service
 * and characteristic UUIDs from BleApi.mAreaFlag and the services the device offers, and
 * enableNotifications writes the rx characteristic's configuration descriptor. Only when that
 * descriptor write succeeds does connectionState become connected, which transmit, writeCardInfo
 * and readTransactionRecords require. State changes and notifications of interest are sent as
 * local broadcasts, and the UUIDs and deviceAddress are static, so all instances share them.
 */
package com.lannovio.bluetooth.manage;

import android.annotation.SuppressLint;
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

import com.solnorix.phantom.library.proxy.PluginInterceptService;

import etc.obu.data.CardInformation;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.DeviceFilterRule;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙设备服务，实现蓝牙建立连接、查找设备、读写设备等与蓝牙相关的功能
 */
@SuppressLint("NewApi")
public class BlueToothService extends PluginInterceptService {

    /**
     * The Constant TAG.
     */
    private final static String TAG = BlueToothService.class.getSimpleName();

    // 0000FF12-0000-1000-8000-00805f9b34fb
    // 0000FEE7-0000-1000-8000-00805f9b34fb
    private static UUID serviceUuid = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");

    // 0000FF01-0000-1000-8000-00805f9b34fb
    // 0000FEC7-0000-1000-8000-00805f9b34fb
    private static UUID txCharUuid = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");

    // 0000FF02-0000-1000-8000-00805f9b34fb
    // 0000FEC8-0000-1000-8000-00805f9b34fb                OBU的通知/指示用这个接收
    private static UUID rxCharUuid = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");

    /**
     * The standard Client Characteristic Configuration descriptor; enableNotifications writes it
     * on the rx characteristic to switch on notifications or indications. Unlike the three UUIDs
     * above, setArea never replaces it.
     */
    private static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 蓝牙连接是否为非正在连接.
     */
    private static final int STATE_DISCONNECTED = 0;

    /**
     * 蓝牙连接状态：连接中.
     */
    private static final int STATE_CONNECTING = 1;

    /**
     * 蓝牙连接状态：连接成功.
     */
    private static final int STATE_CONNECTED = 2;

    /**
     * 连接状态
     */
    private int connectionState = STATE_DISCONNECTED;

    /**
     * 蓝牙连接状态：服务被发现.
     */
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.bluetooth.manage.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * 蓝牙连接状态：连接成功.
     */
    public final static String ACTION_GATT_CONNECTED = "com.bluetooth.manage.ACTION_GATT_CONNECTED";

    /**
     * 蓝牙连接状态：连接断开.
     */
    public final static String ACTION_GATT_DISCONNECTED = "com.bluetooth.manage.ACTION_GATT_DISCONNECTED";

    /**
     * 连接收发数据：收到数据.
     */
    public final static String ACTION_DATA_AVAILABLE = "com.bluetooth.manage.ACTION_DATA_AVAILABLE";

    /**
     * 连接收发数据：接收到卡插上的状态变化.
     */
    public final static String ACTION_CARD_CHANGE = "com.bluetooth.manage.ACTION_CARD_CHANGE";

    /**
     * 连接收发数据：接收到防拆状态变化.
     */
    public final static String ACTION_TAMPER_CHANGE = "com.bluetooth.manage.ACTION_TAMPER_CHANGE";

    // 搜索到蓝牙设备（电子标签）
    public final static String ACTION_FIND_DEVICE = "com.bluetooth.manage.ACTION_FIND_DEVICE";

    /**
     * The Constant ACTION_STOP_SCAN.
     */
    public final static String ACTION_STOP_SCAN = "com.bluetooth.manage.ACTION_STOP_SCAN";

    /**
     * The Constant ACTION_START_SCAN.
     */
    public final static String ACTION_START_SCAN = "com.bluetooth.manage.ACTION_START_SCAN";

    /**
     * 获取RSSI值.
     */
    public final static String RSSI_DATA = "com.bluetooth.manage.RSSI_DATA";

    /**
     * 意图附加数据.
     */
    public final static String EXTRA_DATA = "com.bluetooth.manage.EXTRA_DATA";

    /**
     * 设备不支持UART参数.
     */
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.bluetooth.manage.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * 蓝牙适配器.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * 蓝牙通信控制句柄
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * 保存连接的远程BLE设备的地址.
     */
    public static String deviceAddress;

    /**
     * Filled by loadRemoteDevice after a connection comes up; it stays null until then.
     */
    private String deviceName;

    /**
     * Created by initialize; scanning, onLeScan and filterDevices all use it, so initialize must
     * have succeeded first.
     */
    private DeviceFilter deviceFilter;

    /**
     * 扫描时间（毫秒）.
     */
    // Stops scanning after 10 seconds.
    private long scanPeriodMs = 10000;

    /**
     * 用于扫描超时的Handler.
     */
    private Handler handler = new Handler();

    /**
     * 是否正在扫描.
     */
    private boolean scanning = false;

    /**
     * The retry delay ms.
     */
    private int retryDelayMs = 1000;

    /**
     * The worker thread.
     */
    private Thread workerThread = null;

    /**
     * The retry count.
     */
    private int retryCount = 0;

    /**
     * 是否正在连接.
     */
    private boolean connecting = false;

    /**
     * The data parser.
     */
    private DataParser dataParser = null;

    /**
     * The result callback.
     */
    private ResultCallback resultCallback = null;

    /**
     * The transaction handler.
     */
    private TransactionHandler transactionHandler = null;

    /**
     * 建立手机与OBU、SAM，有关的蓝牙连接操作.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // 连接状态
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states are handled, and other states are
            // ignored. Note that connectionState is not set to connected here; that waits for
            // onDescriptorWrite.
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功
                BleTools.delay(100);
                // 广播,通知已连接
                intentAction = ACTION_GATT_CONNECTED;
                broadcastAction(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // discoverServices is called inside the log message and its boolean result is
                // logged; the outcome arrives in onServicesDiscovered. The field bluetoothGatt is
                // used rather than the gatt parameter.
                BleTools.log("Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                // Must run while deviceAddress still holds the address set by connect, because
                // close clears it.
                loadRemoteDevice();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 断开连接广播
                intentAction = ACTION_GATT_DISCONNECTED;
                // 关闭连接
                BleApi.setGatt(null);
                // Cleanup happens before the disconnected broadcast goes out, so receivers never
                // see a half-closed connection; close also sets deviceAddress to null.
                close();
                connectionState = STATE_DISCONNECTED;
                BleTools.log("Disconnected from GATT server.");
                broadcastAction(intentAction);
            }
        }

        // 查找服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The area is settled before notifications are enabled, because enableNotifications
            // looks up the UUIDs that setArea installs. On failure only a log is written: no
            // descriptor is written, the state stays connecting, and transmit keeps returning -4.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleTools.log("onServicesDiscovered success");
                selectDeviceArea();
                enableNotifications();
            } else {
                BleTools.log("onServicesDiscovered received: " + status);
            }
        }

        // 读取
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleTools.log("onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicRead");
            }
        }

        // 特征值变化
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleTools.log("onCharacteristicChanged");
            // Only changes on the rx characteristic lead to a broadcast; see handleCharacteristic.
            handleCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }

        // 写描述
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful descriptor write is the point where the link counts as ready: BleApi
            // gets the gatt, the state becomes connected, and ACTION_GATT_SERVICES_DISCOVERED is
            // sent. A failure disconnects, which leads to the cleanup in onConnectionStateChange.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleTools.log("onDescriptorWrite: success");
                BleApi.setGatt(bluetoothGatt);
                connectionState = STATE_CONNECTED;
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                BleTools.log("onDescriptorWrite: fail");
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
            }
        }

        // 读描述
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleTools.log("onDescriptorRead");
            }
        }

        // 写数据
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful write tells BleApi the write finished and clears connecting; a failed
            // write drops the whole connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleTools.log("onCharacteristicWrite: success");
                BleApi.onWriteComplete();
                connecting = false;
            } else {
                BleTools.log("onCharacteristicWrite: fail");
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
            }
        }

        // 读远端Rssi
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is broadcast as a decimal string under EXTRA_DATA, for example -67 becomes
            // "-67".
            String Rssi = Integer.toString(rssi);
            broadcastExtra(RSSI_DATA, Rssi);
        }
    };

    /**
     * The UUIDs are chosen from BleApi.mAreaFlag as it reads after DeviceConfig.setArea, not from
     * areaFlag directly: flag 2, 3 or 4 selects the FEE7/FEC7/FEC8 set, and any other value
     * selects the FF12/FF01/FF02 set.
     */
    public void setArea(int areaFlag) {
        DeviceConfig.setArea(areaFlag);
        if (BleApi.mAreaFlag == 2 || BleApi.mAreaFlag == 3 || BleApi.mAreaFlag == 4) {
            serviceUuid = UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");
            txCharUuid = UUID.fromString("0000FEC7-0000-1000-8000-00805f9b34fb");
            rxCharUuid = UUID.fromString("0000FEC8-0000-1000-8000-00805f9b34fb");
        } else {
            serviceUuid = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");
            txCharUuid = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
            rxCharUuid = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");
        }
        BleTools.log("BleApi.mAreaFlag = " + (int) BleApi.mAreaFlag);
    }

    @SuppressLint("NewApi")
    private int findAreaFlags() {
        // Builds a bitmask of the known services the device offers: 0x1 for FF12 and 0x2 for FEE7,
        // so both give 3, and no gatt or neither service gives 0. For example, services [1800,
        // FF12] give 1.
        int result = 0;
        List<BluetoothGattService> listServices = getServices();
        if (listServices != null) {
            UUID uuidFor_Anju = UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");
            UUID uuidFor_Other = UUID.fromString("0000FF12-0000-1000-8000-00805f9b34fb");
            for (BluetoothGattService service : listServices) {
                BleTools.log("UUID = " + service.getUuid());
                if (service.getUuid().equals(uuidFor_Anju)) {
                    result |= 0x2;
                } else if (service.getUuid().equals(uuidFor_Other)) {
                    result |= 0x1;
                }
            }
        }
        return result;
    }

    /**
     * First re-applies the current flag so the static UUIDs match it, then overrides the flag only
     * when the device offers just the other service. For example, flag 2 with a device that has
     * only FF12 gives deviceFlags 1, so setArea(1) selects the FF12 set. Any other combination
     * keeps the current flag.
     */
    private void selectDeviceArea() {
        BleTools.log("selectDeviceArea:");
        setArea(BleApi.mAreaFlag);

        int deviceFlags = findAreaFlags();
        // 若查找不到UUID，不做处理，依然使用原来的BleApi.mAreaFlag
        if (deviceFlags != 0) {
            // 只找到FF12服务
            if (deviceFlags == 1 && BleApi.mAreaFlag == 2) {
                setArea(1);
            }
            // 只找到FEE7服务
            if (deviceFlags == 2 && BleApi.mAreaFlag == 1) {
                setArea(2);
            }
            BleTools.log("Area = " + (int) BleApi.mAreaFlag);
        }
    }

    /**
     * Local Broadcast....
     *
     * @param action the action
     */
    private void broadcastAction(final String action) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // it.
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Local Broadcast Intent....
     *
     * @param action the action
     * @param characteristic the characteristic
     */
    private void handleCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        // Only the rx characteristic is examined, and a null or empty payload is ignored.
        // parseDataType values 3 to 6 map to card and tamper broadcasts with "1" or "0" in
        // EXTRA_DATA; any other value sends nothing.
        if (rxCharUuid.equals(characteristic.getUuid())) {
            final byte[] dataArray = characteristic.getValue();
            if (dataArray != null && dataArray.length > 0) {
                int dataType = BleApi.parseDataType(dataArray);
                if (dataType == 3) {
                    // 卡插入
                    broadcastExtra(ACTION_CARD_CHANGE, "1");
                } else if (dataType == 4) {
                    // 卡拔出
                    broadcastExtra(ACTION_CARD_CHANGE, "0");
                } else if (dataType == 5) {
                    // 防拆关闭
                    broadcastExtra(ACTION_TAMPER_CHANGE, "1");
                } else if (dataType == 6) {
                    // 防拆打开
                    broadcastExtra(ACTION_TAMPER_CHANGE, "0");
                }
            }
        }
    }

    /**
     * Local Broadcast Extra Data....
     *
     * @param action the action
     * @param extraData the extra data
     */
    private void broadcastExtra(final String action, final String extraData) {
        final Intent intent = new Intent(action);
        // The value always travels as a String under EXTRA_DATA, so receivers read it with
        // getStringExtra.
        intent.putExtra(EXTRA_DATA, extraData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same LocalBinder is returned for every bind, and its getService gives this instance
        // directly.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The superclass decides whether onRebind will be called later; its answer is returned
        // unchanged.
        Boolean flag = super.onUnbind(intent);
        return flag;
    }

    /**
     * The Class LocalBinder.
     */
    public class LocalBinder extends Binder {

        /**
         * Gets the service.
         *
         * @return the service
         */
        public BlueToothService getService() {
            return BlueToothService.this;
        }
    }

    /**
     * The binder.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * 蓝牙设备扫描，LE_Scan回调.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        /**
         * 查找设备回调函数.
         *
         * @param device     the device
         * @param rssi       the rssi
         * @param scanRecord the scan record
         */
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every result, matching or not, is added to the filter together with its RSSI; the
            // address is broadcast only when the filter's rules match the device.
            BleTools.log("find device: name = " + device.getName());
            BleTools.log("find device: address = " + device.getAddress());
            BleTools.log("find device: rssi = " + rssi);

            deviceFilter.addDevice(device, rssi);
            if (deviceFilter.matches(device)) {
                broadcastExtra(ACTION_FIND_DEVICE, device.getAddress());
            }
        }
    };

    /**
     * Bluetooth Service Scan Timeout.
     */
    Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // The scanning check makes the timeout a no-op when scanLeDevice(false) already
            // stopped the scan, so no second stop or STOP broadcast happens.
            if (scanning) {
                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);
                BleTools.log("stopScanThread: timeout");
                broadcastAction(ACTION_STOP_SCAN);
            }
        }
    };

    /**
     * Initialize.....
     *
     * @return true, if successful
     */
    public boolean initialize() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and then no filter is
        // created. Calling initialize again replaces the filter, dropping any rules set through
        // filterDevices.
        boolean result = false;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            result = false;
        } else {
            deviceFilter = new DeviceFilter();
            result = true;
        }
        return result;
    }

    /**
     * 检查该地址是否为蓝牙设备，保存蓝牙名称.
     */
    private void loadRemoteDevice() {
        // Does nothing when deviceAddress is null, for example after close; otherwise it reads the
        // name from the adapter's device object and saves the name and address through
        // DeviceConfig.
        if (deviceAddress != null) {
            // Get the device address to use later.
            final BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            if (remoteDevice == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
            } else {
                deviceAddress = remoteDevice.getAddress();
                deviceName = remoteDevice.getName();
                DeviceConfig.saveDevice(deviceName, deviceAddress);
            }
        }
    }

    /**
     * Needs deviceFilter from a successful initialize; the filter's own result is returned.
     */
    public boolean filterDevices(List<DeviceFilterRule> devices) {
        return deviceFilter.setRules(devices);
    }

    /**
     * Scan Bluetooth LE Device.
     *
     * @param enable the enable
     */
    private void scanLeDevice(final boolean enable) {
        // Starting only works while no scan is running: the timeout is scheduled first, the filter
        // is cleared of earlier results, then the scan starts and START is broadcast. Stopping
        // only works while a scan runs and cancels the pending timeout so it cannot fire later.
        // Repeated calls in the same direction do nothing.
        Log.i(TAG, "scanLeDevice: enable = " + enable);
        Log.i(TAG, "scanLeDevice: mScanning = " + scanning);

        if (enable) {
            if (!scanning) {
                // Stops scanning after a pre-defined scan period.
                handler.postDelayed(scanTimeoutTask, scanPeriodMs);

                BleTools.log("mBluetoothAdapter.startLeScan");
                deviceFilter.clear();

                scanning = true;
                bluetoothAdapter.startLeScan(leScanCallback);

                broadcastAction(BlueToothService.ACTION_START_SCAN);
            }
        } else {
            if (scanning) {
                BleTools.log("mBluetoothAdapter.stopLeScan");

                handler.removeCallbacks(scanTimeoutTask);

                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);

                broadcastAction(BlueToothService.ACTION_STOP_SCAN);
            }
        }
    }

    /**
     * 取消查找设备.
     *
     * @return true, if cancel discovery
     */
    public boolean cancelDiscovery() {
        boolean result = false;
        Log.i(TAG, "cancelDiscovery");
        BleTools.log("cancelDiscovery()");

        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
        } else {
            scanLeDevice(false);
            result = true;
        }

        return result;
    }

    /**
     * 该方法执行扫描附近可用的蓝牙设备.
     *
     * @param discoveryMs the discovery ms
     * @return true, if successful
     */
    public boolean startDiscovery(long discoveryMs) {
        // If a scan is already running, the new period is stored but the pending timeout keeps its
        // old delay, and true is still returned.
        boolean result = true;
        Log.i(TAG, "startDiscovery");

        BleTools.log("startDiscovery()");
        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            result = false;
        } else {
            // Only periods from 2000 to 50000 ms are accepted; anything else falls back to 10000,
            // so 1500 gives 10000 rather than 2000, while 30000 is kept.
            if (discoveryMs >= 2000 && discoveryMs <= 50000) {
                scanPeriodMs = discoveryMs;
            } else {
                scanPeriodMs = 10000;
            }
            scanLeDevice(true);
        }

        return result;
    }

    /**
     * 该方法连接指定的蓝牙设备.
     *
     * @param address the address
     * @return true, if successful
     */
    public boolean connect(final String address) {
        boolean result = false;
        BleTools.log("connect");
        // connecting is set before the checks, so it is already true when false is returned; it is
        // cleared only by a successful onCharacteristicWrite.
        connecting = true;

        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
        } else {
            // Get the device address to use later.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
            } else {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                if (bluetoothGatt != null) {
                    BleApi.setGatt(null);
                    close();
                }
                // true below only means the attempt was started; the outcome arrives in
                // gattCallback.onConnectionStateChange.
                bluetoothGatt = device.connectGatt(this, false, gattCallback);
                Log.i(TAG, "Trying to create a new connection.");
                deviceAddress = address;
                connectionState = STATE_CONNECTING;
                result = true;
            }
        }

        return result;
    }

    /**
     * 断开连接.
     */
    public void disconnectGatt() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else {
            // BleApi is told first; the gatt is not closed here but in the disconnected callback
            // that follows.
            BleApi.onDisconnect();
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are released properly.
     */
    public void close() {
        // Clears the static deviceAddress even when there is no gatt, and nulls bluetoothGatt so
        // connect starts fresh; connectionState is not changed here.
        deviceAddress = null;
        if (bluetoothGatt != null) {
            BleTools.log("mBluetoothGatt closed");
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * This method enables the notification for 'RX characteristic's change events.
     *
     * @return the boolean
     */
    public boolean enableNotifications() {
        boolean result = false;
        // Assumes bluetoothGatt is set, as it is after service discovery, and looks up the service
        // and both characteristics by the UUIDs setArea chose. If any of them is missing,
        // DEVICE_DOES_NOT_SUPPORT_UART is broadcast and false is returned.
        BluetoothGattService rxService = bluetoothGatt.getService(BlueToothService.serviceUuid);
        if (rxService == null) {
            logError("Rx service not found!");
            broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
        } else {
            BluetoothGattCharacteristic txChar = rxService.getCharacteristic(BlueToothService.txCharUuid);
            if (txChar == null) {
                logError("Tx charateristic not found!");
                broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
            } else {
                bluetoothGatt.setCharacteristicNotification(txChar, true);

                BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(BlueToothService.rxCharUuid);
                if (rxChar == null) {
                    logError("Tx charateristic not found!");
                    broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
                } else {
                    bluetoothGatt.setCharacteristicNotification(rxChar, true);
                    BluetoothGattDescriptor descriptor = rxChar.getDescriptor(BlueToothService.descriptorUuid);
                    if (BleApi.mAreaFlag == 2 || BleApi.mAreaFlag == 3
                            || BleApi.mAreaFlag == 4) {
                        // Flags 2, 3 and 4 ask for indications and all others for notifications;
                        // the answer to writeDescriptor comes back in onDescriptorWrite, so true
                        // means only that the write was issued.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    bluetoothGatt.writeDescriptor(descriptor);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Log Messages.
     *
     * @param message the message
     */
    private void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * 获取设备方法.
     *
     * @return the services
     */
    public List<BluetoothGattService> getServices() {
        // Returns null when there is no gatt connection; findAreaFlags relies on this.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * 发送数据.
     *
     * @param isForOBUApp the is for obu app
     * @param cmdId       the cmd id
     * @param cmdData     the cmd data
     * @param dataLen     the data len
     * @param response    the response
     * @return the int
     */
    public int transmit(boolean isForOBUApp, byte cmdId, byte[] cmdData, int dataLen, byte[] response) {
        // -4 is returned until onDescriptorWrite has marked the link connected. The route then
        // depends on the flag: 0 goes to ObuTransmitter, the only one given isForOBUApp and cmdId;
        // 1 or 3 go to PacketTransmitter; 2 goes to AlternateTransmitter; any other value,
        // including 4, goes to FallbackTransmitter.
        if (connectionState != STATE_CONNECTED) {
            return -4;
        }

        if (BleApi.mAreaFlag == 0) {
            return ObuTransmitter.transmit(isForOBUApp, cmdId, cmdData, dataLen, response);
        } else if (BleApi.mAreaFlag == 1
                || BleApi.mAreaFlag == 3) {
            return PacketTransmitter.transmit(cmdData, dataLen, response);
        } else if (BleApi.mAreaFlag == 2) {
            return AlternateTransmitter.transmit(cmdData, dataLen, response);
        } else {
            return FallbackTransmitter.transmit(cmdData, dataLen, response);
        }
    }

    /**
     * Write card info.
     *
     * @param cardInfo the card info
     * @return the int
     */
    public int writeCardInfo(CardInformation cardInfo) {
        // Same connected-state gate as transmit.
        if (connectionState != STATE_CONNECTED) {
            return -4;
        }
        return CardInfoWriter.write(cardInfo);
    }

    /**
     * Gets the device name.
     *
     * @return the deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets the device address.
     *
     * @return the deviceAddress
     */
    public String getDeviceAddress() {
        // Static value, null before a connect and after close.
        return deviceAddress;
    }

    /**
     * Read transaction record.
     *
     * @param cardNo  the card no
     * @param count   the count
     * @param records the records
     * @return the int
     */
    public int readTransactionRecords(String cardNo, int count, List<CardTransactionRecord> records) {
        // Same connected-state gate; BleApi fills records and its result is returned.
        if (connectionState != STATE_CONNECTED) {
            return -4;
        }
        return BleApi.readTransactionRecords(cardNo, count, records);
    }

}
