// Stand-in for the AiSiTe OBU SDK (com.aitesiwagz): state of the Bluetooth link to the OBU.
package com.aitesiwagz.bean;

public enum ConnectStatus {
    DISCONNECTED, CONNECTING, SERVICES_DISCOVERED
}
