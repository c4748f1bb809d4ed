// Stand-in for the UMS uAPI search-card listener (obfuscated device.reader.a.b ~ OnSearchCardListener, b.a ~ its Stub).
package com.ums.upos.uapi.device.reader.a;

import android.os.Bundle;
import android.os.RemoteException;

public interface b {
    void a(int event, Bundle data) throws RemoteException;

    abstract class a implements b {
    }
}
