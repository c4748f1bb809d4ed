// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): transmitter of area flag 2 (same card exchange as PacketTransmitter).
package com.lannovio.bluetooth.manage;

public class AlternateTransmitter extends PacketTransmitter {
}
