/*
 * Drives contactless cards through the platform object android.device.c, created on first use by
 * either transmit or transceiveApdu and then reused. transmit checks two device results in turn
 * and returns the bytes reported by the second. transceiveApdu sends one APDU, logs the masked
 * command and the reply through DelegateHolder, and returns the reply data or throws with the
 * status word. transmitHex only converts hex to bytes first.
 */
package com.solnorix.etcobureader.reader;

import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etcobureader.utils.DelegateHolder;
import com.solnorix.utils.Logger;

public class PiccReader implements CardChannel {

    private android.device.c device = null;

    @Override
    public byte[] transmit() throws Exception {
        if(device == null) {
            device = new android.device.c();
        }

        device.a();
        byte[] retData    = new byte[2];
        byte[] retATSData = new byte[14];

        int retLen = device.a(retData, retATSData);
        Logger.info("IccReader","retLen  = " + retLen + " ");
        // A non-positive result throws with the value, for example "request error [-1]".
        if(retLen <= 0){
            throw new Exception("request error ["+ retLen +"]");
        }

        byte[] b = {0x01};
        byte[] atrsb = new byte[10];
        int i = device.b(atrsb,b);
        // The count must lie in 0 to 10, the buffer size. A count of 4 returns the first four
        // bytes, and 0 returns an empty array.
        if(i < 0 || i > atrsb.length){
            throw new Exception("activate error ["+ i +"]");
        }

        ByteBuilder atr = new ByteBuilder();
        atr.appendRange(atrsb, 0, i);
        return atr.toByteArray();
    }

    public byte[] transceiveApdu(byte[] apdu) throws Exception {

        byte[] readBuf = new byte[512];
        byte[] statusWord = new byte[2];
        int ret;

        if(device == null) {
            device = new android.device.c();
        }

        int iRet = device.b();

        // A negative result stops before anything is logged or sent.
        if(iRet < 0){
            throw new Exception("activate error");
        }

        String apduName = "apduSend";
        String apduStr = ByteUtils.bytesToHex(apdu);
        // An empty string keeps the prefix checks below from failing on null.
        if (apduStr == null) {
            apduStr = "";
        }

        logEvent(IccObuReader.maskApdu(apduStr), apduName, "PiccReader", !apduStr.startsWith("0020")
                && !apduStr.startsWith("888888")
                && !apduStr.startsWith("123456")
                && !apduStr.startsWith("313233343536") ? 100000 : 100020);

        System.out.println("apdu:" + IccObuReader.maskApdu(apduStr));

        ret = device.a(apdu, apdu.length, readBuf, statusWord);

        System.out.println("ret:" + ret + ",SW:" + ByteUtils.bytesToHex(statusWord));

        if(ret < 0){
            throw new Exception("apdu error ret = " + ret);
        }

        // Builds the status word as an unsigned 16-bit value: 90 00 gives 0x9000 = 36864, logged
        // below with tag 136864.
        int sw = ByteUtils.bytesToInt(new byte[]{0, 0, statusWord[0], statusWord[1]}, 0);
        apduName = "apduRecv";

        logEvent(ByteUtils.toHexString(readBuf, ret), apduName, "PiccReader", 100000 + sw);

        //应答状态为61XX时，需要再发送一条GET RESPONSE取回余下的数据
        if(sw >= 0x6100 && sw < 0x6200){
            // 取余下级返回的数据
            byte [] apdu_end = {0x00, (byte) 0xC0, 0x00, 0x00, 0x00};
            // The result is that of the follow-up exchange, and another 61XX reply repeats this
            // step again.
            return transceiveApdu(apdu_end);
        }

        if(sw == 0x9000){
            String read_buf = "";
            // ret is the data length, so 0 gives an empty array.
            if (ret != 0) {
                read_buf = ByteUtils.toHexString(readBuf,ret);
            }
            System.out.println("read_buf:" + read_buf);

            logEvent(read_buf, apduName, "PiccReader", 109000);
            ByteBuilder byteBuilder = new ByteBuilder();
            byteBuilder.appendRange(readBuf, 0, ret);
            return byteBuilder.toByteArray();
        }
        else{
            // For example, 0x6A82 throws ApduException("6A82"). Leading zeros are not kept, so
            // 0x0123 would give "123".
            String str=Integer.toHexString(sw).toUpperCase();
            throw new ApduException(str);
        }
    }

    @Override
    public byte[] transmitHex(String apduHexString) throws Exception {
        byte[] apdu = ByteUtils.hexToBytes(apduHexString);
        return transceiveApdu(apdu);
    }

    public void logEvent(String value, String mName, String obuReaderInterface_v, int code){
        DelegateHolder.getInstance().logWithInt(value, mName, obuReaderInterface_v, code);
    }

}
