// Stand-in for the AiSiTe OBU SDK (com.aitesiwagz): Bluetooth connection to the OBU; the stand-in OBU is found and connected at once.
package com.aitesiwagz.service;

import android.content.Context;

import com.aitesiwagz.bean.ConnectStatus;
import com.aitesiwagz.bean.ServiceStatus;

public class ObuConnectService extends ObuService {
    private final Context context;

    public ObuConnectService(Context context) {
        this.context = context;
    }

    public boolean initialize() {
        return context != null;
    }

    public ServiceStatus connect() {
        connected = true;
        return new ServiceStatus(0, "connected");
    }

    public void disconnect() {
        connected = false;
    }

    public ConnectStatus getConnectStatus() {
        return connected ? ConnectStatus.SERVICES_DISCOVERED : ConnectStatus.DISCONNECTED;
    }
}
