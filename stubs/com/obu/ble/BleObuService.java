// Stand-in for the vendor's Bluetooth OBU service (com.obu.ble): the OBU is found and connected at once (its
// identity comes from the simulated card's data file, obu.*), and every APDU goes to the simulated card.
package com.obu.ble;

import android.content.Context;

import com.lannovio.bluetooth.manage.BleManager;
import com.lannovio.bluetooth.manage.BleApi;
import com.obu.api.ObuDevice;
import com.solnorix.simcard.SimulatedCard;

import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CommStatus;
import etc.obu.data.ConnectStatus;
import etc.obu.data.DeviceInfo;
import etc.obu.data.ServiceStatus;

import java.util.List;

public class BleObuService implements ObuDevice {
    private final Context context;
    private ConnectStatus connectStatus = ConnectStatus.DISCONNECTED;
    private CommStatus commStatus = new CommStatus(0, "");

    public BleObuService(Context context) {
        this.context = context;
    }

    public boolean initialize() {
        return context != null;
    }

    /** Connects to the first OBU found. */
    public ServiceStatus connect() {
        return connectTo(setting("address"), setting("name"));
    }

    public ServiceStatus connectTo(String address, String name) {
        if (!setting("address").equalsIgnoreCase(address)) {
            connectStatus = ConnectStatus.DISCONNECTED;
            return new ServiceStatus(-3, "device not found: " + address);
        }
        connectStatus = ConnectStatus.SERVICES_DISCOVERED;
        BleManager.setLinked(true);
        return new ServiceStatus(0, "connected");
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        if (connectStatus != ConnectStatus.SERVICES_DISCOVERED) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.name = setting("name");
        info.address = setting("address");
        info.serialNo = setting("serial");
        info.version = setting("version");
        return info;
    }

    /** The OBU accepts the key pair it holds (obu.authId / obu.authKey); 0 = authenticated. */
    @Override
    public int authDevice(int keyLength, String keyId, String key) {
        if (connectStatus != ConnectStatus.SERVICES_DISCOVERED) {
            return -4;
        }
        boolean ok = keyId != null && keyId.length() / 2 == keyLength
                && keyId.equalsIgnoreCase(setting("authId")) && setting("authKey").equalsIgnoreCase(key);
        return ok ? 0 : -5;
    }

    /** Command 0xA2 powers the card up (its ATR is returned); other OBU commands are not simulated. */
    @Override
    public int sendCommand(boolean isForObuApp, byte cmdId, byte[] cmdData, int dataLen, byte[] response) {
        if (connectStatus != ConnectStatus.SERVICES_DISCOVERED) {
            return -4;
        }
        if (dataLen > 0 && cmdData[0] == (byte) 0xA2 && SimulatedCard.get().isPresent()) {
            byte[] atr = SimulatedCard.get().powerOn();
            System.arraycopy(atr, 0, response, 0, atr.length);
            return atr.length;
        }
        return -1;
    }

    @Override
    public String sendApdu(String apdu) {
        if (connectStatus != ConnectStatus.SERVICES_DISCOVERED) {
            commStatus = new CommStatus(-4, "OBU not connected");
            return null;
        }
        String resp = BleManager.exchange(apdu);
        if (resp == null) {
            commStatus = new CommStatus(BleManager.getAckStatus() & 0xFF, "no card in the OBU");
            return null;
        }
        int sw = Integer.parseInt(resp.substring(resp.length() - 4), 16);
        commStatus = sw == 0x9000 ? new CommStatus(0, "") : new CommStatus(sw, "SW " + resp.substring(resp.length() - 4));
        return resp;
    }

    @Override
    public CommStatus getCommStatus() {
        return commStatus;
    }

    @Override
    public void disconnect() {
        connectStatus = ConnectStatus.DISCONNECTED;
        BleApi.onDisconnect();
    }

    @Override
    public ServiceStatus readTransactionRecords(String cardNo, int count, List<CardTransactionRecord> records) {
        int code = BleApi.readTransactionRecords(cardNo, count, records);
        return new ServiceStatus(code, code == 0 ? "" : "read 0018 failed: " + code);
    }

    private static String setting(String key) {
        return SimulatedCard.get().getSetting("obu." + key);
    }
}
