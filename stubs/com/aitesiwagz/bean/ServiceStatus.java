// Stand-in for the AiSiTe OBU SDK (com.aitesiwagz): result of a service call; the same type as etc.obu.data.ServiceStatus.
package com.aitesiwagz.bean;

public class ServiceStatus extends etc.obu.data.ServiceStatus {
    public ServiceStatus(int serviceCode, String serviceInfo) {
        super(serviceCode, serviceInfo);
    }
}
