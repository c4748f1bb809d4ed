/*
 * Gives a client one object to drive a Bluetooth device service. The constructor registers a local
 * broadcast receiver. startService obtains a BluetoothService, either by binding (serviceMode 0)
 * or by creating it directly (serviceMode 1), and creates a BleScanner that reports back through
 * the ScanListener methods. When a scan finds a device, the scanner is stopped, the device is kept
 * and a connection is started on a worker thread; the receiver then turns broadcast actions into
 * values of the static connectStatus and calls the static DeviceListener. Command methods forward
 * to BleCommands and ProtocolDispatcher, and release undoes the receiver registration and the
 * binding.
 */
package com.lannovio.android_gvbledevicesdk.manage.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.bean.ConnectStatus;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo2;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo3;
import com.lannovio.android_gvbledevicesdk.manage.config.SdkConfig;
import com.lannovio.android_gvbledevicesdk.manage.listener.DeviceListener;
import com.lannovio.android_gvbledevicesdk.manage.listener.ScanListener;
import com.lannovio.android_gvbledevicesdk.manage.protocol.BleCommands;
import com.lannovio.android_gvbledevicesdk.manage.protocol.BleScanner;
import com.lannovio.android_gvbledevicesdk.manage.protocol.ProtocolDispatcher;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;
import com.lannovio.android_gvbledevicesdk.manage.util.BluetoothUtil;

/**
 * service使用与交互
 */
public class BleService implements ScanListener {

    private final String logTag = "ServiceControl";
    /**
     * Static, so every BleService instance and the static notifyStatus share one status; it is
     * written by the scan callbacks, the broadcast receiver and reset.
     */
    public static ConnectStatus connectStatus = ConnectStatus.CONNECT_IDLE;
    /**
     * Also static: setCallback on any instance replaces the listener for all of them, and while it
     * is null, events only update connectStatus.
     */
    public static DeviceListener callback = null;
    //当前的context
    private Context context = null;
    //BluetoothService通信接口(操作句柄)
    private BluetoothService service = null;
    //扫描对象
    private BleScanner scanner = null;
    //获取成功的蓝牙设备
    private BluetoothDevice device;
    //连接超时
    private int timeoutMs = 5000;
    //是否执行过初始化操作
    private boolean initialized = false;
    //服务是否在启动过程中
    private boolean started = false;

    /**
     * 构造方法，传入参数为当前使用此服务的上下文
     *
     * @param cText 使用服务的客户端上下文
     */
    public BleService(Context cText) {
        // The context must be stored before registerStatusReceiver, which registers with
        // LocalBroadcastManager for this context; because registration happens here, release has
        // to be called even if startService never runs.
        this.context = cText;
        //开启广播接收
        registerStatusReceiver();
    }

    /*-------------------------------------服务操作方法---------------------------------*/

    /**
     * 开启后台服务
     */
    public void startService() {
        // With Bluetooth off nothing is created, so service and scanner keep their previous values
        // (null on a fresh instance) and the methods that use them need a later successful call.
        if (BluetoothUtil.isBluetoothEnabled()) {
            if (SdkConfig.serviceMode == 0) {
                //bindService请求创建或者绑定服务
                //与service进行双向通信
                Intent bindIntent = new Intent(context, BluetoothService.class);
                // bindService only starts the binding; service is filled in later by
                // onServiceConnected, and the returned flag is kept so release knows whether
                // unbindService is owed.
                started = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (SdkConfig.serviceMode == 1) {
                // In mode 1 the service object is built and initialized synchronously, so it is
                // usable as soon as this method returns; started stays false, so release does not
                // unbind. Any other mode creates no service but still creates the scanner.
                service = new BluetoothService();
                Intent bindIntent = new Intent(context, BluetoothService.class);
                context.startService(bindIntent);
                service.initialize();//初始化适配器
                BleCommands.setBluetoothService(service);
            }
            // Created in every mode once Bluetooth is on; onDeviceFound and onScanTimeout arrive
            // through this listener.
            scanner = new BleScanner();//新建扫描件服务
            scanner.setScanListener(this);//设置扫描设备监听
        }
    }

    /**
     * 开启扫描设备
     * */
    public void stopScan() {
        scanner.startScan();//开启扫描
    }

    /**
     * 复位
     */
    public boolean reset() {
        // Status goes back to idle before the scan is started, because onScanTimeout only reports
        // a timeout while the status is CONNECT_IDLE; the method always returns true.
        connectStatus = ConnectStatus.CONNECT_IDLE;
        stopScan();
        return true;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void closeConnection() {
        // Needs service to have been set by startService in mode 1 or by onServiceConnected in
        // mode 0.
        service.disconnect();
    }

    /**
     * Lets go of what the constructor and startService took: the status receiver and, in mode 0,
     * the binding.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        // started is true only after a successful bind in mode 0 and is cleared here, so a second
        // call does not unbind again.
        if (started) {
            context.unbindService(serviceConnection);
            started = false;
        }
    }
    /**
     * 打开蓝牙通知---心跳监测
     */
    public void enableNotification() {
        service.closeGatt();
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    /*-------------------------------------蓝牙交互方法---------------------------------*/
    /**
     * 帧指令发送
     */
    public int sendCommand(String command, String[] response) {
        //判空避免异常出现
        if (command == null) {
            // A null command is answered with -201 without touching response or the dispatcher.
            return -201;
        }
        // The dispatcher's return value is passed back unchanged, and the dispatcher is the one
        // that fills response.
        return ProtocolDispatcher.sendData(service, command, response);
    }

    public int sendBeanCommand(DeviceInfo3 deviceInfo3) {
        return BleCommands.queryDeviceInfo(deviceInfo3);
    }
    public int queryInfo(String[] response) {
        return BleCommands.readDeviceVersion(response);//查询设备版本信息
    }
    //参数是sn和mac
    public int sendParams(String sendSerialNum, String sendMacs) {
        return BleCommands.authenticateDevice(sendSerialNum, sendMacs);//认证设备
    }
    public int initDevice() {
        return BleCommands.readBatteryLevel();//读取电池电量
    }
    /**
     * 获取设备信息
     *
     * @return 设备信息对象实例
     */
    public DeviceInfo2 getDeviceInfo() {
        // One single-element array is reused as the out-parameter of every read, so each field
        // copies response[0] before the next read overwrites it; the reads' return codes are
        // discarded, and device must already have been set by onDeviceFound.
        String[] response = new String[1];
        DeviceInfo2 deviceInfo2 = new DeviceInfo2();
        deviceInfo2.name = device.getName();
        deviceInfo2.address = device.getAddress();
        BleCommands.readDeviceSerial(response);
        deviceInfo2.serialNo = response[0];
        BleCommands.readDeviceName(response);
        // Name and version arrive as hex and are decoded as GBK text, while serial number and type
        // are stored as returned.
        deviceInfo2.devName = BleDataUtil.hexToGbkString(response[0]);
        BleCommands.readDeviceType(response);
        deviceInfo2.obuType = response[0];
        BleCommands.readDeviceVersion(response);
        deviceInfo2.version = BleDataUtil.hexToGbkString(response[0]);
        return deviceInfo2;
    }

    /*-------------------------------------连接相关设置---------------------------------*/

    /**
     * 设置连接状态监听回调
     *
     * @param callback 状态监听对象
     */
    public void setCallback(DeviceListener callback) {
        // Assigns the static field, so the listener is shared by every instance.
        BleService.callback = callback;
    }


    //扫描到设备后回调
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        Log.e(logTag, "OnBleScanListener");
        // Scanning stops before the connection attempt, and the status becomes FOUND_DEVICE so
        // that a later onScanTimeout is ignored.
        scanner.stopScan();
        this.device = device;
        BleDataUtil.writeLog("设备扫描成功：FOUND_DEVICE");
        connectStatus = ConnectStatus.FOUND_DEVICE;
        connectDevice(device);//连接设备
    }

    //连接设备
    private void connectDevice(final BluetoothDevice device) {
        // The connect runs on its own thread so the scan callback returns at once; the timeout
        // timer is started before connect so it covers the whole attempt, and notifyStatus or the
        // connected and disconnected broadcasts cancel it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BleDataUtil.writeLog("开始连接");
                service.startConnectTimeout();//开启连接超时计时器
                service.connect(device.getAddress());
            }
        }).start();
    }

    //连接状态回调（交给客户端处理其他信息）
    public static void notifyStatus() {
        // The timer is cancelled even when no listener is set; callers set connectStatus first
        // because its current value is what onConnectError receives.
        BluetoothService.cancelTimeoutTimer();//取消连接超时计时器
        if (callback != null) {
            callback.onConnectError(connectStatus);//设置客户端蓝牙设备状态信息
        }
    }

    //扫描超时回调
    @Override
    public void onScanTimeout() {
        // Only an idle status is turned into SCAN_TIMEOUT, so a timeout that comes after a device
        // was found, or after any other state was reached, is not reported.
        if (connectStatus == ConnectStatus.CONNECT_IDLE) {
            Log.e(logTag, "扫描超时");
            BleDataUtil.writeLog("扫描超时");
            connectStatus = ConnectStatus.SCAN_TIMEOUT;
            notifyStatus();
        }
    }


    /*-------------------------------------内部实现---------------------------------*/

    /**
     * 监听service通信通道建立
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {//绑定服务时候被调用
            Log.e(logTag, "onServiceConnected-打开服务成功!");
            // The service is handed to BleCommands before initialize runs, so commands sent during
            // initialization already have a target.
            service = ((BluetoothService.LocalBinder) arg1).getService();
            //设置服务使用接口
            BleCommands.setBluetoothService(service);
            //执行初始化操作
            service.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {//解绑服务时候被调用
            // The service field is left as it was, so later calls still use the old reference.
            Log.i(logTag, "onServiceDisconnected-停止服务!");
        }

    };

    //蓝牙连接状态广播接收
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each known action sets connectStatus; only the connected and disconnected cases also
            // cancel the timeout and call the listener.
            switch (intent.getAction()) {
                case "com.lannovio.newblesdk.service.ACTION_GATT_CONNECTED"://gatt连接成功
                    Log.e(logTag, "连接成功！");
                    BluetoothService.cancelTimeoutTimer();
                    // Repeated connected broadcasts are absorbed here: the listener and
                    // setBluetoothService run only on the transition into CONNECT_ALREADY.
                    if (connectStatus != ConnectStatus.CONNECT_ALREADY) {
                        connectStatus = ConnectStatus.CONNECT_ALREADY;//连接已经建立
                        if (callback != null) {
                            // The 400 ms pause runs on the receiver's thread, which is the main
                            // thread for LocalBroadcastManager, before onConnectSuccess is delivered.
                            BleDataUtil.sleepMillis(400L);
                            BleDataUtil.writeLog("连接成功:CONNECT_ALREADY");
                            callback.onConnectSuccess();
                        }
                        // Runs even when no listener is set.
                        BleCommands.setBluetoothService(service);//设置蓝牙设备服务
                    }
                    break;
                case "com.lannovio.newblesdk.service.ACTION_GATT_DISCONNECTED"://gatt断开连接
                    Log.e(logTag, "断开连接！");
                    BluetoothService.cancelTimeoutTimer();
                    BleDataUtil.writeLog("断开连接:ACTION_GATT_DISCONNECTED");
                    // Unlike the connected case there is no guard, so every disconnected broadcast
                    // sets DISCONNECTED and calls onDisconnected.
                    connectStatus = ConnectStatus.DISCONNECTED;
                    if (callback != null) {
                        callback.onDisconnected();
                    }
                    break;
                case "com.bluetooth.manage.ACTION_FIND_DEVICE"://发现设备
                    connectStatus = ConnectStatus.FOUND_DEVICE;//设备已发现
                    break;
                case "com.bluetooth.manage.ACTION_SCAN_TIMEOUT"://扫描超时
                    connectStatus = ConnectStatus.SCAN_TIMEOUT;//扫描设置超时
                    break;
                case "com.lannovio.newblesdk.service.ACTION_GATT_SERVICES_DISCOVERED"://查找到UUID
                    BleDataUtil.writeLog("搜索到服务：SERVICES_DISCOVERED");
                    connectStatus = ConnectStatus.SERVICES_DISCOVERED;
                    break;
                // This action and any action not listed leave the status unchanged.
                case "com.bluetooth.manage.EXTRA_DATA":
                default:
                    break;
            }
        }
    };

    //注册广播
    private void registerStatusReceiver() {
        // Only actions added here reach onReceive; ACTION_GATT_SERVICES is registered but has no
        // case, so it falls through to default.
        final IntentFilter statusIntentFilter = new IntentFilter();

        statusIntentFilter.addAction("com.lannovio.newblesdk.service.ACTION_GATT_CONNECTED");
        statusIntentFilter.addAction("com.lannovio.newblesdk.service.ACTION_GATT_DISCONNECTED");
        statusIntentFilter.addAction("com.lannovio.newblesdk.service.ACTION_GATT_SERVICES");
        statusIntentFilter.addAction("com.lannovio.newblesdk.service.ACTION_GATT_SERVICES_DISCOVERED");
        statusIntentFilter.addAction("com.bluetooth.manage.ACTION_FIND_DEVICE");
        statusIntentFilter.addAction("com.bluetooth.manage.ACTION_SCAN_TIMEOUT");
        //注册本地广播
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, statusIntentFilter);
        Log.i(logTag, "广播注册");
    }

}
