// Stand-in for the vendor's OBU SDK data classes (etc.obu.data): a scan filter rule (device name prefix and weakest accepted RSSI).
package etc.obu.data;

public class DeviceFilterRule {
    public final String namePrefix;
    public final int minRssi;

    public DeviceFilterRule(String namePrefix, int minRssi) {
        this.namePrefix = namePrefix;
        this.minRssi = minRssi;
    }
}
