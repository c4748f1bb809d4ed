package com.solnorix.etcobureader.reader;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteUtils;

import java.util.Arrays;

/**
 * CardChannel over the phone's own NFC: an ISO-DEP card whose Tag was handed over by setTag.
 */
public class OnlyNfcReader implements CardChannel {

    private static Tag tag;
    private IsoDep isoDep;

    public static void setTag(Tag cardTag) {
        tag = cardTag;
    }

    /**
     * Connects to the card and returns its historical bytes (Type A) or higher-layer response (Type B).
     */
    @Override
    public byte[] transmit() throws Exception {
        if (tag == null) {
            throw new Exception("no NFC card");
        }
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new Exception("not an ISO-DEP card");
        }
        if (!isoDep.isConnected()) {
            isoDep.connect();
        }
        byte[] atr = isoDep.getHistoricalBytes();
        return atr != null ? atr : isoDep.getHiLayerResponse();
    }

    /**
     * Returns the data without the status word; 61XX is followed by GET RESPONSE, any SW other
     * than 9000 is thrown as an ApduException, e.g. "6A82".
     */
    @Override
    public byte[] transmitHex(String apdu) throws Exception {
        if (isoDep == null || !isoDep.isConnected()) {
            transmit();
        }
        byte[] resp = isoDep.transceive(ByteUtils.hexToBytes(apdu));
        if (resp == null || resp.length < 2) {
            throw new ApduException("0");
        }
        int n = resp.length;
        int sw = ((resp[n - 2] & 0xFF) << 8) | (resp[n - 1] & 0xFF);
        if (sw >= 0x6100 && sw < 0x6200) {
            return transmitHex(String.format("00C00000%02X", resp[n - 1] & 0xFF));
        }
        if (sw != 0x9000) {
            throw new ApduException(Integer.toHexString(sw).toUpperCase());
        }
        return Arrays.copyOf(resp, n - 2);
    }
}
