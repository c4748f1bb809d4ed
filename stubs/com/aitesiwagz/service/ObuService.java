// Stand-in for the AiSiTe OBU SDK (com.aitesiwagz): the connected OBU; APDUs go to the simulated card and are answered
// as one length byte, then data and SW (hex).
package com.aitesiwagz.service;

import com.aitesiwagz.bean.CardTransactionRecord;
import com.aitesiwagz.bean.ReturnStatus;
import com.aitesiwagz.bean.ServiceStatus;
import com.solnorix.simcard.SimulatedCard;

import etc.obu.data.DeviceInfo;

import java.util.List;

public class ObuService {
    protected boolean connected;
    private ReturnStatus returnStatus;

    public DeviceInfo getDeviceInfo() {
        if (!connected) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.name = SimulatedCard.get().getSetting("obu.name");
        info.address = SimulatedCard.get().getSetting("obu.address");
        info.serialNo = SimulatedCard.get().getSetting("obu.serial");
        info.version = SimulatedCard.get().getSetting("obu.version");
        return info;
    }

    public String sendApdu(String apdu) {
        if (!connected) {
            returnStatus = new ReturnStatus(-4, "OBU not connected");
            return null;
        }
        if (!SimulatedCard.get().isPresent()) {
            returnStatus = new ReturnStatus(-3, "no card in the OBU");
            return null;
        }
        String resp = SimulatedCard.get().transmit(apdu);
        String sw = resp.substring(resp.length() - 4);
        returnStatus = "9000".equals(sw) ? new ReturnStatus(0, "") : new ReturnStatus(Integer.parseInt(sw, 16), "SW " + sw);
        return String.format("%02X", resp.length() / 2) + resp;
    }

    public ReturnStatus getReturnStatus() {
        return returnStatus;
    }

    /** Selects the ETC application and reads up to count 0018 records. */
    public ServiceStatus readTransactionRecords(String cardNo, int count, List<CardTransactionRecord> records) {
        String resp = sendApdu("00A40000021001");
        for (int i = 1; resp != null && returnStatus.getStatus() == 0 && i <= count; i++) {
            resp = sendApdu(String.format("00B2%02XC400", i));
            if (returnStatus.getStatus() == 0) {
                records.add(new CardTransactionRecord(SimulatedCard.fromHex(resp.substring(2, resp.length() - 4))));
            }
        }
        int code = returnStatus.getStatus() == 0x6A83 ? 0 : returnStatus.getStatus();
        return new ServiceStatus(code, returnStatus.getErrString());
    }
}
