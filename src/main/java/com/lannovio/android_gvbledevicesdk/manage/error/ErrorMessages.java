/*
 * Maps an integer result code from the SDK to a fixed Chinese description through one static
 * switch, and any code it does not list gets a default "undefined" text, so the result is never
 * null.
 */
package com.lannovio.android_gvbledevicesdk.manage.error;

public class ErrorMessages {

    /**
     * 根据错误码获取描述信息
     */
    public static String getErrorMessage(int errorCode) {
        String errorStr;
        switch (errorCode) {

            // The two positive codes are checked here alongside the negative SDK codes, and both
            // go through the same lookup.
            case 25600:
                errorStr = "标志状态位未变";
                break;

            case -301:
                errorStr = "cos指令失败";
                break;

            case -201:
                errorStr = "参数为空";
                break;

            // BleCommands.sendCommand returns -202 when TLV packing of its input fails.
            case -202:
                errorStr = "输入的参数有误";
                break;

            case -204:
                errorStr = "解析参数有误";
                break;

            case -203:
                errorStr = "输出的参数有误";
                break;

            // Zero is the success value that every BleCommands method returns.
            case 0:
                errorStr = "成功";
                break;

            case -13:
                errorStr = "BluetoothGatt == null";
                break;

            case -12:
                errorStr = "蓝牙服务对象为NULL";
                break;

            case -11:
                errorStr = "蓝牙服务类未启动";
                break;

            case -10:
                errorStr = "蓝牙地址格式不对";
                break;

            case -14:
                errorStr = "BluetoothGattService == null";
                break;

            case -15:
                errorStr = "BluetoothGattCharacteristic == null";
                break;

            case -101:
                errorStr = "发送数据超时";
                break;

            case -102:
                errorStr = "接收数据超时";
                break;

            case -1001:
                errorStr = "蓝牙连接失败";
                break;

            case 37634:
                errorStr = "MAC不正确";
                break;

            // This also covers status bytes parsed from device replies that have no entry here.
            default:
                errorStr = "未定义";
                break;

        }

        return errorStr;
    }

}
