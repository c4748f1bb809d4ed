// Stand-in for the vendor's OBU SDK data classes (etc.obu.data): result of a service call (0 = success).
package etc.obu.data;

public class ServiceStatus {
    private final int serviceCode;
    private final String serviceInfo;

    public ServiceStatus(int serviceCode, String serviceInfo) {
        this.serviceCode = serviceCode;
        this.serviceInfo = serviceInfo;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }
}
