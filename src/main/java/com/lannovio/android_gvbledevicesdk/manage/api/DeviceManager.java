/*
 * Wraps one shared BleService in calls that return a ResultInfo holding a numeric code, a data
 * string and a Chinese message. The calls cover connection checks, authentication, device init,
 * serial reads, raw COS commands and disconnect. init must run first: it builds and starts the
 * static service that every instance then shares, and most calls return the -11 result while it is
 * null. Results are written into one ResultInfo field that the private builders also fill, so an
 * object returned earlier can change when a later call reuses that field instead of replacing it.
 */
package com.lannovio.android_gvbledevicesdk.manage.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.listener.DeviceListener;
import com.lannovio.android_gvbledevicesdk.manage.bean.ConnectStatus;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo2;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo3;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInitInfo;
import com.lannovio.android_gvbledevicesdk.manage.bean.FunctionStatus;
import com.lannovio.android_gvbledevicesdk.manage.bean.ResultInfo;
import com.lannovio.android_gvbledevicesdk.manage.error.ErrorMessages;
import com.lannovio.android_gvbledevicesdk.manage.protocol.BleCommands;
import com.lannovio.android_gvbledevicesdk.manage.protocol.CommandBuilder;
import com.lannovio.android_gvbledevicesdk.manage.service.BleService;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;

public class DeviceManager {
    
    /**
     * Shared by every public method and the three private builders; each call returns this same
     * reference unless it first swaps in a new one.
     */
    private ResultInfo result;
    private final String logTag = "GVObuSDK";
    /**
     * Static, so every DeviceManager instance drives the same BLE connection; only init replaces
     * it.
     */
    private static BleService service = null;
    private DeviceListener listener = null;
    private FunctionStatus functionStatus = null;

    public DeviceManager()
    {
        // checkConnection and resetSession replace it with a new one; the other methods write
        // into the existing object.
        result = new ResultInfo();
    }

    /**
     * Tears down any previous service before building the new one, calling release and then
     * closeConnection. A failure in closeConnection is only logged, so a new service is still
     * created and started.
     */
    public void init(Context ctx) {
        if (service != null) {
            service.release();
            try {
                service.closeConnection();
            } catch (Exception e) {
                Log.e(logTag, "closeConnection: " + e.getMessage());
            }
        }
        service = new BleService(ctx);
        service.startService();
        BleDataUtil.ensureLogDirectory();
    }

    public ResultInfo checkConnection()
    {
        // A fresh object, so a caller holding the result of an earlier call does not see it
        // overwritten here.
        result = new ResultInfo();
        try {
            if(service == null){
                return nullServiceResult();
            }
            if(isConnected()) {
                result.setCode(0);
                result.setData("00");
                result.setMessage("设备连接成功");
            } else {
                result.setCode(-1001);
                result.setMessage(ErrorMessages.getErrorMessage(-1001));
                // Not connected and no connect under way: scan and connect; the outcome reaches the listener.
                ConnectStatus cs = service.getConnectStatus();
                // reset is skipped in these three states, so an attempt that has already found the
                // device or opened GATT is not restarted by repeated polling.
                if (cs != ConnectStatus.FOUND_DEVICE && cs != ConnectStatus.CONNECT_GATT && cs != ConnectStatus.SERVICES_DISCOVERED) {
                    service.reset();
                }
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            // Any exception reports the same -1001 code as "not connected", with data "ERROR" and
            // the exception text as the message.
            return buildErrorResult(-1001, "ERROR", e.getMessage());
        }
        return result;
    }

    public BluetoothDevice getConnectedDevice(){
        BluetoothDevice device = null;
        try {
            if(service != null)
            {
                device = service.getDevice();
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        
        return device;
    }

    public ResultInfo authenticateDevice(String id, String key)
    {
        try {
            if(service == null){
                return nullServiceResult();
            }
            // sendParams returns 0 on success; any other value is passed through as the result
            // code and looked up in ErrorMessages.
            int code = service.sendParams(id, key);
            result.setCode(code);
            if(code == 0)
            {
                result.setMessage("设备认证成功！");
            } else {
                result.setMessage("设备认证失败: " + ErrorMessages.getErrorMessage(code));
            }
        } catch (Exception ex) {
            return buildErrorResult(-1010, "", ex.getMessage());
        }
        return result;
    }
    
    public ResultInfo authDevice(String id, String key) {
        return authenticateDevice(id, key);
    }

    /**
     * Expects init to have run, since it calls the service directly; the return value is the
     * service's code unchanged.
     */
    public int readDeviceInfo(DeviceInfo3 info) {
        return service.sendBeanCommand(info);
    }

    /**
     * Only CONNECT_ALREADY counts as connected; the in-progress states, a null service or an
     * exception all give false.
     */
    public boolean isConnected()
    {
        boolean isConnected = false;
        try {
            if(service != null){
                if(service.getConnectStatus() == ConnectStatus.CONNECT_ALREADY){
                    isConnected = true;
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage());
        }
        return isConnected;
    }
    
    public ResultInfo resetSession()
    {
        result = new ResultInfo();
        // Resets the status field shared through BleService before calling the service, and
        // expects init to have run.
        BleService.connectStatus = ConnectStatus.CONNECT_IDLE;
        service.enableNotification(); // closes the GATT
        return result;
    }

    // 设备初始化
    public ResultInfo initDevice(DeviceInitInfo devInfo)
    {
        try {
            // A null devInfo is rejected with -201 before the service is checked; past that check
            // devInfo is not read.
            if (devInfo == null) {
                return buildSimpleError(-201, "NULL");
            }
            if (service == null) {
                return nullServiceResult();
            }

            int rtn = service.initDevice();
            if (rtn == 0) {
                result.setCode(rtn);
                result.setData("");
                result.setMessage("设备初始化成功！");
            } else {
                result.setCode(rtn);
                String aderr = "[";
                // Positive codes are shown in hex through intToBigEndianHex and negative ones in
                // decimal, both inside brackets ahead of the looked-up message, matching the
                // format buildErrorResult uses.
                if (rtn > 0) {
                    aderr += BleDataUtil.intToBigEndianHex(rtn);
                } else {
                    aderr += rtn;
                }
                aderr += "]-设备初始化失败：" + ErrorMessages.getErrorMessage(rtn);
                result.setData("ERROR");
                result.setMessage(aderr);
            }
        } catch (Exception ex) {
            return buildErrorResult(-1001, "ERROR", ex.getMessage());
        }
        return result;
    }

    /**
     * SN must be a non-null array with at least one slot: readDeviceSerial fills SN[0] with hex,
     * and the catch block also reads SN[0].
     */
    public ResultInfo getDeviceSurfaceNo(String[] SN)
    {
        try {
            if (service == null) {
                return nullServiceResult();
            }
            int rtn = BleCommands.readDeviceSerial(SN);
            result.setCode(rtn);
            if (rtn == 0) {
                // On success the hex in SN[0] is decoded to bytes and then read as text with the
                // platform default charset. On failure the raw SN[0] is returned as data.
                byte[] SNbuf = BleDataUtil.hexToBytes(SN[0]);
                String obuSN = new String(SNbuf);
                result.setData(obuSN);
                result.setMessage("获取设备表面号成功！");
            } else {
                result.setData(SN[0]);
                result.setMessage("获取设备表面号失败: " + ErrorMessages.getErrorMessage(rtn));
            }
        } catch (Exception ex) {
            return buildErrorResult(-1002, SN[0], ex.getMessage());
        }
        return result;
    }

    public ResultInfo disconnectBluetooth()
    {
        try {
            if(service == null) {
                return nullServiceResult();
            }
            service.closeConnection();
            int rtn = 0;
            result.setCode(rtn);
            if (rtn == 0)
            {
                result.setMessage("断开设备蓝牙连接成功！");
            }
            else
            {
                result.setMessage("断开设备蓝牙连接失败: " + ErrorMessages.getErrorMessage(rtn));
            }
            // The shared status is set to idle after closeConnection returns; if closeConnection
            // throws, the status is left unchanged and -1005 is returned.
            BleService.connectStatus = ConnectStatus.CONNECT_IDLE;
        } catch (Exception ex) {
            return buildErrorResult(-1005, "", ex.getMessage());
        }
        return result;
    }

    public ResultInfo sendCosCommand(int Sec_Level, int Model, String[] send, int inDataLen, String[] recv)
    {
        try {
            if(service == null) {
                return nullServiceResult();
            }
            // Goes through the static BleCommands, not the service field, so the null check above
            // only gates the call.
            int rtn = BleCommands.sendCommand(Sec_Level, Model, send, inDataLen, recv);
            if (rtn == 0)
            {
                result.setCode(rtn);
                result.setData("");
                result.setMessage("COS发送指令成功！");
            } else {
                // A non-zero return yields a result whose message comes only from ErrorMessages,
                // with empty data.
                return buildSimpleError(rtn, "");
            }
        } catch (Exception ex) {
            return buildErrorResult(-1101, "COS发送指令失败！", ex.getMessage());
        }
        return result;
    }

    public ResultInfo authStep1(String appID, String[] rndCOS)
    {
        try {
            if(service == null) {
                return nullServiceResult();
            }
            // indexedCommand with index 0 wraps the appID; the device reply lands in rndCOS[0],
            // which the caller must supply as an array of length one or more, and is returned as
            // data whether or not the call succeeded.
            String command = CommandBuilder.indexedCommand(0, appID);
            int rtn = service.sendCommand(command, rndCOS);
            result.setCode(rtn);
            if (rtn == 0)
            {
                result.setData(rndCOS[0]);
                result.setMessage("设备认证步骤1成功！");
            } else {
                result.setData(rndCOS[0]);
                result.setMessage(ErrorMessages.getErrorMessage(rtn));
            }
        } catch (Exception ex) {
            return buildErrorResult(-1101, "COS发送指令失败！", ex.getMessage());
        }
        return result;
    }

    public ResultInfo authStep2(String authType, String payloadLen, String resultCode, String dataLen, String rndOBU, String post)
    {
        try {
            if(service == null) {
                return nullServiceResult();
            }
            // The six fields are joined in this order with no separators, so each must already be
            // formatted to the width the device expects before indexedCommand wraps them with
            // index 1.
            String cmd = String.format("%s%s%s%s%s%s", authType, payloadLen, resultCode, dataLen, rndOBU, post);
            cmd = CommandBuilder.indexedCommand(1, cmd);
            String[] out = new String[1];
            Log.e(logTag, "commands:" + cmd);
            int rtn = service.sendCommand(cmd, out);
            result.setCode(rtn);
            if (rtn == 0)
            {
                result.setData(out[0]);
                result.setMessage("设备认证步骤2成功！");
            } else {
                result.setData(out[0]);
                result.setMessage(ErrorMessages.getErrorMessage(rtn));
            }
        } catch (Exception ex) {
            return buildErrorResult(-1101, "COS发送指令失败！", ex.getMessage());
        }
        return result;
    }

    public DeviceInfo2 getDeviceInfo()
    {
        DeviceInfo2 ret = null;
        if(service != null) {
            ret = service.getDeviceInfo();
        }
        return ret;
    }

    private ResultInfo nullServiceResult(){
        result = buildErrorResult(-11, "NULL", ErrorMessages.getErrorMessage(-11));
        return result;
    }

    /**
     * Positive codes get a "[hex]-" prefix built by intToBigEndianHex; zero and negative codes
     * keep rawMessage as it is.
     */
    private ResultInfo buildErrorResult(int code, String responseText, String rawMessage) {
        result.setCode(code);
        result.setData(responseText);
        if (code > 0) {
            result.setMessage("[" + BleDataUtil.intToBigEndianHex(code) + "]-" + rawMessage);
        } else {
            result.setMessage(rawMessage);
        }
        return result;
    }

    private ResultInfo buildSimpleError(int code, String responseText) {
        result.setCode(code);
        result.setData(responseText);
        result.setMessage(ErrorMessages.getErrorMessage(code));
        return result;
    }

    /**
     * Forwards straight to the service, so init must be called before a listener can be set.
     */
    public void setListener(DeviceListener listener){
        service.setCallback(listener);
    }
}
