/*
 * Sends APDU commands to a card through a reader obtained from the service held by
 * UmsServiceBinder, so that service must be connected before construction. Construction opens one
 * reader and keeps its command handle in cpuHandle. transmitHex splits a hex command into CLA,
 * INS, P1, P2, Lc, data and Le and fills an APDUCmd. transmitApdu sends it and checks the status
 * word: 61xx chains a GET RESPONSE, status 0 rebinds the service, and 6A82 is sent once more.
 * ReaderCallback listens for reader events and replaces the shared cpuHandle.
 */
package com.solnorix.etcobureader.reader;

import android.os.Bundle;
import android.os.RemoteException;

import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.synevik.util.ByteUtils;
import com.ums.upos.uapi.card.cpu.APDUCmd;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class EtcCardReader implements CardChannel {

    public static final String TAG = EtcCardReader.class.getSimpleName();

    /**
     * Created on reader type 1 by ensureSession only when null, and set back to null when a
     * command returns status word 0, so the next ensureSession builds a fresh one.
     */
    private EtcCardReader readerSession;

    /**
     * Set only by transmit(); ReaderCallback compares its own reader with these two fields to
     * choose which other reader to call a() on.
     */
    private com.ums.upos.uapi.device.reader.a.a primaryReader;
    private com.ums.upos.uapi.device.reader.a.a extraReader;
    /**
     * Handle used for every command, written by openReader and again by ReaderCallback on event 0,
     * so a callback can replace it between commands.
     */
    private com.ums.upos.uapi.card.cpu.a cpuHandle;

    EtcCardReader(int readerType) throws Exception {
        openReader(readerType);
    }

    private void initExtraReader() {
        // Fetches reader 7 and registers a callback with 30 and the same ten-entry list as
        // openReader; any failure, an unbound service included, is only printed.
        try {
            extraReader = UmsServiceBinder.getService().b(7);
            extraReader.a(new ReaderCallback(extraReader), 30, new String[]{"AT24CXX","AT88SC102","AT88SC1604","AT88SC1608","CPUCARD","FELICA","M1CARD","PSAM","SLE44X2","SLE44X8"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPrimaryReader() {
        try {
            primaryReader = UmsServiceBinder.getService().b(1);
            primaryReader.a(new ReaderCallback(primaryReader), 30, new String[]{"AT24CXX","AT88SC102","AT88SC1604","AT88SC1608","CPUCARD","FELICA","M1CARD","PSAM","SLE44X2","SLE44X8"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openReader(int readerType) throws Exception {
        // getService is outside the try, so an unbound service makes the constructor throw;
        // failures in the reader calls below are only printed, so construction can succeed with
        // cpuHandle still null.
        com.ums.upos.uapi.a.a s = UmsServiceBinder.getService();
        try {
            com.ums.upos.uapi.device.reader.a.a reader = s.b(readerType);
            cpuHandle = s.a(reader);
            int r = reader.a(new ReaderCallback(reader), 30, new String[]{"AT24CXX","AT88SC102","AT88SC1604","AT88SC1608","CPUCARD","FELICA","M1CARD","PSAM","SLE44X2","SLE44X8"});
            Logger.debug(TAG, "reader ret:" + r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送APDU并处理状态字
     */
    private byte[] transmitApdu(APDUCmd apduCmd, byte[] dataIn, byte[] dataOut, int[] len, com.ums.upos.uapi.card.cpu.a cpuHandle) throws Exception {
        // Zeroes the input buffer so bytes from an earlier command do not trail the new data;
        // dataIn must hold at least getLc() bytes.
        Arrays.fill(apduCmd.getDataIn(), (byte) 0);

        if (apduCmd.getLc() > 0 && dataIn != null) {
            System.arraycopy(dataIn, 0, apduCmd.getDataIn(), 0, apduCmd.getLc());
        }
        try {
            // A result of -1 triggers one recovery: a 34-byte buffer goes to the field's handle
            // and the command is sent again; that second result is not checked, and a
            // RemoteException is only printed, so the status word below decides the outcome.
            if (cpuHandle.a(apduCmd) == -1) {
                try {
                    byte[] wait = new byte[34];
                    this.cpuHandle.a(wait);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cpuHandle.a(apduCmd);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Builds the status word as a big-endian int from SW1 and SW2, e.g. SW1 0x61 and SW2 0x10
        // give 0x6110, which lands in the 61xx branch; 0x9000 skips both branches.
        int i = ByteUtils.bytesToInt(new byte[]{0, 0, apduCmd.getSwa(), apduCmd.getSwb()}, 0);
        // The GET RESPONSE bytes become the hex string 00C0000000, which transmitHex parses as Le
        // 0 with no data; another 61xx reply chains a further GET RESPONSE recursively.
        if (i >= 0x6100 && i < 0x6200) {
            // 61xx: more response data is available, fetch it with GET RESPONSE
            try {
                // This is a full send through transmitHex; its result replaces this response. If
                // it throws, the exception is passed on to the caller.
                return transmitBytes(new byte[]{0, (byte) 0xC0, 0, 0, 0});
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else if (i != 0x9000) {
            // Upper-case hex without leading zeros, e.g. 0x6A82 becomes 6A82.
            String errorStr = Integer.toHexString(i).toUpperCase();
            if (i == 0) {
                // no status word: rebind the service and reopen the session
                readerSession = null;
                // bind clears the shared service and connects later; ensureSession then builds a
                // session whose constructor calls getService. This call always ends in an
                // exception, thrown either by that construction or by the throw below.
                UmsServiceBinder binder = new UmsServiceBinder();
                binder.bind(LogUtils.getContext());
                ensureSession(new HashMap<>());
                throw new Exception();
            } else if (i == 0x6a82) {
                // retry the command once
                cpuHandle.a(apduCmd);

                // The retry is checked only against 9000: any other value, 61xx included, is
                // thrown as ApduException, while 9000 falls through to the copy below.
                i = ByteUtils.bytesToInt(new byte[]{0, 0, apduCmd.getSwa(), apduCmd.getSwb()}, 0);
                if (i != 0x9000) {
                    errorStr = Integer.toHexString(i).toUpperCase();

                    throw new ApduException(errorStr);
                }
            } else {
                throw new ApduException(errorStr);
            }


        }
        // len[0] tells the caller the response length; dataOut gets a copy only when given and the
        // length is above zero.
        len[0] = apduCmd.getDataOutLen();
        if (dataOut != null && len[0] > 0) {
            System.arraycopy(apduCmd.getDataOut(), 0, dataOut, 0, apduCmd.getDataOutLen());
        }
        // Keeps the first getDataOutLen() bytes by cutting the hex form, e.g. a length of 4 keeps
        // 8 hex characters and returns 4 bytes; a length of 0 returns an empty array.
        return ByteUtils.hexToBytes(
                ByteUtils.bytesToHex(
                        apduCmd.getDataOut()).substring(0, apduCmd.getDataOutLen() * 2
                )
        );
    }

    /**
     * 会话管理
     */
    public void ensureSession(Map<String, Object> parameter) throws Exception {
        // The parameter map is not read; an existing session is reused, and construction throws
        // when the service is not bound.
        if (readerSession == null) {
            readerSession = new EtcCardReader(1);
        }
    }

    /**
     * 遵循 {@link CardChannel} 接口
     */
    @Override
    public byte[] transmit() throws Exception {
        // Sets up readers 1 and 7 with their callbacks and returns an empty array without sending
        // any command; setup failures are only printed.
        initPrimaryReader();
        initExtraReader();
        return new byte[0];
    }

    public byte[] transmitBytes(byte[] pdu) throws Exception {
        return transmitHex(ByteUtils.bytesToHex(pdu));
    }

    @Override
    public byte[] transmitHex(String pdu) throws Exception {
        Logger.debug(TAG, "reader apduCmd:" + IccObuReader.maskApdu(pdu));
        // The first eight hex characters are CLA, INS, P1 and P2, so a shorter string makes
        // substring throw.
        byte cla = (byte) Integer.parseInt(pdu.substring(0, 2), 16);
        byte ins = (byte) Integer.parseInt(pdu.substring(2, 4), 16);
        byte p1 = (byte) Integer.parseInt(pdu.substring(4, 6), 16);
        byte p2 = (byte) Integer.parseInt(pdu.substring(6, 8), 16);

        String apduCommand = pdu.substring(8, pdu.length());
        String apduCmdHead;
        String apduCmdBody;
        byte[] data;
        int le;
        int lc;
        // At most one byte after the header is Le with no data, e.g. 0084000008 leaves 08, giving
        // Le 8 and Lc 0; exactly eight characters leave an empty string, which parseInt rejects.
        if (apduCommand.length() <= 2) {
            le = Integer.parseInt(apduCommand, 16);
            lc = 0;
            data = new byte[0];
        } else {
            // Otherwise the first byte is Lc and m is its length in hex characters. In
            // 80CA000002010200 the rest is 02010200, m is 4, and 6 < 8, so the last byte 00 is Le.
            // In 00A40000023F00 nothing follows the data, so Le is Integer.MIN_VALUE.
            int m = Integer.parseInt(apduCommand.substring(0, 2), 16) * 2;
            if (m + 2 < apduCommand.length()) {
                le = Integer.parseInt(apduCommand.substring(apduCommand.length() - 2, apduCommand.length()), 16);
            } else {
                le = Integer.MIN_VALUE;
            }
            // The head is the Lc byte plus the data and the body is the data alone, so lc equals
            // the data length: for 023F00 the head has 6 characters, the body is 3F00, and lc is
            // (6-2)/2 = 2.
            apduCmdHead = apduCommand.substring(0, m + 2);
            apduCmdBody = apduCommand.substring(2, m + 2);
            lc = (apduCmdHead.length() - 2) / 2;
            data = ByteUtils.hexToBytes(apduCmdBody);
        }
        // The response copy goes here, so it must fit in 256 bytes for the arraycopy in
        // transmitApdu to succeed.
        byte[] dataOut = new byte[256];
        int[] len = new int[1];
        Arrays.fill(dataOut, (byte) 0);

        APDUCmd cmd = new APDUCmd();

        cmd.setCla(cla);
        cmd.setIns(ins);
        cmd.setP1(p1);
        cmd.setP2(p2);
        cmd.setLc(lc);
        cmd.setLe(le);

        byte[] result = transmitApdu(cmd, data, dataOut, len, cpuHandle);
        return result;
    }

    /**
     * 读卡回调
     */
    private class ReaderCallback extends com.ums.upos.uapi.device.reader.a.b.a {

        private final com.ums.upos.uapi.device.reader.a.a reader;

        ReaderCallback(com.ums.upos.uapi.device.reader.a.a reader) {
            this.reader = reader;
        }

        @Override
        public void a(int type, Bundle state) throws RemoteException {
            switch (type) {
                case 0:
                    try {
                        cpuHandle = UmsServiceBinder.getService().a(reader);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (reader == primaryReader) {
                        extraReader.a();
                    } else if (reader == extraReader) {
                        primaryReader.a();
                    }
                    try {
                        byte[] wait = new byte[34];
                        cpuHandle.a(wait);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

}
