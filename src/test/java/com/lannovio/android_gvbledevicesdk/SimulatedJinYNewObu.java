/*
 * Acts as the device end of a BLE link inside Robolectric: the constructor registers as the
 * connection interceptor for a shadow device, and onNewGattConnection puts itself in as the GATT
 * callback, forwarding each event to the app's own callback. Device-side work runs on one
 * single-threaded executor, so incoming chunks, the reassembly state (in, frames, firstCount) and
 * outgoing indications are handled in order on one thread. Incoming data flows receive, frame,
 * answer, reply, then send; stop ends the executor.
 */
package com.lannovio.android_gvbledevicesdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.lannovio.android_gvbledevicesdk.protobuf.BleProtobuf;
import com.solnorix.simcard.SimulatedCard;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test peer: the JinYNew ("JY…") OBU firmware behind Robolectric's Bluetooth shadows. It offers GATT service FEE7
 * (write FEC7, indicate FEC8 with its 2902 descriptor), runs the AirSync handshake (AuthRequest, InitRequest),
 * takes the app's RecvDataPush-wrapped 0x50 frames and answers each command in SendDataRequest frames:
 * 80 device info, 81 C0/C1/C2/C3/CC, 82 APDU channel (to SimulatedCard), 8F C2 device authentication
 * (success only for the card data's obu.authId/obu.authKey). Replies: cmd, status, 00, LE16 length, data.
 */
public final class SimulatedJinYNewObu extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    private static final UUID INDICATE = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    /**
     * One thread keeps the reassembly buffers to a single writer and delivers callbacks off the
     * caller's thread.
     */
    private final ExecutorService air = Executors.newSingleThreadExecutor();
    /**
     * Gathers 20-byte chunks until the length in header bytes 2 and 3 is reached; reset after each
     * full frame.
     */
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    /**
     * Sorted by frame index, so values() yields the parts in order whatever order they arrived in.
     */
    private final TreeMap<Integer, byte[]> frames = new TreeMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic indicate;
    /**
     * Frame count taken from the first frame; 0 means it has not arrived yet.
     */
    private int firstCount;

    /** The OBU the card data describes (obu.name / obu.address), ready to be reported by a scan. */
    public SimulatedJinYNewObu() {
        // Address and name come from the SimulatedCard settings under the obu. prefix.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(setting("address"));
        shadowOf(device).setName(setting("name"));
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void stop() {
        air.shutdownNow();
    }

    private static String setting(String key) {
        return SimulatedCard.get().getSetting("obu." + key);
    }

    /** The app's connectGatt: the OBU shows its service and, a moment later, the link comes up. */
    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        // The app's callback is kept and this one installed, so each GATT event passes through
        // here first and is then forwarded.
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        indicate = new BluetoothGattCharacteristic(INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(indicate);
        shadowOf(newGatt).addDiscoverableService(service);
        // The connected event reaches the app 100 ms later on the device thread, not inside
        // connectGatt.
        air.execute(() -> {
            pause(100);
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    /** Indications switched on: the device opens the AirSync handshake. */
    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
        // Only a write that enables indications starts the handshake, with an AuthRequest under
        // command 10001.
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, descriptor.getValue())) {
            air.execute(() -> send(10001, BleProtobuf.AuthRequest.newBuilder()
                    .setBaseRequest(BleProtobuf.BaseRequest.newBuilder()).build()));
        }
    }

    /** A 20-byte chunk written to FEC7: acknowledged at once, taken in on the device's own thread. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Copied before forwarding so the bytes queued for the device thread cannot change if a
        // later write replaces the characteristic's value.
        final byte[] chunk = characteristic.getValue().clone();
        app.onCharacteristicWrite(g, characteristic, status);
        if (WRITE.equals(characteristic.getUuid())) {
            air.execute(() -> receive(chunk));
        }
    }

    private void receive(byte[] chunk) {
        in.write(chunk, 0, chunk.length);
        byte[] buf = in.toByteArray();
        // Until 8 header bytes exist the length is unknown, so MAX_VALUE keeps waiting. For
        // example, bytes 2 and 3 of 00 1C mean a 28-byte frame, arriving as chunks of 20 and 8.
        int length = buf.length < 8 ? Integer.MAX_VALUE : ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        if (buf.length < length) {
            return;
        }
        in.reset();
        // Bytes 4 and 5 hold the command id: 20001 is the auth response and 30001 a data push; any
        // other id is dropped.
        int cmdId = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
        try {
            byte[] body = Arrays.copyOfRange(buf, 8, length);
            // An AuthResponse with error code 0 is answered with an InitRequest under 10003.
            if (cmdId == 20001 && BleProtobuf.AuthResponse.parseFrom(body).getBaseResponse().getErrCode() == 0) {
                send(10003, BleProtobuf.InitRequest.newBuilder().setBaseRequest(BleProtobuf.BaseRequest.newBuilder()).build());
            } else if (cmdId == 30001) {
                frame(BleProtobuf.RecvDataPush.parseFrom(body).getData().toByteArray());
            }
        } catch (Exception e) {
            // Checked parse errors are wrapped so they can leave the Runnable.
            throw new IllegalStateException(e);
        }
    }

    /** One 0x50 frame of a command: the first carries the frame count (bit 15), the others their 1-based index. */
    private void frame(byte[] f) {
        // Bytes 1 and 2 hold a 15-bit number with bit 15 marking the first frame, byte 3 is the
        // payload length and the payload starts at byte 4. For example, 50 80 03 opens a 3-frame
        // command.
        int number = ((f[1] & 0x7F) << 8) | (f[2] & 0xFF);
        boolean first = (f[1] & 0x80) != 0;
        if (first) {
            firstCount = number;
        }
        // The first frame is stored under index 1, the others under their own index.
        frames.put(first ? 1 : number, Arrays.copyOfRange(f, 4, 4 + (f[3] & 0xFF)));
        // Waits until the count is known and that many distinct indices are held; a repeated index
        // overwrites instead of adding.
        if (firstCount == 0 || frames.size() < firstCount) {
            return;
        }
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        for (byte[] part : frames.values()) {
            command.write(part, 0, part.length);
        }
        frames.clear();
        firstCount = 0;
        // State is cleared before replying, so the next command starts from empty.
        reply(answer(command.toByteArray()));
    }

    private static String answer(byte[] cmd) {
        String hex = SimulatedCard.toHex(cmd);
        // The first byte selects the command family.
        String op = hex.substring(0, 2);
        switch (op) {
            case "80":
                // Device info is the serial as hex followed by the version as ASCII hex.
                return reply(op, 0, setting("serial") + ascii(setting("version")));
            case "81":
                switch (hex.substring(2, 4)) {
                    case "C0": return reply(op, 0, ascii(setting("version")));
                    case "C1": return reply(op, 0, setting("serial"));
                    case "C2": return reply(op, 0, "01");
                    case "C3": return reply(op, 0, "64");
                    case "CC": return reply(op, 0, ascii(setting("name")));
                    // Unknown sub-commands get status 1 and no data.
                    default: return reply(op, 1, "");
                }
            case "82": {
                // [P3|cmd<<4][LE16 length] then TLV 80 {01 apdu} {02 apdu}...
                byte[] tlv = Arrays.copyOfRange(cmd, 4, cmd.length);
                // A one-element array lets tlvLength advance the position; starting at 1 skips the
                // 80 tag and the next call skips the outer length.
                int[] pos = {1};
                tlvLength(tlv, pos);
                StringBuilder items = new StringBuilder();
                // Each inner item is a tag byte, a length and an APDU; the tag byte is skipped and
                // responses are renumbered from 01 in order.
                for (int tag = 1; pos[0] < tlv.length; tag++) {
                    pos[0]++;
                    int len = tlvLength(tlv, pos);
                    String rsp = SimulatedCard.get().transmit(SimulatedCard.toHex(Arrays.copyOfRange(tlv, pos[0], pos[0] + len)));
                    pos[0] += len;
                    // For example, a first item answered with 9000 becomes 01 02 9000.
                    items.append(String.format("%02X", tag)).append(tlvLength(rsp.length() / 2)).append(rsp);
                }
                // All items are wrapped in tag 81 with their total byte length.
                return reply(op, 0, "81" + tlvLength(items.length() / 2) + items);
            }
            case "8F": {
                // Compares the whole command, ignoring case, to 8F C2 followed by the configured
                // id and key; the status stays 0 and the data byte 00 or 01 gives the result.
                boolean ok = hex.equalsIgnoreCase("8FC2" + setting("authId") + setting("authKey"));
                return reply(op, 0, ok ? "00" : "01");
            }
            default:
                return reply(op, 1, "");
        }
    }

    private static String reply(String op, int status, String data) {
        int n = data.length() / 2;
        // Status, a zero byte, then the length little-endian: 300 data bytes (0x012C) give 2C 01,
        // and op 81 with 2 bytes and status 0 gives 81 00 00 02 00.
        return op + String.format("%02X00%02X%02X", status, n & 0xFF, n >> 8) + data;
    }

    private static String ascii(String text) {
        // getBytes uses the platform default charset.
        return SimulatedCard.toHex(text.getBytes());
    }

    /**
     * Reads a length at pos and moves past it: a single byte below 0x81, 81 followed by one byte,
     * or 82 followed by two bytes big-endian.
     */
    private static int tlvLength(byte[] b, int[] pos) {
        int first = b[pos[0]++] & 0xFF;
        if (first == 0x81) {
            return b[pos[0]++] & 0xFF;
        }
        if (first == 0x82) {
            pos[0] += 2;
            return ((b[pos[0] - 2] & 0xFF) << 8) | (b[pos[0] - 1] & 0xFF);
        }
        return first;
    }

    private static String tlvLength(int n) {
        // Writes n in the same form: 5 gives 05, 200 gives 81C8 and 300 gives 82012C.
        return n <= 0x80 ? String.format("%02X", n) : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n);
    }

    /** The reply in 0x50 frames of up to 95 bytes, each in a SendDataRequest (10002). */
    private void reply(String hex) {
        byte[] data = SimulatedCard.fromHex(hex);
        // Ceiling of length over 95, at least 1 so an empty reply still sends one frame; 200 bytes
        // give 3 frames of 95, 95 and 10.
        int count = Math.max(1, (data.length + 94) / 95);
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(data, i * 95, Math.min(data.length, (i + 1) * 95));
            // The first frame carries 0x8000 or-ed with the count, later ones their 1-based index.
            int number = i == 0 ? 0x8000 | count : i + 1;
            byte[] f = new byte[part.length + 5];
            f[0] = 0x50;
            f[1] = (byte) (number >> 8);
            f[2] = (byte) number;
            f[3] = (byte) part.length;
            System.arraycopy(part, 0, f, 4, part.length);
            // The last byte is the XOR of bytes 1 through the one before it, so the 0x50 marker is
            // left out.
            for (int j = 1; j < f.length - 1; j++) {
                f[f.length - 1] ^= f[j];
            }
            send(10002, BleProtobuf.SendDataRequest.newBuilder().setBaseRequest(BleProtobuf.BaseRequest.newBuilder())
                    .setData(ByteString.copyFrom(f)).setType(BleProtobuf.EmDeviceDataType.valueOf(0)).build());
        }
    }

    /** An AirSync frame (0xFE, 1, length, cmdId, seq) indicated on FEC8 in 20-byte pieces. */
    private void send(int cmdId, MessageLite message) {
        byte[] body = message.toByteArray();
        byte[] f = new byte[body.length + 8];
        // The length in bytes 2 and 3 counts the 8 header bytes too, and the sequence is fixed at
        // 1.
        byte[] head = {(byte) 0xFE, 1, (byte) (f.length >> 8), (byte) f.length, (byte) (cmdId >> 8), (byte) cmdId, 0, 1};
        System.arraycopy(head, 0, f, 0, 8);
        System.arraycopy(body, 0, f, 8, body.length);
        // Each 20-byte piece is set on FEC8 and handed straight to the app's
        // onCharacteristicChanged.
        for (int off = 0; off < f.length; off += 20) {
            indicate.setValue(Arrays.copyOfRange(f, off, Math.min(f.length, off + 20)));
            app.onCharacteristicChanged(gatt, indicate);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so shutdownNow during a pause is still seen by the
            // thread.
            Thread.currentThread().interrupt();
        }
    }
}
