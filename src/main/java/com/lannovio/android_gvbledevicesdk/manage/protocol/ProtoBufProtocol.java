/*
 * Frames and unframes protobuf messages behind an 8-byte header: magic byte, type byte, then a
 * big-endian 16-bit total length, command id and sequence. Incoming BLE chunks go to
 * recvProtoProcess, which uses recvProtoFrame to gather them into one frame, then answers command
 * 10001 or 10003 with a framed OK response, or returns the raw data carried by 10002. All state is
 * static and shared: the head object is both filled by parsing and read by buildProtoFrame, so a
 * reply reuses the request's magic, type and sequence and changes only the command id.
 * buildSendFrame wraps outgoing bytes in a push message under command 30001.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.bean.ProtoHead;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;
import com.lannovio.android_gvbledevicesdk.protobuf.BleProtobuf;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public class ProtoBufProtocol {
    private static int sendLimit = 200;
    static BluetoothGatt gatt = null;
    private static boolean authDone = false;
    private static boolean initDone = false;
    private static boolean dataRequested = false;
    /**
     * Set on each 10002 request: true only when the request carries type number 10001, otherwise
     * false.
     */
    public static boolean isAuthType = false;
    /**
     * Gathers one incoming frame; a frame whose buffered bytes would pass 512 is dropped in
     * recvProtoFrame.
     */
    private static byte[] recvBuffer = new byte[512];
    private static int protoDataLen = 0;
    private static byte[] sendBuffer = new byte[512];
    private static int sendLen = 0;
    private static long lastTime = 0;
    public static ProtoHead head = new ProtoHead();
    private static long initTimeMillis = 0;
    private static boolean ready = true;
    
    /**
     * Converts hex text to bytes, frames them with buildSendFrame, and returns the whole frame,
     * header included, as hex text.
     */
    public static String hexRoundTrip(String hex) {
        byte[] bytes = BleDataUtil.hexToBytes(hex);
        byte[] result = buildSendFrame(bytes);
        return BleDataUtil.bytesToHex(result, result.length);
    }

    public static byte[] buildSendFrame(byte[] apdu) {
        BleProtobuf.RecvDataPush.Builder pushBuilder = BleProtobuf.RecvDataPush.newBuilder();
        pushBuilder.setBasePush(BleProtobuf.BasePush.newBuilder());
        pushBuilder.setData(ByteString.copyFrom(apdu));
        pushBuilder.setType(BleProtobuf.EmDeviceDataType.valueOf(0));
        byte[] payload = pushBuilder.build().toByteArray();
        // Overwrites the shared head, so any header values left over from parsing are replaced
        // before framing; -2 stored in the magic byte is 0xFE, the same magic the receive side
        // checks.
        head.cmdId = 30001;
        head.sequence = 0;
        head.magicNumber = -2;
        head.type = 1;
        return buildProtoFrame(payload);
    }

    /**
     * Needs head's magic, type, cmdId and sequence set beforehand, and writes head.length. For
     * example, a 10-byte payload under cmdId 30001 gives length 18, so bytes 2 and 3 are 0x00 0x12
     * and bytes 4 and 5 are 0x75 0x31. A null buf returns null.
     */
    public static byte[] buildProtoFrame(byte[] buf) {
        byte[] sendBuf = null;
        if (buf != null) {
            sendLen = buf.length;
            System.arraycopy(buf, 0, sendBuffer, 0, sendLen);

            head.length = buf.length + 8;
            sendBuf = new byte[head.length];
            sendBuf[0] = head.magicNumber;
            sendBuf[1] = head.type;
            sendBuf[2] = (byte) ((head.length >> 8) & 0xFF);
            sendBuf[3] = (byte) (head.length & 0xFF);
            sendBuf[4] = (byte) ((head.cmdId >> 8) & 0xFF);
            sendBuf[5] = (byte) (head.cmdId & 0xFF);
            sendBuf[6] = (byte) ((head.sequence >> 8) & 0xFF);
            sendBuf[7] = (byte) (head.sequence & 0xFF);
            System.arraycopy(buf, 0, sendBuf, 8, buf.length);

            Log.i("buildProtoFrame", "sendBuf：" + BleDataUtil.hexBytesToGbk(sendBuf, 0, sendBuf.length));
        }
        return sendBuf;
    }

    public static byte[] recvProtoFrame(byte[] recvData) {
        byte[] bProtoBufData = null;

        // Before an auth request has been answered, a chunk is dropped unless it starts with 0xFE
        // or continues a partly buffered frame. After that, any chunk is accepted and the magic
        // byte is checked only once the frame is complete.
        if (!authDone && (recvData[0] != (byte) 0xFE) && (protoDataLen == 0)) {
            BleDataUtil.writeLog("recvProtoFrame: param is null");
            Log.e("ProtoBufProtocol", "bRecvECIAuthReq = " + authDone);
            Log.e("ProtoBufProtocol", "recvData[0] = " + recvData[0]);
            Log.e("ProtoBufProtocol", "mProtoBufDataLen = " + protoDataLen);
        } else {
            // If buffered plus new bytes exceed 512, everything is discarded, including this chunk.
            if (((protoDataLen + recvData.length) > 512)) {
                BleDataUtil.writeLog("overflow:(" + protoDataLen + "," + recvData.length + ")");
                protoDataLen = 0;

                BleDataUtil.writeLog("recvProtoFrame: len > 512");
                Log.e("ProtoBufProtocol", "mProtoBufDataLen = " + protoDataLen);
                Log.e("ProtoBufProtocol", "recvData.length = " + recvData.length);
            } else {
                // A new frame header after a complete frame restarts accumulation
                if ((recvData[0] == (byte) 0xFE) && (protoDataLen >= head.length)) {
                    protoDataLen = 0;
                }

                System.arraycopy(recvData, 0, recvBuffer, protoDataLen, recvData.length);

                protoDataLen += recvData.length;

                // Too few bytes for a header; null here is also how recvProtoProcess learns that
                // no frame is ready yet.
                if (protoDataLen < 8) {
                    return null;
                }

                // The header is read again from the first 8 buffered bytes each time a chunk
                // arrives, so it always describes the frame being gathered.
                head.magicNumber    = recvBuffer[0];
                head.type			= recvBuffer[1];
                head.length  		= ((recvBuffer[2] << 8) & 0xFF00) | (recvBuffer[3] & 0xFF);
                head.cmdId  		= ((recvBuffer[4] << 8) & 0xFF00) | (recvBuffer[5] & 0xFF);
                head.sequence       = ((recvBuffer[6] << 8) & 0xFF00) | (recvBuffer[7] & 0xFF);

                // A length below the header size or above the 512-byte buffer discards the
                // buffered data. head.length is left at 8, so the restart check above still
                // compares against a valid value.
                if (head.length < 8 || head.length > recvBuffer.length) {
                    BleDataUtil.writeLog("recvProtoFrame: invalid length " + head.length);
                    Log.e("ProtoBufProtocol", "head.nLengthE = " + head.length);
                    protoDataLen = 0;
                    head.length = 8;
                } else if (protoDataLen >= head.length) {
                    bProtoBufData = new byte[head.length - 8];

                    System.arraycopy(recvBuffer, 8, bProtoBufData, 0, head.length - 8);
                    BleDataUtil.writeLog("recvProtoFrame:"
                            + BleDataUtil.hexBytesToGbk(recvBuffer, 0, head.length));
                    Log.i("MyLog", "222-bProtoBufData：" + BleDataUtil.bytesToHex(bProtoBufData, bProtoBufData.length));

                    protoDataLen = 0;

                    // A complete frame with a wrong magic byte is still consumed, because the
                    // buffer is already reset, but it yields null.
                    if (head.magicNumber != (byte) 0xFE) {
                        BleDataUtil.writeLog("head.bMagicNumber != (byte) 0xFE");
                        Log.e("ProtoBufProtocol", "head.bMagicNumber = " + head.magicNumber);
                        bProtoBufData = null;
                    }
                } else {
                    BleDataUtil.writeLog("mProtoBufDataLen >= head.nLengthE");
                    Log.e("ProtoBufProtocol", "mProtoBufDataLen = " + protoDataLen);
                    Log.e("ProtoBufProtocol", "head.nLengthE = " + head.length);
                }
            }
        }

        return bProtoBufData;
    }

    /**
     * nDataType[0] reports what came back: 1 for a framed auth reply, 3 for a framed init reply, 2
     * for the unframed payload of a 10002 request, and 0 when no complete frame was ready. A
     * complete frame with any other command id, or a 10002 that fails to parse, returns null and
     * leaves nDataType unchanged.
     */
    public static byte[] recvProtoProcess(byte[] recvData, int[] nDataType) {
        byte[] bProcessedData = null;
        byte[] bProtoBufData = recvProtoFrame(recvData);
        if (bProtoBufData != null) {
            Log.e("ProtoBufProtocol", "recvProtoProcess: nCmdId = " + head.cmdId);
            switch (head.cmdId) {
                case 10001:
                    authDone = false;
                    BleProtobuf.AuthRequest authRequest = null;
                    // A parse failure is only printed; the OK reply below is still built and sent.
                    try {
                        authRequest = BleProtobuf.AuthRequest.parseFrom(bProtoBufData);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }

                    BleProtobuf.AuthResponse.Builder  authResponse = BleProtobuf.AuthResponse.newBuilder();

                    BleProtobuf.BaseResponse.Builder rep = BleProtobuf.BaseResponse.newBuilder();
                    rep.setErrCode(0);
                    rep.setErrMsg("OK");

                    authResponse.setAuthData(ByteString.copyFrom("".getBytes()));
                    authResponse.setBaseResponse(rep);

                    byte[] bAuthReply = authResponse.build().toByteArray();
                    // Only the command id is changed before framing, so the reply carries the
                    // request's sequence, type and magic from the shared head.
                    head.cmdId = 20001;
                    nDataType[0] = 1;
                    BleDataUtil.writeLog("receive auth req");

                    authDone = true;
                    Log.e("LY-BleProbuf", "10001-buf:" + BleDataUtil.hexBytesToGbk(bAuthReply, 0, bAuthReply.length));
                    bProcessedData = buildProtoFrame(bAuthReply);
                    break;
                case 10003:
                    initDone = false;
                    BleProtobuf.InitRequest initRequest = null;
                    try {
                        initRequest = BleProtobuf.InitRequest.parseFrom(bProtoBufData);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    BleProtobuf.InitResponse.Builder initResponse = BleProtobuf.InitResponse.newBuilder();

                    BleProtobuf.BaseResponse.Builder rep1 = BleProtobuf.BaseResponse.newBuilder();
                    rep1.setErrCode(0);
                    rep1.setErrMsg("OK");

                    initResponse.setBaseResponse(rep1);
                    initResponse.setFirstValue(0);
                    initResponse.setSecondValue(0);
                    initResponse.setThirdValue(0);

                    byte[] bInitReply = initResponse.build().toByteArray();
                    head.cmdId = 20003;
                    nDataType[0] = 3;
                    BleDataUtil.writeLog("receive init req");

                    initDone = true;
                    // Records when the init reply was built.
                    initTimeMillis = System.currentTimeMillis();
                    Log.e("LY-BleProbuf", "10003-buf:" + BleDataUtil.hexBytesToGbk(bInitReply, 0, bInitReply.length));
                    bProcessedData = buildProtoFrame(bInitReply);
                    break;
                case 10002:
                    dataRequested = true;
                    try {
                        BleProtobuf.SendDataRequest sendDataRequest = BleProtobuf.SendDataRequest.parseFrom(bProtoBufData);
                        if(sendDataRequest.hasType()){
                            int type = sendDataRequest.getType().getNumber();
                            if(type == 10001){
                                isAuthType = true;
                            }
                            else{
                                isAuthType = false;
                            }
                        }
                        else{
                            isAuthType = false;
                        }
                        // The carried bytes are returned without any header, unlike the two reply
                        // cases, which return a full frame.
                        byte[] requestData = sendDataRequest.getData().toByteArray();
                        if (requestData != null) {
                            bProcessedData = requestData;
                            nDataType[0] = 2;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        } else {
            // A partial or rejected chunk resets the type to 0, so callers can test it without
            // checking the return first.
            nDataType[0] = 0;
        }
        return bProcessedData;
    }
}
