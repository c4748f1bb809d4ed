/*
 * Sends hex-encoded commands to a BLE device and rebuilds the device's framed reply. sendCommand
 * takes a process-wide busy flag and encodes the command into frames with FrameCodec.
 * sendAndReceive writes each frame in chunks of at most 20 bytes, and each chunk write waits for
 * onWriteAck or about half a second. Notifications arrive in onDataReceived and pass through
 * ProtoBufProtocol: type 2 payloads go into a shared ring buffer, and types 1 and 3 are written
 * straight back to the device. The receive loop pulls 0x50-headed frames from that buffer with
 * readFrame, collects them by frame number and asks FrameCodec to rebuild the response. All shared
 * state is static, so every instance works on the same buffer, flags and GATT handle.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.bean.ResultInfo;
import com.lannovio.android_gvbledevicesdk.manage.service.BluetoothService;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;
import com.lannovio.android_gvbledevicesdk.manage.util.BluetoothUtil;
import com.lannovio.android_gvbledevicesdk.manage.util.TimeUtil;

import java.util.UUID;

public class BleTransceiver {

    /**
     * Shared between the notification callback, which writes to it, and the receive loop, which
     * reads from it.
     */
    private static ByteRingBuffer receiveBuffer = new ByteRingBuffer();
    private static int sendDelayMs = 1200; // 1200ms

    private static int rspBytesDelayTimeMs = 100;

    private static int defaultStatus = 0;
    public static byte statusByte = 0;

    private static BluetoothService service = null;
    private static BluetoothGattCharacteristic txCharacteristic = null;
    /**
     * Cleared before each GATT write and set by onWriteAck from the callback thread; it is
     * volatile so the polling loop in writeBytes sees the change.
     */
    private static volatile boolean writeDone = true;

    private static BleTransceiver instance = null;
    private static BluetoothGatt gatt = null;
    /**
     * Lets only one sendCommand exchange run at a time; it is taken inside a lock on the class so
     * that two threads cannot both see it as free.
     */
    private static volatile boolean commandBusy = false;
    private long sendStartTime = 0, receiveStartTime = 0;
    private boolean sendFinished = false;
    private boolean receiveFinished = false;

    /**
     * The buffer is static, so building an instance also discards any bytes still pending for
     * another one.
     */
    public BleTransceiver() {
        receiveBuffer.reset();
    }

    public static void setGatt(BluetoothGatt gatt) {
        BleTransceiver.gatt = gatt;
    }

    //收到蓝牙notify消息的回调
    public void onDataReceived(byte[] byteChars) {
        Log.e("Indication", "收到数据：" + BleDataUtil.bytesToHex(byteChars, byteChars.length));
        BleDataUtil.writeTimedLog("RECV: " + BleDataUtil.bytesToHex(byteChars, byteChars.length));
        // A one-element array, so that recvProtoProcess can hand back the message type next to the
        // returned bytes.
        int[] type = new int[1];
        byte[] receiveBytes = ProtoBufProtocol.recvProtoProcess(byteChars, type);
        Log.e("Indication","type:"+type[0]);
        if (receiveBytes != null) {
            switch (type[0]) {
                case 1:
                    // Reply bytes from the protocol layer go straight back to the device;
                    // sendChunked takes their length from bytes 2-3.
                    sendChunked(receiveBytes);
                    break;
                case 2:
                    //数据回传，10002
                    Log.i("Indication","10002："+BleDataUtil.bytesToHex(receiveBytes, receiveBytes.length));
                    // Queued for readFrame in the receive loop of sendAndReceive.
                    receiveBuffer.write(receiveBytes, 0, receiveBytes.length);
                    break;
                case 3:
                    // After writing the reply, this broadcasts through the service that
                    // getInstance stored.
                    sendChunked(receiveBytes);
                    //连接成功
                    service.broadcast("com.lannovio.newblesdk.service.ACTION_GATT_CONNECTED", "连接成功");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lazily creates the single instance; the service is stored only on the first call, and later
     * arguments are ignored.
     */
    public static BleTransceiver getInstance(BluetoothService service) {
        if (instance == null) {
            BleTransceiver.service = service;
            instance = new BleTransceiver();
        }
        return instance;
    }

    /**
     * Returns 0 on success, -10 if the busy flag stays taken, -201 for a null command, or else the
     * code from sendAndReceive; response[0] receives the reassembled reply.
     */
    public int sendCommand(String command, final String[] response) {
        int CurrentCmdStatus = 0;
        int count = 0;
        while (true) {
            synchronized (BleTransceiver.class) {
                if (commandBusy == false) {
                    commandBusy = true;
                    break;
                }
            }
            // With count checked after each failed attempt, the flag is tried 7 times with six 100
            // ms sleeps between them before -10 is returned.
            if (count++ > 5) {
                BleDataUtil.writeLog("doCommand:busy, wait 500ms");
                return -10;
            }
            BleDataUtil.sleepMillis(100);
        }
        if (command != null) {
            try {
                final String[] subCommands = FrameCodec.encodeFramesForDevice(command);
                CurrentCmdStatus = sendAndReceive(subCommands, response);
            } finally {
                // Released in finally, so an exception while encoding or sending does not leave
                // later commands locked out.
                commandBusy = false;
            }
        } else {
            CurrentCmdStatus = -201;
            commandBusy = false;
        }
        return CurrentCmdStatus;
    }

    /**
     * Returns the characteristic status if no write characteristic exists, 6 on a failed chunk
     * write, -101 or -102 on the 5-second send or receive timeout, -204 if reassembly throws, and
     * 0 on success.
     */
    public int sendAndReceive(String[] subCommands, final String[] response) {
        int[] writeDataStatus = new int[1];
        txCharacteristic = service.getWriteCharacteristic(writeDataStatus);
        if (txCharacteristic != null) {
            // Cleared before sending, so only bytes that arrive for this command are parsed.
            receiveBuffer.reset();
            ResultInfo resultInfo = new ResultInfo();
            sendStartTime = System.currentTimeMillis();
            int index = 0;//subCommands下标
            int subIndex = 0;
            do {
                Log.e("Indication", "发送数据: " + subCommands[index]);
                boolean sendDataSuccess = sendChunked(BleDataUtil.hexToBytes(subCommands[index]));
                BleDataUtil.writeTimedLog("SEND: " + subCommands[index]);
                if (!sendDataSuccess) {
                    return 6;
                }
                index++;
                subIndex++;
                // Checked only after a whole frame has been sent, so a slow frame finishes before
                // the 5-second send limit aborts the exchange.
                if (isSendTimedOut()) {
                    return -101;
                }
                if (subIndex == subCommands.length) {
                    sendFinished = true;
                }
            } while (sendFinished == false);
            // The flag is an instance field, so it must go back to false or the next call would
            // stop after its first frame.
            sendFinished = false;
            Log.e("Indication", "发送完成，开始接收数据");
            Log.e("Indication", "sendDataSuccess" + writeDone);
            int frameNumber=0, recvFrameCount=0;
            receiveStartTime = System.currentTimeMillis();
            String[] receivedSubCommands = null;
            do {
                if (receiveBuffer.getAvailable() > 0) {
                    String subCompleteCommand = "";
                    byte[] receiveBytes = null;
                    if ((receiveBytes = readFrame()) != null) {
                        Log.e("Indication", "读取到：" + BleDataUtil.bytesToHex(receiveBytes, receiveBytes.length));
                        BleDataUtil.writeTimedLog("READ: " + BleDataUtil.bytesToHex(receiveBytes, receiveBytes.length));
                        subCompleteCommand = BleDataUtil.bytesToHex(receiveBytes, receiveBytes.length);
                        // Bit 7 of byte 1 marks the first frame, and the low 15 bits of bytes 1-2
                        // give the total count on that frame and the sequence number on the
                        // others; for example, 0x80 0x03 starts three frames, and 0x00 0x02 is
                        // stored at index 1.
                        frameNumber=((receiveBytes[1] & 0x7f) << 8 | (receiveBytes[2] & 0xff));//首帧为总帧数，其余为帧序号
                        if ((receiveBytes[1] & 0x80) != 0) {//如果是第一帧
                            // A first frame that reports zero frames is ignored; a new first frame
                            // replaces the array, so collection starts again.
                            if (frameNumber > 0) {
                                receivedSubCommands = new String[frameNumber];
                                receivedSubCommands[0] = subCompleteCommand;
                                recvFrameCount=1;
                            }
                        } else {
                            //同一帧序号重复收到时不计数
                            if(recvFrameCount>0 && receivedSubCommands != null
                                    && frameNumber >= 1 && frameNumber <= receivedSubCommands.length) {
                                // Only frames numbered 1 to the array length are kept, and only
                                // after a first frame; a repeat with identical content is stored
                                // but not counted again.
                                if (!subCompleteCommand.equals(receivedSubCommands[frameNumber - 1])) {
                                    recvFrameCount++;
                                }
                                receivedSubCommands[frameNumber - 1]=subCompleteCommand;
                            }
                        }

                        int ret = 0;
                        try {
                            // Called after every frame read, even while the array is partial or
                            // still null; a nonzero result means the loop keeps waiting, and any
                            // exception ends the exchange with -204.
                            ret = FrameCodec.reassembleFrames(receivedSubCommands, response);
                            Log.e("Indication","response："+response[0]);
                            if (ret == 0) {
                                Log.e("Indication", "Receive data success!");
                                return 0;
                            }
                        }catch (Exception e){
                            return -204;
                        }
                    } else {
                        // 未读到完整帧时不检查接收超时，直接进入下一轮
                        continue;
                    }
                }
                // Skipped after a null readFrame because of the continue above; readFrame has its
                // own 5-second limits.
                if (isReceiveTimedOut()) {
                    return -102;
                }
            } while (receiveFinished == false);
            return 0;
        } else {
            return writeDataStatus[0];
        }
    }

    private boolean sendChunked(byte[] data) {
        boolean success = false;
        int offset = 0;
        // The byte count comes from bytes 2-3 of the data, big-endian, not from the array length;
        // for example, 0x00 0x2C gives 44 bytes, sent as chunks of 20, 20 and 4. With a count of
        // 0, the do-while still sends one empty chunk.
        int remaining = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int chunkIndex = 0;

        do {
            int chunkSize = remaining >= 20 ? 20 : remaining;

            byte[] chunk = new byte[chunkSize];
            System.arraycopy(data, offset, chunk, 0, chunkSize);
            int[] writeDataStatus = new int[1];
            // The characteristic is fetched again for every chunk; if it is missing, the send
            // stops and returns false.
            txCharacteristic = service.getWriteCharacteristic(writeDataStatus);
            if(txCharacteristic == null) {
                Log.i("Indication", "txChar:null");
                success = false;
                break;
            }
            Log.e("Indication", "send "+ chunkIndex + ": " + BleDataUtil.bytesToHex(chunk, chunk.length));
            boolean ok = writeBytes(txCharacteristic, chunk);
            success=ok;
            // Stops at the first failed chunk, and the chunks already written stay sent.
            if (ok != true) {
                break;
            }

            offset += chunkSize;
            remaining -= chunkSize;
            chunkIndex++;
        } while (remaining > 0);

        Log.i("Indication", "发送完成");
        return success;
    }


    /**
     * The tx argument is not used: the fixed service and characteristic UUIDs are looked up on
     * gatt for each write. Returns false for null data or no gatt.
     */
    private boolean writeBytes(BluetoothGattCharacteristic tx, byte[] data) {
        boolean success = false;
        if(data == null) {
            return success;
        }

        if(gatt == null) {
            return success;
        }

        // Cleared before the write, so the wait below ends only on an acknowledgement that arrives
        // after this point.
        writeDone = false;

        String uuidService = "0000FEE7-0000-1000-8000-00805F9B34FB";
        String uuidCharacteristic = "0000FEC7-0000-1000-8000-00805F9B34FB";
        UUID uuid_service = UUID.fromString(uuidService);
        UUID uuid_characteristic = UUID.fromString(uuidCharacteristic);
        BluetoothGattCharacteristic gattCharacteristic = null;
        BluetoothGattService gattService = gatt.getService(uuid_service);

        if (gattService != null) {
            gattCharacteristic = gattService.getCharacteristic(uuid_characteristic);
            if (gattCharacteristic != null) {
                Log.e("bleSendData", BluetoothUtil.hexBytesToGbk(data, 0, data.length));
                gattCharacteristic.setValue(data);
                if (gatt != null) {
                    gatt.writeCharacteristic(gattCharacteristic);

                    // Every write waits for its completion: the stack takes one write at a time.
                    int i = 0;
                    // Polls once per millisecond and gives up when i passes 500, so the wait lasts
                    // about half a second.
                    while (true) {
                        if (writeDone == true) {
                            success = true;
                            break;
                        }
                        TimeUtil.sleepMs(1);
                        if (i++ > 500) {
                            Log.e("bleSendData", "接收ack超时");
                            break;
                        }
                    }

                    // For any command id other than 30001 the result becomes true even when the
                    // ack wait timed out; only 30001 writes report a missing ack.
                    if (ProtoBufProtocol.head.cmdId != 30001) {
                        //成功
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * True once more than 5000 ms have passed since sendAndReceive started sending.
     */
    private boolean isSendTimedOut() {
        long end = System.currentTimeMillis();
        if ((end - sendStartTime) > 5000L) {
            return true;
        }
        return false;
    }

    /**
     * Measured from the moment sending finished, not from the last frame received.
     */
    private boolean isReceiveTimedOut() {
        long end = System.currentTimeMillis();
        if ((end - receiveStartTime) > 5000L) {
            return true;
        }
        return false;
    }

    /**
     * Frame layout: 0x50, four header bytes with the DATA length n in buffer[3], then n bytes, the
     * last of which is an XOR check byte. A frame with n = 3 uses 8 bytes, and the 7 bytes before
     * the check byte are returned. Returns null if any stage waits more than 5 s.
     */
    private byte[] readFrame() {
        byte[] buffer=new byte[1024];
        byte[] frame=null;

        // 一次一字节的从环形缓冲区读取数据（找0x50帧头）
        int len=0;
        long start = System.currentTimeMillis();
        long startHead;
        while (true) {
            // Reads one byte every 20 ms; any bytes before 0x50 are dropped.
            len = receiveBuffer.read(buffer, 0, 1);
            BleDataUtil.sleepMillis(20);
            if ((System.currentTimeMillis() - start) > 5000L) {
                Log.e("Indication", "没有读取到帧头50");
                BleDataUtil.writeLog("没有读取到帧头50");
                return frame;
            }
            if (buffer[0] == 0x50) {
                startHead = System.currentTimeMillis();
                break;
            }
        }
        // 等待4个字节到达，以便获取数据包长度
        while (true) {
            if (receiveBuffer.getAvailable() >= 4) {
                // 读取帧头后面4个字节，其中buffer[3]为DATA域长度
                len = receiveBuffer.read(buffer, 1, 4);
                if (len!=4) {
                    Log.e("Indication", "没有收到含有长度信息的帧头");
                    BleDataUtil.writeLog("没有收到含有长度信息的帧头");
                    return frame;
                }
                // n ranges from 0 to 255, so a frame uses at most 260 bytes of the 1024-byte
                // buffer.
                int n=buffer[3]&0xFF;
                long startDATA = System.currentTimeMillis();
                while (true) {
                    // 从环形缓冲区读取指定长度的DATA域，否则超时
                    if (receiveBuffer.getAvailable() >= n) {
                        int availableLen;
                        availableLen=receiveBuffer.read(buffer,5, n);
                        if (availableLen != n) {
                            Log.i("Indication", "DATA域不完成：（" + availableLen+","+n+"）");
                            BleDataUtil.writeLog("DATA域不完成：（" + availableLen+","+n+"）");
                            return frame;
                        }

                        byte[] frameDateBcc=new byte[n+3];
                        System.arraycopy(buffer,1,frameDateBcc,0,n+3);
                        // The XOR covers buffer[1] through buffer[n+3], that is, the four header
                        // bytes and all DATA bytes except the check byte.
                        byte bcc = BleDataUtil.xorChecksum(frameDateBcc, n + 3);
                        // A mismatch is only logged; the frame is still returned and used.
                        if (buffer[4+n] != bcc) {
                            // 校验失败时仅记录日志，仍返回该帧
                            BleDataUtil.writeLog("receive checksum err:(" + bcc+","+buffer[4+n] + ")");
                            Log.i("Indication", "BCC校验失败，receive checksum err:(" + bcc+","+buffer[4+n] + ")");
                        }

                        // The frame copies buffer[0] up to buffer[3+n], dropping the trailing
                        // check byte.
                        frame=new byte[4+n];
                        System.arraycopy(buffer,0,frame,0,4+n);
                        return frame;
                    }
                    BleDataUtil.sleepMillis(20);
                    if ((System.currentTimeMillis() - startDATA) > 5000L) {
                        Log.e("Indication", "超时收不到完整的一帧5080数据");
                        BleDataUtil.writeLog("超时收不到完整的一帧5080数据");
                        return frame;
                    }
                }
            }
            BleDataUtil.sleepMillis(20);
            // Measured from when the 0x50 header was found, not from the start of the call.
            if ((System.currentTimeMillis() - startHead) > 5000L) {
                Log.e("Indication", "读取到帧头后后面的数据不够一帧，超时没接收到数据");
                BleDataUtil.writeLog("读取到帧头后后面的数据不够一帧，超时没接收到数据");
                return frame;
            }
        }
    }


    /**
     * Sets writeDone, which ends the acknowledgement wait in writeBytes; it is static, so it does
     * not need the instance.
     */
    public static void onWriteAck() {
        writeDone = true;
    }
}
