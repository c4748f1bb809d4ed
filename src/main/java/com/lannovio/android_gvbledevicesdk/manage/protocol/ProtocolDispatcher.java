/*
 * Routes outgoing data and incoming notifications to one of two transceivers, chosen by the
 * service's indication mode: 0 selects BleTransceiver and 1 selects NotifyTransceiver.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import com.lannovio.android_gvbledevicesdk.manage.service.BluetoothService;

public class ProtocolDispatcher {
    /**
     * Returns -12 for a null service and -50 for null or empty data. For mode 0 or 1 it returns
     * that transceiver's status; any other mode sends nothing and returns 0.
     */
    public static int sendData(BluetoothService mService, String data, String [] ret_string) {
        int    stat = 0;

        if (mService == null) {
            return -12;
        }

        if ((data == null) || (data.equals(""))) {
            return -50;
        }

        switch (mService.getIndicationMode()) {
            case 0:
                stat = BleTransceiver.getInstance(mService).sendCommand(data, ret_string);
                break;

            case 1:
                stat = NotifyTransceiver.getInstance(mService).send(data, ret_string);
                break;

            default:
                break;
        }

        return stat;
    }

    /**
     * Packets arriving while the mode is neither 0 nor 1 are dropped; otherwise the packet goes to
     * that mode's transceiver.
     */
    public static void onReceive(BluetoothService mService, byte data[]) {
        switch (mService.getIndicationMode()) {
            case 0:
                BleTransceiver.getInstance(mService).onDataReceived(data);
                break;

            case 1:
                NotifyTransceiver.getInstance(mService).onReceive(data);
                break;

            default:
                break;
        }
    }
}
