// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): runs parsed instructions on the card in the OBU. The result has the
// same format as the script: per APDU one length byte and the response (data + SW); it stops after the first
// status word other than 9000, and is null when the OBU gave no answer.
package com.lannovio.bluetooth.manage;

import java.util.List;

public class InstructionSender {
    public static String send(boolean toCard, List<String> apdus) {
        StringBuilder out = new StringBuilder();
        for (String apdu : apdus) {
            String resp = BleManager.exchange(apdu);
            if (resp == null) {
                return null;
            }
            out.append(String.format("%02X", resp.length() / 2)).append(resp);
            if (!resp.endsWith("9000")) {
                break;
            }
        }
        return out.toString();
    }
}
