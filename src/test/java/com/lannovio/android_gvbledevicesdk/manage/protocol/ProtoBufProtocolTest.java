/*
 * Drives ProtoBufProtocol.recvProtoProcess as a device would: deviceFrame builds a framed protobuf
 * message, feed splits it into 20-byte chunks and keeps only the last chunk's result, and body
 * checks a reply's magic, length and command id before returning its protobuf bytes. The first
 * test walks through auth, init, a data request and a frame with a bad magic byte; the second
 * checks that outbound frames come wrapped in RecvDataPush messages.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;
import com.lannovio.android_gvbledevicesdk.protobuf.BleProtobuf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoBufProtocolTest {

    /** Device-side frame: 0xFE, type 1, total length, cmdId, seq (all big-endian), body. */
    private static byte[] deviceFrame(int cmdId, MessageLite body) {
        byte[] b = body.toByteArray();
        byte[] f = new byte[b.length + 8];
        int len = f.length;
        byte[] head = {(byte) 0xFE, 1, (byte) (len >> 8), (byte) len, (byte) (cmdId >> 8), (byte) cmdId, 0, 1};
        System.arraycopy(head, 0, f, 0, 8);
        System.arraycopy(b, 0, f, 8, b.length);
        return f;
    }

    /** Feeds the frame in 20-byte BLE chunks, as the GATT callback does. */
    private static byte[] feed(byte[] frame, int[] type) {
        byte[] out = null;
        for (int off = 0; off < frame.length; off += 20) {
            // Only the last call's return is kept, which comes once the whole frame has been
            // passed in.
            out = ProtoBufProtocol.recvProtoProcess(Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20)), type);
        }
        return out;
    }

    private static byte[] body(byte[] reply, int cmdId) {
        assertEquals((byte) 0xFE, reply[0]);
        // The declared length must equal the reply's full size, header included.
        assertEquals(reply.length, ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF));
        assertEquals(cmdId, ((reply[4] & 0xFF) << 8) | (reply[5] & 0xFF));
        return Arrays.copyOfRange(reply, 8, reply.length);
    }

    @Test
    public void handshakeAndDataRequest() throws Exception {
        int[] type = new int[1];
        BleProtobuf.AuthRequest auth = BleProtobuf.AuthRequest.newBuilder()
                .setBaseRequest(BleProtobuf.BaseRequest.newBuilder()).build();
        BleProtobuf.AuthResponse authResp = BleProtobuf.AuthResponse.parseFrom(body(feed(deviceFrame(10001, auth), type), 20001));
        // type[0] receives the kind of request handled: 1 for 10001 here, then 3 for 10003 and 2
        // for 10002 below.
        assertEquals(1, type[0]);
        assertEquals(0, authResp.getBaseResponse().getErrCode());
        assertTrue(authResp.hasAuthData());

        BleProtobuf.InitRequest init = BleProtobuf.InitRequest.newBuilder()
                .setBaseRequest(BleProtobuf.BaseRequest.newBuilder()).build();
        BleProtobuf.InitResponse initResp = BleProtobuf.InitResponse.parseFrom(body(feed(deviceFrame(10003, init), type), 20003));
        assertEquals(3, type[0]);
        assertTrue(initResp.hasBaseResponse() && initResp.hasFirstValue() && initResp.hasSecondValue());

        // a 10002 request carries a 0x50 reply frame longer than one BLE chunk
        byte[] data = BleDataUtil.hexToBytes(FrameCodec.encodeFrames("81" + "00112233445566778899AABBCCDDEEFF")[0]);
        BleProtobuf.SendDataRequest req = BleProtobuf.SendDataRequest.newBuilder()
                .setData(ByteString.copyFrom(data)).setType(BleProtobuf.EmDeviceDataType.valueOf(10001)).build();
        // For 10002 the result is the embedded data itself, not a reply frame.
        assertArrayEquals(data, feed(deviceFrame(10002, req), type));
        assertEquals(2, type[0]);
        // The handshake leaves the static isAuthType flag set.
        assertTrue(ProtoBufProtocol.isAuthType);

        // a frame whose magic is not 0xFE is consumed but yields nothing
        byte[] bad = deviceFrame(10002, req);
        // Only the magic byte changes, so length and command id still match.
        bad[0] = 0x11;
        assertNull(feed(bad, type));
    }

    @Test
    public void outboundFramesAreWrappedInRecvDataPush() throws Exception {
        // 101 payload bytes come out as two frames in the device direction.
        String[] frames = FrameCodec.encodeFramesForDevice("82" + "A0".repeat(100));
        assertEquals(2, frames.length);
        for (String hex : frames) {
            // Each string is a whole outbound frame under command id 30001.
            byte[] push = body(BleDataUtil.hexToBytes(hex), 30001);
            BleProtobuf.RecvDataPush p = BleProtobuf.RecvDataPush.parseFrom(push);
            // Data type 0, and the inner frame still starts with the 0x50 marker.
            assertEquals(0, p.getType().getNumber());
            assertEquals(0x50, p.getData().byteAt(0) & 0xFF);
        }
    }
}
