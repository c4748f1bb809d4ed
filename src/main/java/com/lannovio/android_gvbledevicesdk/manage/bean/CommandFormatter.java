package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * Puts the command byte in front of its hex payload, e.g. 0x81 with "C0" gives "81C0".
 */
public class CommandFormatter {
    public static String format(byte cmd, String payload) {
        return String.format("%02X", cmd) + (payload == null ? "" : payload);
    }
}
