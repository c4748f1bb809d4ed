/*
 * Holds up to 2048 bytes in a circular array. write copies bytes in at writePos and read copies
 * them out from readPos, each wrapping to index 0 at the end of the array, while available counts
 * unread bytes. If a write pushes available past capacity the oldest bytes are lost: available is
 * clamped and readPos jumps to writePos. reset only zeroes the counters and leaves the array
 * contents in place.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

public class ByteRingBuffer {
    private int capacity = 2048;
    private byte[] buffer = new byte[capacity];
    private int available = 0;
    private int writePos = 0;
    private int readPos = 0;
    private int dropped = 0;
    private int totalWritten = 0;

    public void reset() {
        available = 0;
        writePos = 0;
        readPos = 0;
        dropped = 0;
        totalWritten = 0;
    }

    public int getAvailable() {
        return available;
    }

    public void write(byte[] src, int srcOffset, int count) {
        if (src == null || count == 0) {
            return;
        }
        int firstPart;
        // Splits the copy at the array end. For example, writePos 2040 and count 10 give firstPart
        // 8, bytes 9 and 10 go to indexes 0 and 1, and writePos becomes 2.
        if (writePos + count >= capacity) {
            firstPart = capacity - writePos;
            System.arraycopy(src, srcOffset, buffer, writePos, firstPart);
            System.arraycopy(src, srcOffset + firstPart, buffer, 0, count - firstPart);
            writePos = count - firstPart;
        } else {
            System.arraycopy(src, srcOffset, buffer, writePos, count);
            writePos += count;
        }
        available += count;
        if (available > capacity) {
            available = capacity;
            readPos = writePos;
        }
        totalWritten += count;
        // Counts total bytes written but stops at capacity.
        if (totalWritten > capacity) {
            totalWritten = capacity;
        }
    }

    public int read(byte[] dest, int destOffset, int count) {
        if (dest == null || count == 0) {
            return 0;
        }
        if (count > available) {
            count = available;
        }
        int firstPart;
        if (readPos + count >= capacity) {
            firstPart = capacity - readPos;
            System.arraycopy(buffer, readPos, dest, destOffset, firstPart);
            System.arraycopy(buffer, 0, dest, destOffset + firstPart, count - firstPart);
            readPos = count - firstPart;
        } else {
            System.arraycopy(buffer, readPos, dest, destOffset, count);
            readPos += count;
        }
        available -= count;
        return count;
    }
}
