/*
 * Wraps a device reached through ObuService so it can serve as a CardChannel. The constructor
 * caches the serial number, and transmitHex sends a hex command through sdk.sendApdu. It then
 * checks sdk.getReturnStatus and the reply text, logs both the send and the reply, and returns the
 * payload bytes. readCardRecords fetches whole transaction records in one SDK call and packs each
 * one with encodeRecord, which is why supportsFastRead reports true. Commands starting with 0020
 * or one of the three listed prefixes are masked in every log line and logged under code 100020
 * instead of 100000.
 */
package com.solnorix.etcobureader.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.aitesiwagz.bean.CardTransactionRecord;
import com.aitesiwagz.bean.ReturnStatus;
import com.aitesiwagz.bean.ServiceStatus;
import com.aitesiwagz.service.ObuService;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AiSiTeObuReader extends ObuReader implements CardChannel {

    AiSiTeObuReader(Context context, ObuService device) {
        super(context);
        this.sdk = device;
        // The serial number is fetched once here and kept in the inherited sn field that getSn
        // returns.
        sn = this.sdk.getDeviceInfo().serialNo;
    }

    @Override
    public byte[] transmit() throws Exception {
        return new byte[0];
    }

    @Override
    public byte[] transmitHex(String apdu) throws Exception {
        byte[] data = null;
        if (apdu != null && apdu.length() > 0) {
            Log.i(AiSiTeObuReader.class.getSimpleName(), "apdu  =  " + maskApdu(apdu));
            int apduCode = 100000;
            if (apdu.startsWith("0020")
                    || apdu.startsWith("888888")
                    || apdu.startsWith("123456")
                    || apdu.startsWith("313233343536")) {
                apduCode = 100020;
            }
            logEvent(maskApdu(apdu), "apduSend","AiSiTeObuReader", apduCode);

            // 发送ISO 7816-4指令
            String result = "";
            result = sdk.sendApdu(apdu);
            Log.i(AiSiTeObuReader.class.getSimpleName(), "apdu  recv=" + result);
            // The status object is read after the send and, when present, is checked before the
            // reply text. Status 0x6A83 or 0x6983 logs a read failure and throws ApduException
            // with that code. Status 0x63C1 or 0x63C2 throws ApduException("63c1") without a
            // failure event, and any other non-zero status throws a plain Exception built from the
            // error string and status.
            ReturnStatus returnStatus = sdk.getReturnStatus();
            if (returnStatus != null) {
                Log.i(AiSiTeObuReader.class.getSimpleName(), "ReturnStatus  status=" + returnStatus.getStatus());
                Log.i(AiSiTeObuReader.class.getSimpleName(), "ReturnStatus  ErrString=" + returnStatus.getErrString());
                int code = returnStatus.getStatus();
                if (code == 0x6A83) {
                    logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                    logEvent("6A83", "apduRecv","AiSiTeObuReader", 106083);
                    throw new ApduException("6A83");
                } else if (code == 0x6983) {
                    logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                    logEvent("6983", "apduRecv","AiSiTeObuReader", 106983);
                    throw new ApduException("6983");
                } else if (code == 0x63C1 || code == 0x63c2) {//63C1
                    throw new ApduException("63c1");
                } else if (code != 0) {
                    logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                    logEvent(returnStatus.getErrString(), "apduRecv","AiSiTeObuReader", code);
                    throw new Exception(returnStatus.getErrString() + returnStatus.getStatus());
                }
            }
            // The call fails here only when both the status and the reply are null; a null status
            // with a reply falls through to the reply checks.
            if (returnStatus == null && result == null) {
                logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                throw new ApduException("status object null");
            }
            if (result != null) {
                // A four-character reply is a bare status, and anything but "9000", such as
                // "6A82", becomes an ApduException carrying that text.
                if (result.length() == 4 && !"9000".equals(result)) {
                    logEvent("etc_data", "oub_read_card", "OBU_read_card_fail", Integer.valueOf(1));
                    throw new ApduException(result);
                }
            }

            Log.i(AiSiTeObuReader.class.getSimpleName(), "apdu  recv=  " + result);
            String resp = result;
            // The first two hex characters (one byte) are dropped, and below the last two bytes
            // are cut. For example, "01AABB9000" becomes "AABB9000", bytes AA BB 90 00, returned
            // as AA BB. A bare "9000" becomes "00", a single byte, which skips the trim and is
            // returned as is.
            if (resp != null && resp.length() > 2) {
                resp = resp.substring(2);
            }
            logEvent(resp, "apduRecv","AiSiTeObuReader", 100000 + 9000);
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
        return data;
    }

    @Override
    public byte[] readCardRecords(int count, String cardnum) throws Exception {
        logEvent("fastReadCard0018:" + cardnum, "apduSend","AiSiTeObuReader", 100020);
        List<CardTransactionRecord> records = new ArrayList<CardTransactionRecord>();
        // The SDK fills records in place and reports through the service code; a non-zero code
        // throws before any bytes are built.
        ServiceStatus ss = sdk.readTransactionRecords(cardnum, count, records);
        ByteBuilder builder = new ByteBuilder();
        if (ss.getServiceCode() != 0) {
            throw new ApduException("AiSiTeObuReader read 0018 fail");
        } else {
            for (int i = 0; i < records.size(); i++) {
                // A record that fails to encode is printed and skipped, so the result joins only
                // the encoded records, and an empty list gives an empty array.
                try {
                    builder.append(encodeRecord(records.get(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toBytes();
    }

    @Override
    public boolean supportsFastRead() {
        return true;
    }

    /**
     * For commands starting with 0020, the first ten characters are kept and "**" is appended, so
     * "0020000003" plus data becomes "0020000003**". Such a command of ten characters or fewer is
     * returned unchanged. Commands with the other three prefixes become "**" alone.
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

    /**
     * Each width passed to hexToBytes counts hex characters and yields half that many bytes. So 4,
     * 6, 2, 12, 8 and 6 give 2, 3, 1, 6, 4 and 3 bytes, padded with zeros on the right or cut. The
     * amount is parsed by Integer.valueOf and written by ByteUtils.intToBytes after the overdraw
     * limit.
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

    @Override
    public String getSn() {
        return sn;
    }
}
