// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): splits a server instruction script into APDUs. Script format:
// a run of items, each one length byte followed by that many APDU bytes (hex).
package com.lannovio.bluetooth.manage;

import java.util.ArrayList;
import java.util.List;

public class InstructionParser {
    public static List<String> parse(String instructions) {
        List<String> apdus = new ArrayList<>();
        String s = instructions == null ? "" : instructions;
        int i = 0;
        while (i + 2 <= s.length()) {
            int len = Integer.parseInt(s.substring(i, i + 2), 16) * 2;
            if (i + 2 + len > s.length()) {
                break;
            }
            apdus.add(s.substring(i + 2, i + 2 + len));
            i += 2 + len;
        }
        return apdus;
    }
}
