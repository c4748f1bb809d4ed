/*
 * Runs a framed request/response exchange over a BLE write characteristic and its notifications.
 * onReceive sorts incoming packets by first byte into two ring buffers: 0xA0 control frames and
 * 0x50 data frames. transmit drains these buffers by polling. It first writes every request frame,
 * rewriting the last one every 200 ms until a 0xF3 reply arrives, and a 0xF2 reply rewinds it to a
 * given frame. It then collects numbered response frames, asks for missing ones with 0xF2,
 * confirms them with 0xF1, and sends 0xF3 once FrameCodec reassembles the response. A single
 * instance is shared through getInstance, so its buffers and counters belong to whichever exchange
 * is running.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.service.BluetoothService;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;

public class NotifyTransceiver {
    private static String logTag           = "Notification";
    private static NotifyTransceiver instance       = null;

    /**
     * Set only by the first getInstance call; the argument passed on later calls is ignored.
     */
    private static BluetoothService service;
    /**
     * Looked up again at the start of each transmit, and used by every write, including the three
     * single-frame senders.
     */
    private static BluetoothGattCharacteristic txCharacteristic = null;
    /**
     * Filled by onReceive with packets starting 0x50 and read by readDataFrame. It is reset at the
     * start of transmit and before each resend request.
     */
    private ByteRingBuffer dataBuffer = new ByteRingBuffer();
    /**
     * Filled by onReceive with packets starting 0xA0, and read by readControlFrame during the send
     * phase.
     */
    private ByteRingBuffer controlBuffer = new ByteRingBuffer();
    private boolean controlReceived = false;
    /**
     * The send phase fails with -101 if this much time passes since its timer was last started; a
     * 0xF1 reply with value 0 restarts that timer. In the receive phase it bounds the end and
     * resend paths, measured from the start of that phase.
     */
    private static long ackTimeoutMillis = 6000;
    /**
     * The receive phase returns -102 after this long since it began. The timer is not refreshed
     * when frames arrive.
     */
    private static long frameTimeoutMillis = 6000;
    boolean retransmitAllowed = true;

    /**
     * Index of the next request frame to write. A 0xF2 reply moves it back, so frames are written
     * again from that point.
     */
    private int sentIndex = 0;
    /**
     * Set by a 0xF3 reply; it stops the periodic rewrite of the last frame.
     */
    private boolean txComplete = false;
    /**
     * Rewrites of the last frame still allowed. It is set to 3 per transmit, and the send phase
     * fails once it drops below 0, which happens on the fourth rewrite.
     */
    private int retryCount = 3;

    public NotifyTransceiver() {
        dataBuffer.reset();
        controlBuffer.reset();
    }

    /**
     * Creates the single instance on the first call and stores that call's service.
     */
    public static NotifyTransceiver getInstance(BluetoothService blService) {
        if(instance == null){
            service = blService;
            instance = new NotifyTransceiver();
        }

        return instance;
    }

    /**
     * Called for each notification. The first byte selects the buffer, and packets with any other
     * first byte are dropped; data must hold at least one byte.
     */
    public void onReceive(byte data[]) {
        Log.i(logTag, "收到数据：" + BleDataUtil.bytesToHex(data, data.length));
        // 0xA0 needs the cast because Java bytes are signed, while 0x50 fits without one.
        if (data[0] == (byte) 0xA0) {
            controlReceived = true;
            Log.i(logTag, "收到控制帧：" + BleDataUtil.bytesToHex(data, data.length));
            BleDataUtil.writeTimedLog("RECV: " + BleDataUtil.bytesToHex(data, data.length));
            controlBuffer.write(data, 0, data.length);
        }
        else if (data[0] == 0x50) {
            Log.i(logTag, "收到数据帧：" + BleDataUtil.bytesToHex(data, data.length));
            BleDataUtil.writeTimedLog("RECV: " + BleDataUtil.bytesToHex(data, data.length));
            dataBuffer.write(data, 0, data.length);
        }
    }

    /**
     * Returns -201 for null data. Otherwise it splits data into hex frame strings with
     * FrameCodec.encodeFrames and runs the whole exchange.
     */
    public int send(String data, String [] ret_string) {
        if (data == null) {
            return -201;
        }

        return transmit(FrameCodec.encodeFrames(data), ret_string);
    }

    /**
     * Writes a 0xF1 frame carrying count. Only the first encoded frame is written, and the method
     * returns -1 if the write fails, else 0.
     */
    private int sendCommandFrame (int count) {
        String cmd = CommandBuilder.lostPacketCommand(count);
        String[] frames_send = FrameCodec.encodeFrames(cmd);

        Log.i(logTag, "发送数据：" + frames_send[0]);
        BleDataUtil.writeTimedLog("SEND: " + frames_send[0]);
        if (service.writeData(txCharacteristic, BleDataUtil.hexToBytes(frames_send[0])) == false) {
            return -1;
        }

        return 0;
    }

    /**
     * Writes a 0xF2 frame the same way, asking the device to resend frame number count.
     */
    private int sendAckFrame (int count) {
        String cmd = CommandBuilder.resendCommand(count);
        String[] frames_send = FrameCodec.encodeFrames(cmd);

        Log.i(logTag, "发送数据：" + frames_send[0]);
        BleDataUtil.writeTimedLog("SEND: " + frames_send[0]);
        if (service.writeData(txCharacteristic, BleDataUtil.hexToBytes(frames_send[0])) == false) {
            return -1;
        }

        return 0;
    }

    /**
     * Writes the 0xF3 "00" frame that closes a successful receive.
     */
    private int sendEndFrame () {
        String cmd = CommandBuilder.finishCommand("00");
        String[] frames_send = FrameCodec.encodeFrames(cmd);

        Log.i(logTag, "发送数据：" + frames_send[0]);
        BleDataUtil.writeTimedLog("SEND: " + frames_send[0]);
        if (service.writeData(txCharacteristic, BleDataUtil.hexToBytes(frames_send[0])) == false) {
            return -1;
        }

        return 0;
    }

    /**
     * Reads one control frame: 0xA0, two bytes, a length byte L, L bytes, then an XOR checksum,
     * L+5 bytes in all. It returns the first L+4 bytes without the checksum, or null on a timeout
     * or short read. Each wait is bounded at 2000 ms.
     */
    private byte [] readControlFrame() {
        long timeout = 2000;
        byte buf[] = new byte [100];
        byte ret_buf[] = null;

        long start = System.currentTimeMillis();

        Log.i(logTag, "查到A0");
        // Skips bytes one at a time, 20 ms apart, until the 0xA0 header is read. The timeout is
        // tested before the header, so after 2000 ms it returns null.
        while (true) {
            controlBuffer.read(buf, 0, 1);
            BleDataUtil.sleepMillis(20);
            if (System.currentTimeMillis() - start > timeout) {
                return ret_buf;
            }

            if (buf[0] == (byte)0xA0) {
                break;
            }
        }
        Log.i(logTag, "找到A0, size:" + controlBuffer.getAvailable());

        start = System.currentTimeMillis();
        while (true) {
            int available = controlBuffer.getAvailable();
            // The four bytes after the header are the two frame bytes, the length byte and the
            // byte after it.
            if (available >= 4) {
                Log.i(logTag, "ringSize > 4");

                if (controlBuffer.read(buf, 1, 4) != 4) {
                    return ret_buf;
                }

                // The mask turns the length byte into 0–255 instead of a negative value.
                int len = buf[3]&0xff;
                // The whole frame must fit in buf: L of 96 needs 101 bytes, which is more than
                // 100, so the method returns null.
                if (len + 5 > buf.length) {
                    return ret_buf;
                }

                long start1 = System.currentTimeMillis();
                while (true) {
                    available = controlBuffer.getAvailable();
                    if (available >= len) {
                        Log.i(logTag, "ringSize > len");

                        if (controlBuffer.read(buf, 5, len) != len) {
                            return ret_buf;
                        }

                        // XOR of bytes 0..len+3 is compared with byte len+4. Here a mismatch is
                        // only logged, and the frame is still returned.
                        byte cks = BleDataUtil.xorChecksum(buf, len + 4);
                        if (buf[len + 4] != cks) {
                            BleDataUtil.writeLog("receive checksum err:(" + cks + "," + buf[len + 4] + ")");
                            Log.i(logTag, "BCC校验失败，receive checksum err:(" + cks + "," + buf[len + 4] + "): " + BleDataUtil.bytesToHex(buf, buf.length));
                        }

                        ret_buf = new byte[len + 4];
                        System.arraycopy(buf, 0, ret_buf, 0, len + 4);
                        break;
                    } else {
                        BleDataUtil.sleepMillis(30);
                        if (System.currentTimeMillis() - start1 > timeout) {
                            // Timeouts here and below leave ret_buf null, so the caller receives
                            // null.
                            break;
                        }
                    }
                }
                break;
            } else {
                BleDataUtil.sleepMillis(20);
                if (System.currentTimeMillis() - start > timeout) {
                    break;
                }
            }
        }


        return ret_buf;
    }

    /**
     * Reads data frames with the same layout as control frames. The largest frame (255+5 bytes)
     * fits the 1024-byte buffer. Unlike control frames, a checksum mismatch returns null, so the
     * frame is dropped.
     */
    private byte [] readDataFrame() {
        long timeout = 2000;
        byte buf[] = new byte [1024];
        byte ret_buf[] = null;

        long start = System.currentTimeMillis();
        while (true) {
            dataBuffer.read(buf, 0, 1);
            BleDataUtil.sleepMillis(5);
            if (System.currentTimeMillis() - start > timeout) {
                return ret_buf;
            }

            if (buf[0] == 0x50) {
                break;
            }
        }

        start = System.currentTimeMillis();
        while (true) {
            int available = dataBuffer.getAvailable();
            if (available >= 4) {
                if (dataBuffer.read(buf, 1, 4) != 4) {
                    return ret_buf;
                }

                int len = buf[3]&0xff;

                long start1 = System.currentTimeMillis();
                while (true) {
                    available = dataBuffer.getAvailable();
                    if (available >= len) {
                        if (dataBuffer.read(buf, 5, len) != len) {
                            return ret_buf;
                        }

                        byte cks = BleDataUtil.xorChecksum(buf, len + 4);
                        Log.i(logTag, BleDataUtil.bytesToHex(buf, len + 4));
                        if (buf[len + 4] != cks) {
                            BleDataUtil.writeLog("receive checksum err:(" + cks + "," + buf[len + 4] + ")");
                            Log.i(logTag, "BCC校验失败，receive checksum err:(" + cks + "," + buf[len + 4] + "): " + BleDataUtil.bytesToHex(buf, len + 4));
                            return ret_buf;
                        }

                        break;
                    } else {
                        BleDataUtil.sleepMillis(20);
                        if (System.currentTimeMillis() - start1 > timeout) {
                            return ret_buf;
                        }
                    }
                }

                ret_buf = new byte[len + 4];
                System.arraycopy(buf, 0, ret_buf, 0, len + 4);

                break;
            } else {
                BleDataUtil.sleepMillis(10);
                if (System.currentTimeMillis() - start > timeout) {
                    return ret_buf;
                }
            }
        }

        return ret_buf;
    }

    /**
     * Runs both phases on the caller's thread by polling, while onReceive fills the buffers.
     * Returns 0 on success, or the status from getWriteCharacteristic when no characteristic is
     * available. Returns -101 when send retries run out or a send-phase, end-frame or resend
     * deadline passes, and -102 when the response is incomplete after frameTimeoutMillis.
     */
    public int transmit(String[] frames_send, String[] ret_string) {
        long   time_old;

        // Drops bytes left over from an earlier exchange, so they are not read as replies to this
        // one.
        dataBuffer.reset();
        controlBuffer.reset();

        int[] ret_status = new int[1];
        // ret_status receives the code that is returned when no characteristic is available.
        txCharacteristic = service.getWriteCharacteristic(ret_status);
        if (txCharacteristic == null) {
            Log.i(logTag, "txChar == null");
            return ret_status[0];
        }

        // Send all frames, resending the last one until the device confirms completion
        sentIndex = 0;
        final int toSend = frames_send.length;
        time_old = (long) 0;
        boolean commandSent = false;
        long entryTimeMillis = System.currentTimeMillis();
        retryCount = 3;
        txComplete = false;
        while (true) {
            // Writes one frame per loop pass without waiting for an acknowledgement. Control
            // replies are checked between writes.
            if(sentIndex < toSend) {
                Log.i(logTag, "发送数据：" + frames_send[sentIndex]);
                service.writeData(txCharacteristic, BleDataUtil.hexToBytes(frames_send[sentIndex]));
                BleDataUtil.writeTimedLog("SEND: " + frames_send[sentIndex]);
                sentIndex++;
                time_old = System.currentTimeMillis();
            }
            else if (sentIndex == toSend || sentIndex == (toSend - 1)){
                if (txComplete == false) {
                    long delta = System.currentTimeMillis() - time_old;
                    if (delta > 200) {
                        Log.i(logTag, "发送数据：" + frames_send[toSend - 1]);
                        service.writeData(txCharacteristic, BleDataUtil.hexToBytes(frames_send[toSend - 1]));
                        time_old = System.currentTimeMillis();
                        retryCount--;
                    }
                }
            }

            if (controlBuffer.getAvailable() > 0) {
                byte [] res = readControlFrame();
                // res[4] is the reply's command byte, and too-short replies are ignored.
                if (res != null && res.length > 4) {
                    switch (res[4]) {
                        case (byte) 0xF1: {
                            if (res.length < 7) {
                                break;
                            }
                            // Big-endian value from res[5] and res[6]: 0x01 0x02 gives 258. A
                            // value of 0 restarts the send-phase timer; any other value is only
                            // logged.
                            int pos = ((res[5] << 8) & 0xff00) | (((int) res[6]) & 0x00ff);
                            if (pos == 0) {
                                entryTimeMillis = System.currentTimeMillis();
                            } else {
                                Log.i(logTag, "收到丢包响应：" + sentIndex);
                                if (pos == sentIndex) {
                                }
                            }
                        }
                        break;
                        case (byte) 0xF3: {
                            // The device confirmed the request; the loop exits below, after the
                            // timeout check.
                            txComplete = true;
                            commandSent = true;
                            Log.i(logTag, "0发送完毕，收到回应");
                        }
                        break;
                        case (byte) 0xF2: {
                            if (res.length < 7) {
                                break;
                            }
                            // The value is a 1-based frame number: 2 sets sentIndex to 1, so
                            // frames[1] onward are written again. A value of 0, or one past
                            // toSend, is ignored.
                            int pos = ((res[5] << 8) & 0xff00) | (((int) res[6]) & 0x00ff);
                            pos--;
                            if (pos >= 0 && pos < toSend) {
                                sentIndex = pos;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            }

            // Fails once retryCount is below 0 or ackTimeoutMillis has passed since the timer last
            // started.
            if ((retryCount < 0) || ((System.currentTimeMillis() - entryTimeMillis) > ackTimeoutMillis)) {
                return -101;
            }

            if (commandSent == true) {
                break;
            }
        }

        // Receive the response frames, asking for retransmission of missing ones
        boolean finished = false;
        // idx counts distinct frames stored since the first frame, maxIdx is the total frame count
        // announced by the first frame, and index is the number of the frame just read.
        int idx = 0;
        int maxIdx = 0;
        int index = 0;
        String [] buffer = null;
        byte [] rx_buf;
        Log.i(logTag, "开始接收数据");
        // Started only once; neither receive-phase deadline is refreshed as frames arrive.
        entryTimeMillis = System.currentTimeMillis();
        while (true) {
            if (dataBuffer.getAvailable() > 0) {
                rx_buf = readDataFrame();
                if (rx_buf != null) {
                    // Frame number from bytes 1 and 2. A frame with bit 7 of byte 1 set is the first:
                    // its number gives the total frame count, sizes buffer, and it is stored in
                    // slot 0.
                    index = (((rx_buf[1] & 0x7f) << 8) | (rx_buf[2] & 0xff));
                    // Bytes 0x80 0x05 mark a first frame announcing 5 frames, so buffer gets 5
                    // slots. A first frame announcing 0 frames is ignored.
                    if ((rx_buf[1] & 0x80) != 0) {
                        if (index > 0) {
                            maxIdx = index;
                            idx = 1;
                            buffer = new String[maxIdx];
                            buffer[0] = BleDataUtil.bytesToHex(rx_buf, rx_buf.length);
                        }
                    } else {
                        // Other frames are kept only after a first frame, in slot index-1; frames
                        // arriving earlier are dropped. idx rises only when the content differs
                        // from what the slot already holds, so an identical repeat is not counted
                        // twice.
                        if (idx > 0 && buffer != null && index > 0 && index <= buffer.length) {
                            String val = BleDataUtil.bytesToHex(rx_buf, rx_buf.length);
                            if (val.equals(buffer[index - 1]) == false) {
                                idx++;
                            }
                            buffer[index - 1] = val;
                        }
                    }
                    // Until a first frame sizes buffer, the continue skips both reassembly and the
                    // -102 check.
                    if (buffer == null) {
                        continue;
                    }

                    // ln is used as a 1-based frame number, and 0 takes the success path.
                    int ln = FrameCodec.reassembleFrames(buffer, ret_string);
                    Log.i(logTag, "缺少的帧：" + ln);
                    if (ln == 0) {
                        finished = false;
                        // Retries the end frame until a write succeeds or ackTimeoutMillis has
                        // passed since the receive phase began.
                        do {
                            int ret = sendEndFrame();
                            if (ret == 0) {
                                finished = true;
                            }
                            if (System.currentTimeMillis() - entryTimeMillis > ackTimeoutMillis) {
                                return -101;
                            }

                        } while (finished == false);

                        Log.i(logTag, "Receive data success!");
                        break;
                    } else if (ln < idx) {
                        retransmitAllowed = false;
                        do {
                            // Queued frames are dropped before the 0xF2 request, so the frames
                            // read next are the ones sent after it.
                            dataBuffer.reset();
                            finished = false;
                            if (sendAckFrame(ln) == 0) {
                                Log.i(logTag, "已结要求重发：" + ln);
                                do {
                                    // Each read waits up to 2000 ms, and any in-range frame
                                    // overwrites its slot.
                                    rx_buf = readDataFrame();
                                    if (rx_buf != null) {
                                        String val = BleDataUtil.bytesToHex(rx_buf, rx_buf.length);
                                        index = (((rx_buf[1] & 0x7f) << 8) | (rx_buf[2] & 0xff));
                                        Log.i(logTag, "要求重发收到：" + val);
                                        if (index > 0 && index <= buffer.length) {
                                            buffer[index - 1] = val;
                                            // Frame ln, or the last frame, ends the resend: a 0xF1
                                            // with ln confirms it, and idx is set to ln.
                                            if ((index == ln) || (index == maxIdx)) {
                                                finished = true;
                                                do {
                                                    int ret = sendCommandFrame(ln);
                                                    if (ret == 0) {
                                                        idx = ln;
                                                        break;
                                                    }
                                                    if (System.currentTimeMillis() - entryTimeMillis > ackTimeoutMillis) {
                                                        return -101;
                                                    }
                                                } while (true);
                                            }
                                        }
                                    }

                                    if (System.currentTimeMillis() - entryTimeMillis > ackTimeoutMillis) {
                                        return -101;
                                    }
                                } while (dataBuffer.getAvailable() != 0 && finished == false);

                                // Reading stops when the buffer is empty after a read or once the
                                // frame has arrived. This break allows one request per ln, and the
                                // outer loop repeats only if the request write failed.
                                break;
                            }

                            if (System.currentTimeMillis() - entryTimeMillis > ackTimeoutMillis) {
                                return -101;
                            }
                        } while (finished == false);
                    }
                }
            }
            else {
                // Nothing is queued, so poll again after 10 ms.
                BleDataUtil.sleepMillis(10);
            }

            // Returns -102 once frameTimeoutMillis has passed since the receive phase began; the
            // -101 checks on the end and resend paths use the same starting point.
            if (System.currentTimeMillis() - entryTimeMillis > frameTimeoutMillis) {
                return -102;
            }
        }

        return 0;
    }
}
