/*
 * Tests FrameCodec's split into 0x50 frames, its rebuild from frames in any order and its error
 * codes, and ByteRingBuffer reads and writes over several rounds. randomHex always seeds Random
 * with 7, so a given length always yields the same bytes and the frame counts asserted below stay
 * fixed.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class FrameCodecTest {

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new Random(7).nextBytes(b);
        return BleDataUtil.bytesToHex(b, b.length);
    }

    @Test
    public void framesCarryCountIndexLengthAndXor() {
        // 17 payload bytes at 15 per frame need two frames.
        String[] frames = FrameCodec.encodeFrames("8101020304050607080910111213141516");
        assertEquals(2, frames.length);
        // first frame: 0x50, 0x8000 | count, 15 bytes; second: index 2, the 2 remaining bytes
        assertEquals("5080020F", frames[0].substring(0, 8));
        assertEquals("50000202", frames[1].substring(0, 8));
        for (String f : frames) {
            byte[] b = BleDataUtil.hexToBytes(f);
            // The last byte of each frame must equal xorChecksum over the bytes before it.
            assertEquals(BleDataUtil.xorChecksum(b, b.length - 1), b[b.length - 1]);
        }
    }

    @Test
    public void reassemblesOutOfOrderFrames() {
        String payload = "82" + randomHex(1000);
        String[] frames = FrameCodec.encodeFrames(payload);
        // 1001 payload bytes at 15 per frame: the ceiling of 1001 over 15 is 67; 2001 bytes below
        // give 134.
        assertEquals(67, frames.length);
        List<String> shuffled = new ArrayList<>();
        Collections.addAll(shuffled, frames);
        Collections.shuffle(shuffled, new Random(3));
        String[] out = new String[1];
        assertEquals(0, FrameCodec.reassembleFrames(shuffled.toArray(new String[0]), out));
        assertEquals(payload, out[0]);
        String longPayload = "82" + randomHex(2000);
        String[] longFrames = FrameCodec.encodeFrames(longPayload);
        assertEquals(134, longFrames.length);
        assertEquals(0, FrameCodec.reassembleFrames(longFrames, out));
        assertEquals(longPayload, out[0]);
    }

    @Test
    public void reportsFirstMissingFrame() {
        String[] frames = FrameCodec.encodeFrames("81" + randomHex(40));
        String[] partial = {frames[0], frames[2]};
        String[] out = new String[1];
        // With frames 1 and 3 present, the result is 2, the 1-based index of the first missing
        // frame, and out holds the message.
        assertEquals(2, FrameCodec.reassembleFrames(partial, out));
        assertEquals("Lack frame", out[0]);
        // Here the first frame is the one missing, so the result is 1.
        assertEquals(1, FrameCodec.reassembleFrames(new String[]{frames[1]}, out));
    }

    @Test
    public void ringBufferWrapsAndKeepsOrder() {
        ByteRingBuffer ring = new ByteRingBuffer();
        byte[] chunk = new byte[1500];
        byte[] out = new byte[1500];
        for (int round = 0; round < 3; round++) {
            // Each round fills the chunk with different bytes, so leftover data from an earlier
            // round would fail the array compare.
            for (int i = 0; i < chunk.length; i++) {
                chunk[i] = (byte) (i + round);
            }
            ring.write(chunk, 0, chunk.length);
            assertEquals(1500, ring.getAvailable());
            assertEquals(1500, ring.read(out, 0, 1500));
            assertArrayEquals(chunk, out);
        }
        ring.write(chunk, 0, 10);
        // read returns only what is available, 10, though 100 were asked for.
        assertEquals(10, ring.read(out, 0, 100));
        assertEquals(0, ring.getAvailable());
    }
}
