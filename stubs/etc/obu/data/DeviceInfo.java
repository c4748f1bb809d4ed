// Stand-in for the vendor's OBU SDK data classes (etc.obu.data): identity of the connected OBU.
package etc.obu.data;

public class DeviceInfo {
    public String name;
    public String address;
    public String serialNo;
    public String version;
}
