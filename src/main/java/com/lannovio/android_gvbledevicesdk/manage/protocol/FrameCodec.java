/*
 * Splits a hex payload into numbered frames and joins received frames back into one payload. Each
 * frame is a header byte, a two-byte sequence field, a length byte, the payload bytes, and an XOR
 * checksum byte over everything before it. The first frame sets bit 0x8000 and carries the total
 * frame count, and later frames carry their 1-based index. encodeFrames packs 15 bytes per frame,
 * while encodeFramesForDevice packs 95 and passes each frame through
 * ProtoBufProtocol.hexRoundTrip.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;

public class FrameCodec {

    // 根据数据首字节选择帧头
    private static String getFramePrefix(String frameType) {
        String framePrefix;
        // The choice is made from the first payload byte, so the input must have at least two hex
        // characters. F1, F2 and F3 give header A0, and every other value gives 50.
        switch (frameType.substring(0, 2).toUpperCase()) {
            case "80":
            case "81":
            case "82":
            case "83":
            case "84":
            case "85":
            case "86":
            case "8F":
                framePrefix = "50";
                break;
            case "F1":
            case "F2":
            case "F3":
                framePrefix = "A0";
                break;
            default:
                framePrefix = "50";
                break;
        }
        return framePrefix;
    }

    private static String[] splitIntoFrames(int freqPerFrame, String originHex) {
        String frameType = getFramePrefix(originHex);
        // This is ceiling division in bytes. For example, 40 bytes at 15 per frame give 2
        // remainder 10, so 3 frames.
        int sendFreq = originHex.length() / 2 / freqPerFrame;
        if ((originHex.length() / 2 % freqPerFrame) != 0)
            sendFreq++;

        String[] reuslt = new String[sendFreq];
        if (sendFreq == 1) {
            // A single frame uses 0x8001, which is the first-frame flag with a total count of 1.
            String dataString = String.format("%s%04x%02x%s", frameType, 0x8001, originHex.length() / 2, originHex);
            dataString = String.format("%s%02x", dataString, BleDataUtil.xorChecksum(BleDataUtil.hexToBytes(dataString), dataString.length() / 2));
            reuslt[0] = dataString.toUpperCase();
        } else {
            // The first of several frames carries 0x8000 | count with a full block. For 3 frames
            // that field is 0x8003.
            String dataString = String.format("%s%04x%02x%s", frameType, 0x8000 | sendFreq, freqPerFrame, originHex.substring(0, freqPerFrame * 2));
            dataString = String.format("%s%02x", dataString, BleDataUtil.xorChecksum(BleDataUtil.hexToBytes(dataString), dataString.length() / 2));
            reuslt[0] = dataString.toUpperCase();
            for (int i = 1; i < sendFreq; i++) {
                // Only a partial last frame uses the chosen header and the remainder length. In
                // the 40-byte example, frame 3 has index 0x0003 and length 10. Full later frames
                // always start with header 50, and their index byte fills the low half of the
                // sequence field.
                if ((i == sendFreq - 1) && ((originHex.length() / 2 % freqPerFrame) != 0))
                    dataString = String.format("%s%04x%02x%s", frameType, (i + 1) & 0x0FFF, originHex.length() / 2 % freqPerFrame, originHex.substring(i * freqPerFrame * 2, originHex.length()));
                else
                    dataString = String.format("5000%02x%02x%s", (i + 1) & 0x0FFF, freqPerFrame, originHex.substring(i * freqPerFrame * 2, (i + 1) * freqPerFrame * 2));
                // The checksum covers every byte written so far in this frame, so it must be
                // appended last.
                dataString = String.format("%s%02x", dataString, BleDataUtil.xorChecksum(BleDataUtil.hexToBytes(dataString), dataString.length() / 2));
                reuslt[i] = dataString.toUpperCase();
            }
        }

        return reuslt;
    }

    public static String[] encodeFrames(String originHex) {
        return splitIntoFrames(15, originHex);
    }

    public static int reassembleFrames(String[] frames, String[] output) {
        int ret = 0;
        String dataString = "";
        int totalNum = 0;
        // The first pass finds the first frame with the 0x8000 flag set and reads the total count
        // from its remaining 15 bits.
        for (int i = 0; i < frames.length; i++) {
            if (null == frames[i]) {
                continue;
            }
            byte[] dataBytes = BleDataUtil.hexToBytes(frames[i]);
            if (dataBytes == null || dataBytes.length < 4) {
                continue;
            }
            if (!((dataBytes[1] & 0x80) == 0x80)) {
                continue;
            }
            totalNum = (dataBytes[2] & 0xFF) | ((dataBytes[1] & 0x7F) << 8);
            break;
        }
        // If no flagged frame is found, the result is 1 with "Lack frame" in output[0].
        if (totalNum <= 0) {
            ret = 1;
            output[0] = "Lack frame";
            return ret;
        }

        String[] receivedData = new String[totalNum];
        for (int i = 0; i < frames.length; i++) {
            if (null == frames[i]) {
                // In this pass a null entry ends the loop, so frames after a gap are not read.
                break;
            }
            byte[] dataBytes = BleDataUtil.hexToBytes(frames[i]);
            if (dataBytes == null || dataBytes.length < 4) {
                continue;
            }
            if ((dataBytes[1] & 0x80) == 0x80) {
                // The flagged frame always fills slot 0. A later frame with the same index
                // overwrites the earlier one.
                receivedData[0] = extractPayload(dataBytes);
            } else if ((dataBytes[1] & 0x80) == 0) {
                // The slot index is the sequence number minus 1, and indexes outside the count are
                // ignored.
                int index = ((dataBytes[2] & 0xFF) | ((dataBytes[1] & 0x7F) << 8)) - 1;
                if (index < 0 || index >= totalNum) {
                    continue;
                }
                receivedData[index] = extractPayload(dataBytes);
            }

        }

        for (int i = 0; i < totalNum; i++) {
            if (null == receivedData[i]) {
                // The result names the first missing frame, 1-based. For example, a missing second
                // frame returns 2. A frame whose declared length exceeds its bytes also counts as
                // missing, because extractPayload returns null for it.
                ret = i + 1;
                output[0] = "Lack frame";
                return ret;
            }
            dataString += receivedData[i];
        }

        output[0] = dataString;
        return ret;
    }

    private static String extractPayload(byte[] original) {
        // Byte 3 holds the payload length. Bytes after the payload, such as the checksum, are left
        // out.
        int length = original[3] & 0xFF;
        if (original.length < 4 + length) {
            return null;
        }
        byte[] resu = new byte[length];
        System.arraycopy(original, 4, resu, 0, length);
        return BleDataUtil.bytesToHex(resu, length);
    }

    public static String[] encodeFramesForDevice(String originHex) {
        // Each frame here carries up to 95 payload bytes.
        String[] splitedHex = splitIntoFrames(95, originHex);
        for(int i = 0; i < splitedHex.length; i++){
            splitedHex[i] = ProtoBufProtocol.hexRoundTrip(splitedHex[i]);
        }
        return splitedHex;
    }
}
