/*
 * Adapts an ObuManager service to CardChannel by exchanging hex APDU strings through it and
 * turning the replies into bytes or exceptions. transmitHex logs each command and reply through
 * logEvent around the service call. readCardRecords instead fetches transaction records in one
 * service call and packs them into bytes with buildRecord. The serial number is fetched once in
 * the constructor, and prepare resets the card through the service.
 */
package com.solnorix.etcobureader.reader;

import android.annotation.SuppressLint;
import android.content.Context;

import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etcobureader.jlobu.service.CardRecord;
import com.solnorix.etcobureader.jlobu.service.ObuManager;
import com.solnorix.etcobureader.jlobu.service.ServiceStatus2;
import com.solnorix.etcobureader.utils.ObuAckException;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class JuLiObuReader extends ObuReader implements CardChannel {

    JuLiObuReader(Context context, ObuManager service) {
        super(context);
        this.service = service;
        // getSn returns this cached value, so the serial number is not read from the service
        // again.
        sn = service.getSerialNumber().getMessage();
    }

    @Override
    public byte[] transmit() throws Exception {
        return new byte[0];
    }

    @Override
    public byte[] transmitHex(String apduHexString) throws Exception {
        if (apduHexString != null && apduHexString.length() > 0) {
            String apduName = "apduSend";
            // Only a masked form of the command is logged. Commands with the listed prefixes get
            // tag 100020 instead of 100000.
            logEvent(IccObuReader.maskApdu(apduHexString), apduName, "JuLiObuReader", apduHexString.startsWith("0020")
                    || apduHexString.startsWith("888888")
                    || apduHexString.startsWith("123456")
                    || apduHexString.startsWith("313233343536") ? 100020 : 100000);
            String ret = service.sendApduCommand(apduHexString);
            apduName = "apduRecv";
            // This is logged before the null check, so a missing reply is still recorded, with tag
            // 109000.
            logEvent(ret, apduName, "JuLiObuReader", ret != null && ret.endsWith("6983") ? 106983 : 109000);
            if (ret == null)
                throw new ApduException("JuLiObuReader no reply");
            // A bare four-character reply is a status word alone: "6A82" throws
            // ApduException("6A82"), while "9000" passes and decodes to an empty array.
            if (ret.length() == 4 && !ret.equals("9000"))
                throw new ApduException(ret);
            if (ret.startsWith("OBU_ERROR"))
                throw new ObuAckException(ret);

            byte[] rets = ByteUtils.hexToBytes(ret);
            // For example, "0102039000" decodes to five bytes and returns 01 02 03, while a
            // one-byte reply is returned unchanged.
            if (rets.length > 1) {
                // 去掉末尾两字节的状态字
                ByteBuilder byteBuilder = new ByteBuilder();
                byteBuilder.appendRange(rets, 0, rets.length - 2);
                return byteBuilder.toByteArray();
            } else {
                return ByteUtils.hexToBytes(ret);
            }
        }
        // Null or empty input sends nothing and returns null.
        return null;
    }

    @Override
    public void prepare() throws Exception {
        service.resetCard();
    }

    @Override
    public String getSn() { return sn; }


    @Override
    public byte[] readCardRecords(int num, String tag) throws Exception {
        String apduName = "apduSend";
        logEvent("fastReadCard0018:" + tag, apduName, "JuLiObuReader", 100020);
        List<CardRecord> cardLogRecord = new ArrayList<CardRecord>();
        ServiceStatus2 ret = service.readTransactionRecords(tag, num, cardLogRecord);
        ByteBuilder byteBuilder = new ByteBuilder();
        // A non-zero service code throws without returning partial data. Records that fail to pack
        // are skipped, so the result may hold fewer records than num.
        if (ret.getServiceCode() == 0) {
            for (int i = 0; i < cardLogRecord.size(); i++) {
                try {
                    byteBuilder.append(buildRecord(cardLogRecord.get(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new ApduException("JuLiObuReader read 0018 fail");
        }
        return byteBuilder.toByteArray();
    }

    /**
     * Packs one record as hex fields of 4, 6, 2, 12, 8 and 6 characters (23 bytes), with the amount as
     * int bytes. The amount must parse as a decimal int; otherwise the caller drops the record.
     */
    private byte[] buildRecord(CardRecord record) {
        ByteBuilder obuRecord = new ByteBuilder();
        obuRecord.append(hexToBytes(record.getSerialNo(), 4));
        obuRecord.append(hexToBytes(record.getOverdraftLimit(), 6));
        obuRecord.append(ByteUtils.intToBytes(Integer.valueOf(record.getAmount()).intValue()));
        obuRecord.append(hexToBytes(record.getTradeType(), 2));
        obuRecord.append(hexToBytes(record.getTerminalNo(), 12));
        obuRecord.append(hexToBytes(record.getTradeDate(), 8));
        obuRecord.append(hexToBytes(record.getTradeTime(), 6));
        return obuRecord.toByteArray();
    }

}
