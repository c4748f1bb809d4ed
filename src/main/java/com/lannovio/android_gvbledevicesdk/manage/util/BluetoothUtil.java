/*
 * Reports whether the device's default Bluetooth adapter exists and is switched on. It also turns
 * a byte range into two table characters per byte, with the same steps as
 * BleDataUtil.hexBytesToGbk.
 */
package com.lannovio.android_gvbledevicesdk.manage.util;

import android.bluetooth.BluetoothAdapter;

import java.io.UnsupportedEncodingException;

/**
 * 蓝牙单元
 */
public class BluetoothUtil {

    /**
     * Static and overwritten on each isBluetoothEnabled call, so it holds only the adapter from
     * the latest check.
     */
    private static BluetoothAdapter adapter;// 蓝牙适配器

    /**
     * 获取当前蓝牙是否为打开状态
     * @return true=打开 false=关闭
     */
    public static boolean isBluetoothEnabled(){
        // getDefaultAdapter returns null on a device without Bluetooth, which is reported as
        // disabled.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null && adapter.isEnabled()){
            return true;
        }else{
            return false;
        }
    }


    public static String hexBytesToGbk(byte[] dataBuffer, int start, int len){
        String result = null;

        byte[] hexASCIIBuffer = new byte[len * 2];
        byte[] table = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
                0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
        int pos = 0;

        // A len of zero or less returns null; otherwise start + len must lie inside dataBuffer.
        if(len > 0){

            for(int i = 0; i < len; i++){
                int tmpData = 0;
                if (dataBuffer[start] >= 0)
                    tmpData = dataBuffer[start];
                else
                    tmpData = 256 + dataBuffer[start];    // 无符号字节数据转换为整型数据
                start++;
                int tmpTableIndex = tmpData >> 4;

                hexASCIIBuffer[pos++] = table[tmpTableIndex];
                hexASCIIBuffer[pos++] = table[tmpData & 0x0f];
            }

            try {
                result = new String(hexASCIIBuffer, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

}
