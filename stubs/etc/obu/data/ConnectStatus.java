// Stand-in for the vendor's OBU SDK data classes (etc.obu.data): state of the Bluetooth link to the OBU.
package etc.obu.data;

public enum ConnectStatus {
    DISCONNECTED, CONNECTING, SERVICES_DISCOVERED
}
