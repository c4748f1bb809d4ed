/*
 * Wraps a device reached through DeviceManager so it can serve as a CardChannel. The constructor
 * copies serial, version, card key, type, model and ID when getDeviceInfo returns non-null. The
 * constructor, transmit and prepare each request a DeviceInfo3 whose content is not kept.
 * authenticate runs device authentication only for versions containing V5.0.0, and transmitHex
 * sends one command through sendCosCommand and returns the reply without its last two bytes. getSn
 * falls back once to the surface number when the stored serial is too short, and the last three
 * methods pass straight through to the manager.
 */
package com.solnorix.etcobureader.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.api.DeviceManager;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo2;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo3;
import com.lannovio.android_gvbledevicesdk.manage.bean.ResultInfo;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

@SuppressLint("NewApi")
public class JinYNewObuReader extends ObuReader implements CardChannel {
    private String cardKey;
    private String obuModel;
    private String obuType = "";
    /**
     * Cleared after the first surface-number lookup in getSn, so that lookup runs at most once per
     * instance.
     */
    private boolean snPending = true;
    JinYNewObuReader(Context context, DeviceManager device) {
        super(context);
        this.manager = device;
        snPending = true;
        DeviceInfo2 info = manager.getDeviceInfo();
        if (info != null) {
            sn = info.serialNo;
            version = info.version;
            cardKey = info.cardKey;
            obuType = info.obuType;
            obuModel = info.obuModel;
            obuId = info.obuId;
        }
        DeviceInfo3 device3 = new DeviceInfo3();
        manager.readDeviceInfo(device3);
    }

    @Override
    public boolean isSpecialSn() {
        return false;
    }

    @Override
    public byte[] transmit() throws Exception {
        // Errors from the info request are printed and swallowed, and an empty array is returned
        // either way.
        try {
            DeviceInfo3 device3 = new DeviceInfo3();
            manager.readDeviceInfo(device3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    public void prepare() throws Exception {
        super.prepare();
        DeviceInfo3 device3 = new DeviceInfo3();
        manager.readDeviceInfo(device3);
    }

    @Override
    public int authenticate() {
        int ret = 0;
        logEvent("version:" + version, "apduAuth","JinYNewObuReader", 106000);
        // The result code goes to authStatus, and an exception becomes -1. Any other version sets
        // authStatus to 0 and returns 0 without contacting the device.
        if (isVersion5()) {
            try {
                int auth = 0;
                auth = manager.authDevice("BB7B", "CD304676").getCode();
                ret = auth;
            } catch (Exception ex) {
                ex.printStackTrace();
                ret = -1;
            }
            authStatus = ret;
            if (ret != 0) {
                logEvent("intAuthDev:" + ret, "apduAuth","JinYNewObuReader", 103000);
            }
        } else {
            authStatus = 0;
        }
        return ret;
    }

    private boolean isVersion5() {
        return version.contains("V5.0.0");
    }

    @Override
    public byte[] transmitHex(String apdu) throws Exception {
        byte[] data = null;
        if (apdu != null && apdu.length() > 0) {
            int apduCode = 100000;
            if (apdu.startsWith("0020")
                    || apdu.startsWith("888888")
                    || apdu.startsWith("123456")
                    || apdu.startsWith("313233343536")) {
                apduCode = 100020;
            }
            logEvent(maskApdu(apdu), "apduSend","JinYNewObuReader", apduCode);

            Log.i(JinYNewObuReader.class.getSimpleName(), "apdu  =  " + maskApdu(apdu));
            // sendCosCommand writes the reply into the one-slot array, and the returned ResultInfo
            // carries the code checked below.
            String[] result = new String[1];
            ResultInfo info = manager.sendCosCommand(0, 1, new String[] {apdu}, 1, result);
            String recv = result[0];
            int code = info.getCode();
            // Code 0x6A83 or 0x6983 logs a read failure and throws ApduException with that code
            // before any other check.
            if (code == 0x6A83) {
                logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                logEvent("6A83", "apduRecv","JinYNewObuReader", 106083);
                throw new ApduException("6A83");
            } else if (code == 0x6983) {
                logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                logEvent("6983", "apduRecv","JinYNewObuReader", 106983);
                throw new ApduException("6983");
            }

            Log.i(JinYNewObuReader.class.getSimpleName(), "apdu  recv=  " + recv);
            // For these two exact commands a null reply throws ApduException(600), even when the
            // code is 0.
            if (apdu.equals("0020000006313233343536") || apdu.equals("0020000003123456")) {
                if (recv == null) {
                    throw new ApduException(600);
                }
            }

            // Any other non-zero code throws a plain Exception whose text holds the masked
            // command, code, message and data.
            if (code != 0) {
                logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                logEvent(info.getMessage(), "apduRecv","JinYNewObuReader", code);
                throw new Exception("apdu:" + maskApdu(apdu) + "=code:" + info.getCode() + "=msg:" + info.getMessage() + "=data:" + info.getData());
            }
            logEvent(recv, "apduRecv","JinYNewObuReader", 100000 + 9000);
            // Nothing is stripped from the front: "AABB9000" gives AA BB, while a one-byte reply
            // is returned whole.
            data = ByteUtils.hexToBytes(recv);
            if (data.length > 1) {
                byte[] tmpData = ByteUtils.hexToBytes(recv);
                ByteBuilder builder = new ByteBuilder();
                builder.append(tmpData, 0, tmpData.length - 2);
                data = builder.toBytes();
            } else {
                data = ByteUtils.hexToBytes(recv);
            }
        }
        return data;
    }

    @Override
    public String getSn() {
        // A null serial or one of ten characters or fewer, such as "1234567890", triggers the
        // lookup; eleven or more characters are returned as stored.
        if (sn == null || sn.length() <= 10) {
            if (snPending) {
                try {
                    // sn is declared as a String, so this call resolves to the Object overload of
                    // logEvent.
                    logEvent("etc_data", "label_obu_blue_sdk", "key_get_yue_fk_sn_f1", sn);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String[] CID = new String[1];
                ResultInfo info = manager.getDeviceSurfaceNo(CID);
                // sn is replaced only when the lookup reports code 0, and a second event is logged
                // if it is still null or ten characters or fewer.
                if (info != null && info.getCode() == 0) {
                    sn = info.getData();
                }
                if (sn == null || sn.length() <= 10) {
                    try {
                        logEvent("etc_data", "label_obu_blue_sdk", "key_get_yue_fk_sn_f2", sn);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                snPending = false;
            }
        }
        return sn;
    }

    private static String maskApdu(String apdu) {
        if (apdu.startsWith("0020")) {
            return apdu.length() > 10 ? apdu.substring(0, 10) + "**" : apdu;
        }
        if (apdu.startsWith("888888") || apdu.startsWith("123456") || apdu.startsWith("313233343536")) {
            return "**";
        }
        return apdu;
    }

    /**
     * This and the next two methods hand their arguments to the manager unchanged and return its
     * ResultInfo.
     */
    public ResultInfo sendCosCommand(int CLA, int ACK, String[] CAPDU, int size, String[] RAPDU) {
        return manager.sendCosCommand(CLA, ACK, CAPDU, size, RAPDU);
    }

    public ResultInfo authStep1(String terminalNo, String[] result) {
        return manager.authStep1(terminalNo, result);
    }

    public ResultInfo authStep2(String authInfo, String SAMNo, String SAMTermID, String SAMVersion, String SAMCertify, String terminalNo) {
        return manager.authStep2(authInfo, SAMNo, SAMTermID, SAMVersion, SAMCertify, terminalNo);
    }

}
