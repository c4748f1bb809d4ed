/*
 * Builds the hex-string commands sent to the device. Each static method picks an opcode byte and a
 * payload string, then hands both to CommandFormatter.format, which produces the final command.
 * The opcodes are 0x80, 0x81, 0x82, 0x84 and 0x8F for device commands, and 0xF1, 0xF2 and 0xF3 for
 * transfer control, which NotifyTransceiver sends while exchanging frames.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import com.lannovio.android_gvbledevicesdk.manage.bean.CommandFormatter;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;

public class CommandBuilder {
    public static String initCommand() {
        return CommandFormatter.format((byte) 0x80, null);
    }

    /**
     * Maps index to a sub-code. Indices 0–5 give C0–C5 and ignore data, and index 7 gives CC. Any
     * other index reaches the default and is sent under 0x81 with an empty payload.
     */
    public static String setChannelCommand(int index, int data) {
        String payload;
        if ((index > 7) && (index < 0)) {
            return null;
        }

        switch(index) {
            case 0:
                payload = "C0";
                break;

            case 1:
                payload = "C1";
                break;

            case 2:
                payload = "C2";
                break;

            case 3:
                payload = "C3";
                break;

            case 4:
                payload = "C4";
                break;

            case 5:
                payload = "C5";
                break;

            case 6:
                // Only index 6 uses data, formatted as at least two lowercase hex digits, so data
                // 10 gives "C60a".
                payload = String.format("C6%02x", data);
                break;

            case 7:
                payload = "CC";
                break;
            default:
                payload = "";
                break;
        }

        return CommandFormatter.format((byte) 0x81, payload);
    }

    /**
     * Wraps a hex payload in a data-frame header under opcode 0x82: a packed index byte, then the
     * payload's byte count, then the payload itself.
     */
    public static String dataFrameCommand(int totalFrames, int frameIndex, String payload) {
        // Packs totalFrames into the low nibble and frameIndex into the high nibble, so
        // totalFrames 3 with frameIndex 1 gives 0x13. Each must be 0–15 to stay inside its own
        // nibble.
        byte res = (byte) ((byte) totalFrames | (byte) frameIndex << 4);

        // payload is a hex string, so length()/2 is its byte count ("0a0b0c" gives 3), written by
        // intToLittleEndianHex. %02x on the byte always gives two digits, even for negative bytes.
        String out = String.format("%02x%s%s", res, BleDataUtil.intToLittleEndianHex(payload.length()/2), payload);

        return CommandFormatter.format((byte) 0x82, out);
    }

    /**
     * Channels 0, 1 and 4 append payload after their sub-code, while channels 2 and 3 ignore it.
     * Any other channel returns null without formatting anything.
     */
    public static String indexedCommand(int index_channel, String payload) {
        String inputData;
        switch(index_channel) {
            case 0:
                inputData = String.format("C0%s", payload);
                break;

            case 1:
                inputData = String.format("C1%s", payload);
                break;

            case 2:
                inputData = String.format("C2");
                break;

            case 3:
                inputData = String.format("C3");
                break;

            case 4:
                inputData = String.format("C4%s", payload);
                break;

            default:
                return null;
        }

        return CommandFormatter.format((byte) 0x84, inputData);
    }

    /**
     * Prepares payload per channel before opcode 0x8F. Channel 0 converts it with
     * stringToHexCodes, and channel 1 strips colons, so "AA:BB:CC" becomes "AABBCC". Channels 2–4
     * append it unchanged, and any other channel returns null.
     */
    public static String configCommand(int config_channel, String payload) {
        String inputData;

        switch (config_channel) {
            case 0:
                inputData = String.format("C0%s", BleDataUtil.stringToHexCodes(payload));
                break;

            case 1:
                inputData = String.format("C1%s", payload.replace(":", ""));
                break;

            case 2:
                inputData = String.format("C2%s", payload);
                break;

            case 3:
                inputData = String.format("C3%s", payload);
                break;

            case 4:
                inputData = String.format("C4%s", payload);
                break;

            default:
                return null;
        }

        return CommandFormatter.format((byte) 0x8F, inputData);
    }

    /**
     * count becomes four hex digits (5 gives "0005") under 0xF1. NotifyTransceiver sends this to
     * confirm that a resent frame arrived.
     */
    public static String lostPacketCommand(int count) {
        String cmdData = String.format("%04x", count);
        return CommandFormatter.format((byte) 0xF1, cmdData);
    }

    /**
     * Same four-digit count under 0xF2. NotifyTransceiver sends this to ask the device to resend
     * the frame with that number.
     */
    public static String resendCommand(int count) {
        String cmdData = String.format("%04x", count);
        return CommandFormatter.format((byte) 0xF2, cmdData);
    }

    /**
     * Sends res unchanged under 0xF3. NotifyTransceiver passes "00" once a whole response has been
     * reassembled.
     */
    public static String finishCommand(String res) {
        return CommandFormatter.format((byte) 0xF3, res);
    }
}
