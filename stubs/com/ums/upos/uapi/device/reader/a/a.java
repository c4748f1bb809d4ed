// Stand-in for the UMS uAPI card reader (obfuscated device.reader.a.a ~ IccCardReader).
package com.ums.upos.uapi.device.reader.a;

import android.os.RemoteException;

public interface a {
    /** searchCard: the listener gets event 0 once a card is found. */
    int a(b listener, int timeoutSeconds, String[] cardTypes) throws RemoteException;

    /** stopSearch. */
    void a() throws RemoteException;
}
