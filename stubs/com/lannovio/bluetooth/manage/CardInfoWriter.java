// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): writes card/vehicle information into the OBU (kept as the OBU's current card information).
package com.lannovio.bluetooth.manage;

import etc.obu.data.CardInformation;

public class CardInfoWriter {
    static CardInformation written;

    public static int write(CardInformation cardInfo) {
        if (cardInfo == null) {
            return -1;
        }
        written = cardInfo;
        return 0;
    }
}
