// Stand-in for the UMS uAPI CPU card handler (obfuscated card.cpu.a ~ CPUCardHandler).
package com.ums.upos.uapi.card.cpu;

import android.os.RemoteException;

public interface a {
    /** exchangeAPDUCmd: fills the command's output and status word; 0, or -1 when the card does not answer. */
    int a(APDUCmd cmd) throws RemoteException;

    /** setPowerOn: the ATR goes to the buffer. */
    boolean a(byte[] atr) throws RemoteException;
}
