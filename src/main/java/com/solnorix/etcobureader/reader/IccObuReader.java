/*
 * Drives a contact card slot through android.device.IccManager. transmit opens and powers up the
 * slot and returns the tail of the answer-to-reset; sendApdu and transmitHex then exchange
 * commands with the card. The reader object is created only in transmit, which therefore has to
 * run first because sendApdu uses the field directly. Sends and replies are logged through
 * DelegateHolder, with the same command masking as the other readers.
 */
package com.solnorix.etcobureader.reader;

import android.device.IccManager;

import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etcobureader.utils.DelegateHolder;
import com.solnorix.utils.Logger;

public class IccObuReader implements CardChannel {
    private IccManager reader;
    
    @Override
    public byte[] transmit() throws Exception{
        if (reader == null) {
            reader = new IccManager();
        }
        // The slot is opened on every call; activate fills bAtr and returns its length, with -1
        // meaning the card did not reset.
        reader.open((byte)0, (byte)1, (byte)1);
        byte[] bAtr = new byte[64];
        int retLen;
        ByteBuilder builder;
        retLen = reader.activate(bAtr);
        Logger.info("IccReader", "retLen  = "+retLen+" ");
        if(retLen == -1)
        {
            throw new Exception(" IC Card reset faile.......\n");
        }
        builder = new ByteBuilder();
        builder.append(bAtr, 0, retLen);
        // Returns the bytes from offset length minus four to the end, the last four of the
        // answer-to-reset.
        return builder.subBytes(builder.length() - 4);
    }
    
    public byte[] sendApdu(byte[] apduByte) throws Exception {
        byte bSend[];

        String apdu = ByteUtils.bytesToHex(apduByte);
        if (apdu == null) {
            apdu = "";
        }
        System.out.println("APDU SEND:"+maskApdu(apdu));
        int mbEtcCode = 100000;
        if (apdu.startsWith("0020")
                || apdu.startsWith("888888")
                || apdu.startsWith("123456")
                || apdu.startsWith("313233343536")) {
            mbEtcCode = 100020;
        }
        logEvent(maskApdu(apdu), "apduSend","IccReader" , mbEtcCode);
        int len = apduByte.length;
        byte bRecv[] = new byte[256];
        byte sw[] = new byte[2];
        int retLen = reader.apduTransmit(apduByte, (char) len, bRecv, sw);
        System.out.println("ret:"+retLen+",SW:"+ByteUtils.bytesToHex(sw, 2));
        if (retLen == -1) {
            throw (new Exception("APDU error retLen = " + retLen));
        }
        // The two status bytes become an int, so 90 00 gives 0x9000 and 61 10 gives 0x6110.
        int respCode = ByteUtils.bytesToInt(new byte[]{0, 0, sw[0], sw[1]}, 0);
        logEvent(ByteUtils.bytesToHex(bRecv, retLen), "apduRecv", "IccReader",100000 + respCode);
        // A 61xx status sends the five-byte command 00 C0 00 00 00, where 0x00 - 64 is the byte
        // 0xC0. It returns whatever that recursive call returns, so the chain repeats while the
        // card keeps answering 61xx.
        if (respCode >= 0x6100 && respCode < 0x6200) { // remain warning
            bSend = new byte[]{0x00, 0x00 - 64, 0x00, 0x00, 0x00};
            return sendApdu(bSend);
        }

        if (respCode == 0x9000) {
            System.out.println("APDU RSP REVC: " + ByteUtils.bytesToHex(bRecv, retLen) + "\n");
            ByteBuilder builder = new ByteBuilder();
            // The last two of the retLen received bytes are dropped.
            builder.append(bRecv, 0, retLen - 2);
            logEvent(ByteUtils.bytesToHex(bRecv, retLen), "apduRecv", "IccReader", 100000 + 9000);
            byte[] result = builder.toBytes();
            return result;
        } else {
            // Any other status is thrown as its upper-case hex, so 0x6A82 becomes "6A82".
            String err = Integer.toHexString(respCode).toUpperCase();
            throw (new ApduException(err));
        }
    }

    @Override
    public byte[] transmitHex(String apdu) throws Exception {
        return sendApdu(ByteUtils.hexToBytes(apdu));
    }

    public void logEvent(String detail, String key, String action, int code ) {
        DelegateHolder.getInstance().logWithInt(detail,key,action,code);
    }

    static String maskApdu(String apdu) {
        if (apdu.startsWith("0020")) {
            return apdu.length() > 10 ? apdu.substring(0, 10) + "**" : apdu;
        }
        if (apdu.startsWith("888888") || apdu.startsWith("123456") || apdu.startsWith("313233343536")) {
            return "**";
        }
        return apdu;
    }

}
