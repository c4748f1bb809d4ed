/*
 * Wraps device requests built by CommandBuilder, sends them through ProtocolDispatcher on the one
 * static BluetoothService, and turns each hex reply into an int result plus outputs written into
 * caller-supplied one-element arrays. setBluetoothService must run before any command, because
 * every method passes the stored field. A nonzero result from sendData is returned unchanged.
 * Otherwise most methods read hex characters 2–4 of the reply as a base-16 status byte, where 0
 * means success, and take their payload from character 10 onward.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo3;
import com.lannovio.android_gvbledevicesdk.manage.service.BluetoothService;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;

public class BleCommands {

    /**
     * 蓝牙服务
     */
    private static BluetoothService bluetoothService = null;

    /**
     * 设置蓝牙服务
     */
    public static void setBluetoothService(BluetoothService btService) {
        bluetoothService = btService;
    }

    /**
     * 发送指令：P3为0时将多条指令按TLV打包发送，P3为1时直接发送DataIn[0]
     */
    public static int sendCommand(int P3, int command, String[] DataIn, int nCmdlen, String[] response) {
        int ret = 0;
        String recvDataStr = "";
        String dataStr = "";
        // With P3 0, the first nCmdlen entries of DataIn are packed as TLV before framing. With P3
        // 1, only DataIn[0] is sent as given.
        if(0 == P3){
            dataStr = BleDataUtil.buildTlvHexString(nCmdlen, DataIn);
            if (dataStr == null) {
                return -202;
            }
            dataStr = CommandBuilder.dataFrameCommand(P3, command, dataStr);
        }else if(1 == P3){
            dataStr = CommandBuilder.dataFrameCommand(P3, command, DataIn[0]);
        }

        // The dispatcher writes the full reply hex into output[0] when it returns 0.
        String output[] = new String[1];
        ret = ProtocolDispatcher.sendData(bluetoothService, dataStr, output);

        if(0 == ret){
            recvDataStr = output[0];
            // The status is one byte. For example, a reply starting "0105" gives "05" = 5, which
            // is returned as the result.
            String status = recvDataStr.substring(2, 4);
            ret = Integer.valueOf(status, 16);
            if (0 == ret) {
                // This skips the five-byte (10 hex character) reply header before the TLV data.
                recvDataStr = recvDataStr.substring(10);
				if(0 == P3){
					// The response array must hold at least nCmdlen slots, one for each TLV entry.
					BleDataUtil.parseTlvPacket(recvDataStr, nCmdlen, response);
					// Only status word 0x9000 is turned into 0. Any other status word is returned
					// to the caller unchanged.
					ret = BleDataUtil.parseStatusWord(nCmdlen, response);
                    // 状态字 9000 表示成功
                    if (ret == 0x9000) {
                        for(int i=0; i<nCmdlen; i++){
                            Log.i("BleApi", "response[" + i + "] " + response[i]);
                        }
                        ret = 0;
                    }
                }else{
                    // In raw mode the caller gets the reply minus its first two bytes, which is
                    // everything after the status byte.
                    response[0] = output[0].substring(4, output[0].length());
                    ret = 0;
                }
            }
        }

        return ret;
    }

    /**
     * The reply status byte is not checked here. Everything after the first two bytes is handed to
     * DeviceInfo3.parse.
     */
    public static int queryDeviceInfo(DeviceInfo3 deviceInfo) {
        int ret = 0;
        String sendStr = CommandBuilder.initCommand();
        String strRecvInfo[] = new String[1];
        ret = ProtocolDispatcher.sendData(bluetoothService, sendStr, strRecvInfo);
        if (ret == 0) {
            String strRecvTemp = strRecvInfo[0];
            strRecvTemp = strRecvTemp.substring(4);
            deviceInfo.parse(strRecvTemp);
        }

        return ret;
    }

    public static int readDeviceVersion(String[] deviceVersion) {
        int ret = 0;
        // The first argument selects which item is read. The other read methods in this class pass
        // 1, 2, 3 and 7.
        String sendStr = CommandBuilder.setChannelCommand(0, 0);
        String strRecvInfo[] = new String[1];
        ret = ProtocolDispatcher.sendData(bluetoothService, sendStr, strRecvInfo);
        if (ret == 0) {
            String status = strRecvInfo[0].substring(2, 4);
            ret = Integer.valueOf(status, 16);
            if (ret != 0) {
                // When the status is nonzero, the whole raw reply is returned so the caller can
                // inspect it.
                deviceVersion[0] = strRecvInfo[0];
            } else {
                deviceVersion[0] = strRecvInfo[0].substring(10).trim();
            }
        }

        return ret;

    }

    public static int readDeviceSerial(String[] serialNumber) {
        int ret = 0;
        String sendStr = CommandBuilder.setChannelCommand(1, 0);
        String strRecvInfo[] = new String[1];
        ret = ProtocolDispatcher.sendData(bluetoothService, sendStr, strRecvInfo);
        if (ret == 0) {
            String status = strRecvInfo[0].substring(2, 4);
            ret = Integer.valueOf(status, 16);
            if (ret != 0) {
                serialNumber[0] = strRecvInfo[0];
            } else {
                // A reply shorter than 10 characters is returned whole, because substring(10)
                // would throw on it.
                serialNumber[0] = strRecvInfo[0].length() < 10 ? strRecvInfo[0] : strRecvInfo[0].substring(10);
            }
        }
        return ret;

    }

    public static int readDeviceType(String[] deviceType) {
        int ret = 0;
        String sendStr = CommandBuilder.setChannelCommand(2, 0);
        String strRecvInfo[] = new String[1];
        ret = ProtocolDispatcher.sendData(bluetoothService, sendStr, strRecvInfo);
        if (ret == 0) {
            String status = strRecvInfo[0].substring(2, 4);
            ret = Integer.valueOf(status, 16);
            if (ret != 0) {
                deviceType[0] = strRecvInfo[0];
            } else {
                // Only one byte, hex characters 10–12, is taken as the type.
                deviceType[0] = strRecvInfo[0].substring(10, 12);
            }
        }
        return ret;

    }

    public static int readBatteryLevel() {
        int ret = 0;
        String sendStr = CommandBuilder.setChannelCommand(3, 0);
        String strRecvInfo[] = new String[1];
        ret = ProtocolDispatcher.sendData(bluetoothService, sendStr, strRecvInfo);
        if (ret == 0) {
            String status = strRecvInfo[0].substring(2, 4);
            // Only the status byte is returned, and any payload in the reply is not read.
            ret = Integer.valueOf(status, 16);
        }
        return ret;

    }

    public static int authenticateDevice(String serialNumber, String token) {
        int ret = 0;
        // The serial number and token are sent as one concatenated string under config type 2.
        String sendData = CommandBuilder.configCommand(2, serialNumber + token);
        String strRecvInfo[] = new String[1];

        ret = ProtocolDispatcher.sendData(bluetoothService, sendData, strRecvInfo);
        if (ret == 0) {

            byte[] bytesData = BleDataUtil.parseHexStrict(strRecvInfo[0]);
            // The result is byte 5 of the decoded reply, i.e. hex characters 10–12. Because Java
            // bytes are signed, 0x9A comes back as -102.
            ret = bytesData[5];
            Log.e("intAuthDev", "ret:" + ret);
        }

        return ret;
    }

    public static int readDeviceName(String[] deviceName) {
        int ret = 0;
        String sendData = CommandBuilder.setChannelCommand(7, 0);
        String strRecvInfo[] = new String[1];
        ret = ProtocolDispatcher.sendData(bluetoothService, sendData, strRecvInfo);
        if (ret == 0) {
            String status = strRecvInfo[0].substring(2, 4);
            ret = Integer.valueOf(status, 16);
            if (ret != 0) {
                deviceName[0] = strRecvInfo[0];
            } else {
                deviceName[0] = strRecvInfo[0].substring(10);
            }
        }
        return ret;

    }
}
