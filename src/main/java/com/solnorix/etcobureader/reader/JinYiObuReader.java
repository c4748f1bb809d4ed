/*
 * Wraps an ObuDevice so it can serve as a CardChannel. The constructor caches serial and version
 * and flags serials starting with 4402, which isSpecialSn reports. authenticate decides from the
 * version string whether to run device authentication, and transmit sends a one-byte command and
 * ignores the reply. transmitHex checks the Bluetooth acknowledgement status from BleManager
 * before sending and reads the device's CommStatus after it. readCardRecords fetches transaction
 * records in one SDK call and packs them with encodeRecord into fixed-width bytes.
 */
package com.solnorix.etcobureader.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lannovio.bluetooth.manage.BleManager;
import com.obu.api.ObuDevice;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etcobureader.utils.ObuAckException;
import com.solnorix.etc.constanct.ObuAckStatusCode;

import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CommStatus;
import etc.obu.data.DeviceInfo;
import etc.obu.data.ServiceStatus;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class JinYiObuReader extends ObuReader implements CardChannel {
    private boolean specialSn = false;
    JinYiObuReader(Context context, ObuDevice device) {
        super(context);
        this.device = device;
        DeviceInfo info = this.device.getDeviceInfo();
        if (info != null) {
            sn = info.serialNo;
            version = info.version;
            // Only the prefix 4402 sets the flag, and it stays false when getDeviceInfo returns
            // null.
            if (sn.startsWith("4402")) {
                specialSn = true;
            }
        }
    }

    @Override
    public boolean isSpecialSn() {
        return specialSn;
    }

    @Override
    public int authenticate() {
        int ret = 0;
        logEvent("version:" + version, "apduAuth","JinYiObuReader", 106000);
        // With authVersions empty, isSupportedVersion decides. A comma-separated list here would
        // instead require the version to contain one of its entries.
        String authVersions = "";
        boolean needInit = true;
        if (!TextUtils.isEmpty(authVersions)) {
            String[] subVersions = authVersions.split(",");
            if (subVersions.length > 0) {
                needInit = false;
                for (String subVersion : subVersions) {
                    if (version.contains(subVersion)) {
                        needInit = true;
                        break;
                    }
                }
            } else {
                needInit = isSupportedVersion();
            }
        } else {
            needInit = isSupportedVersion();
        }
        if (needInit) {
            try {
                // The first argument is the byte length of the hex string, "BB7B".length() / 2 =
                // 2.
                int auth = device.authDevice("BB7B".length() / 2, "BB7B", "CD304676");
                ret = auth;
            } catch (Exception ex) {
                ex.printStackTrace();
                ret = -1;
            }
            // authStatus keeps the device code, or -1 when the call threw; versions that skip
            // authentication set it to 0 and return 0.
            authStatus = ret;
            if (ret != 0) {
                logEvent("intAuthDev:" + ret, "apduAuth","JinYiObuReader", 103000);
            }
        } else {
            authStatus = 0;
        }
        return ret;
    }

    private boolean isSupportedVersion() {
        // These are plain substring tests, so any version containing one of these, such as
        // "HW-V5.0.0", qualifies.
        return version.contains("V2.0.1") || version.contains("V2.0.0") || version.contains("NV2.0.0")
                || version.contains("V5.0.0");
    }


    @Override
    public byte[] transmit() throws Exception {
        byte[] sendbuf = new byte[400];
        // -94 is the byte 0xA2; only one byte of the 400-byte buffer is sent, and recvbuf is not
        // read afterwards.
        sendbuf[0] = -94;
        byte[] recvbuf = new byte[400];
        device.sendCommand(false, (byte) 1, sendbuf, 1, recvbuf);
        return new byte[0];
    }

    @Override
    public byte[] transmitHex(String apdu) throws Exception {
        byte[] data = null;
        if (apdu != null && apdu.length() > 0) {
            // The acknowledgement status is read before sending. Any value mapping to a known
            // ObuAckStatusCode aborts with ObuAckException, logged with the send code.
            byte ackStatus = BleManager.getAckStatus();
            Log.i(JinYiObuReader.class.getSimpleName(), "ackStatus =  " + ackStatus);
            int apduCode = 100000;
            if (apdu.startsWith("0020")
                    || apdu.startsWith("888888")
                    || apdu.startsWith("123456")
                    || apdu.startsWith("313233343536")) {
                apduCode = 100020;
            }
            logEvent(maskApdu(apdu), "apduSend","JinYiObuReader", apduCode);

            ObuAckStatusCode ackCode = ObuAckStatusCode.getByCode(ackStatus);
            if (ackCode != ObuAckStatusCode.UN_KNOWN) {
                logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                logEvent(ackCode.getMessage(), "apduRecv","JinYiObuReader", apduCode);
                throw new ObuAckException(ackCode.getMessage());
            }
            // 负值表示连接异常
            if (ackStatus < 0) {
                // A negative status that maps to UN_KNOWN disconnects the device, and the method
                // returns null instead of throwing.
                device.disconnect();
                data = null;
            } else {
                Log.i(JinYiObuReader.class.getSimpleName(), "apdu  =  " + maskApdu(apdu));
                if (ackStatus == -4) {
                    byte[] sendbuf = new byte[400];
                    sendbuf[0] = -94;
                    byte[] recvbuf = new byte[400];
                    device.sendCommand(false, (byte) 1, sendbuf, 1, recvbuf);
                }
                // The status is read after the send, and its code drives every check below.
                String resp = device.sendApdu(apdu);
                CommStatus commStatus = device.getCommStatus();
                int code = commStatus.getCode();
                // Code 0x6A83 or 0x6983 logs a read failure and throws ApduException with that
                // code.
                if (code == 0x6A83) {
                    logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                    logEvent("6A83", "apduRecv","JinYiObuReader", 106083);
                    throw new ApduException("6A83");
                } else if (code == 0x6983) {
                    logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                    logEvent("6983", "apduRecv","JinYiObuReader", 106983);
                    throw new ApduException("6983");
                }
                Log.i(JinYiObuReader.class.getSimpleName(), "apdu  recv=  " + resp);
                // For these two exact commands a null reply throws ApduException(600) before the
                // general code check.
                if (apdu.equals("0020000006313233343536") || apdu.equals("0020000003123456")) {
                    if (resp == null) {
                        throw new ApduException(600);
                    }
                }

                // Other non-zero codes throw a plain Exception carrying the status message.
                if (code != 0) {
                    logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                    logEvent(commStatus.getMessage(), "apduRecv","JinYiObuReader", code);
                    throw new Exception(commStatus.getMessage());
                }
                logEvent(resp, "apduRecv","JinYiObuReader", 100000 + 9000);
                // The last two bytes are cut, so "AABB9000" gives AA BB, while a one-byte reply is
                // returned whole.
                data = ByteUtils.hexToBytes(resp);
                if (data.length > 1) {
                    byte[] tmpData = ByteUtils.hexToBytes(resp);
                    ByteBuilder builder = new ByteBuilder();
                    builder.append(tmpData, 0, tmpData.length - 2);
                    data = builder.toBytes();
                } else {
                    data = ByteUtils.hexToBytes(resp);
                }
            }
        }
        return data;
    }

    @Override
    public String getSn() {
        return sn;
    }

    /**
     * Long 0020 commands keep ten characters plus "**", the other three prefixes become "**"
     * alone, and anything else is unchanged.
     */
    private static String maskApdu(String apdu) {
        if (apdu.startsWith("0020")) {
            return apdu.length() > 10 ? apdu.substring(0, 10) + "**" : apdu;
        }
        if (apdu.startsWith("888888") || apdu.startsWith("123456") || apdu.startsWith("313233343536")) {
            return "**";
        }
        return apdu;
    }

    @Override
    public byte[] readCardRecords(int count, String cardnum) throws Exception {
        logEvent("fastReadCard0018:" + cardnum, "apduSend","JinYiObuReader", 100020);
        List<CardTransactionRecord> records = new ArrayList<CardTransactionRecord>();
        // The elapsed time of the SDK call is logged in milliseconds.
        long start = System.currentTimeMillis();
        ServiceStatus ss = device.readTransactionRecords(cardnum, count, records);
        Log.e("JinYiObuReader", "read0018time:" + String.valueOf(System.currentTimeMillis() - start));
        ByteBuilder builder = new ByteBuilder();
        // A non-zero service code aborts. Otherwise each record that fails to encode is printed
        // and skipped, and an empty list gives an empty array.
        if (ss.getServiceCode() != 0) {
            throw new ApduException("JinYiObuReader read 0018 fail");
        } else {
            for (int i = 0; i < records.size(); i++) {
                try {
                    builder.append(encodeRecord(records.get(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toBytes();
    }

    /**
     * Widths are in hex characters: 4, 6, 2, 12, 8 and 6 give 2, 3, 1, 6, 4 and 3 bytes, padded
     * with zeros on the right or cut. The amount is parsed by Integer.valueOf and written by
     * ByteUtils.intToBytes after the overdraw limit.
     */
    private byte[] encodeRecord(CardTransactionRecord record) {
        ByteBuilder builder = new ByteBuilder();
        builder.append(hexToBytes(record.getOnlineSn(), 4));
        builder.append(hexToBytes(record.getOverdrawLimit(), 6));
        builder.append(ByteUtils.intToBytes(Integer.valueOf(record.getTransAmount())));
        builder.append(hexToBytes(record.getTransType(), 2));
        builder.append(hexToBytes(record.getTerminalNo(), 12));
        builder.append(hexToBytes(record.getTransDate(), 8));
        builder.append(hexToBytes(record.getTransTime(), 6));
        return builder.toBytes();
    }
}
