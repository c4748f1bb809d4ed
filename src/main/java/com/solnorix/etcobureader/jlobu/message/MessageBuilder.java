/*
 * Builds outgoing frame groups and parses incoming frames for the link driven by GattManager,
 * using static state shared by all callers. buildMessages puts the command ID and a one-byte
 * length in front of the payload, then cuts it into frames of at most 13 bytes. Each frame gets
 * its own kind A0 to A7, a sequence, a total and an XOR checksum. parseMessage splits a received
 * hex string into a MessageBean. It handles handshake replies (total 00) by setting
 * GattManager.newProtocol and the connection state. It reassembles multi-frame replies in the
 * static group, using lastHeader and, in the new protocol, currentPack to drop repeats.
 */
package com.solnorix.etcobureader.jlobu.message;

import android.text.TextUtils;
import android.util.Log;

import com.solnorix.etcobureader.jlobu.ex.ComException;
import com.solnorix.etcobureader.jlobu.gatt.GattManager;
import com.solnorix.etcobureader.jlobu.gatt.SessionManager;
import com.solnorix.etcobureader.jlobu.service.ObuManager;
import com.solnorix.etcobureader.jlobu.util.HexUtils;
import com.solnorix.etcobureader.jlobu.util.LogUtil;

/**
 * 解析输入的报文, 建立生成的报文. 需要先构建 MessageGroup对象
 */

public class MessageBuilder {
    private static String protocolHead = "24"; //24
    private static int sessionCounter = 0; //会话id, 0~7循环
    private static int framePackCounter = 0;
    /**
     * Compared with the byte count of the whole built string, command ID and length field
     * included, not just the data.
     */
    private static int boundaryMax = 13; //边界值, 超过该大小的组包进行拆分
    private static String lastRaw = "";

    /**
     * Kind of the last accepted received frame; a frame whose kind equals it is treated as a
     * repeat and ignored.
     */
    public static String lastHeader = "";
    public static String lastKey = "";
    public static String lastData = "";
    public static String lastChecksum = "";
    public static String lastType = "";
    /**
     * Used only in the new protocol: the sequence expected next, as two hex digits, set back to
     * "00" after a group completes.
     */
    public static String currentPack = "00";
    public static String handshakeResult = "";
    public static String handshakeDone = "";

    /**
     * Receive buffer for multi-frame replies; buildMessages returns a new group each time and
     * never touches it.
     */
    private static MessageGroup group = new MessageGroup();

    // 递增帧计数器, 到达最大值复位
    public static void advanceFrame() {
        // Moves only in newProtocol and cycles 0 to 7; it becomes the digit after "F" in built
        // commands.
        if (GattManager.newProtocol) {
            framePackCounter++;
            if (framePackCounter > 7) {
                framePackCounter = 0;
            }
        }
    }

    /**
     * 构建并返回相关 MessageGroup
     */
    public static MessageGroup buildMessages(String title, String data) throws Exception {
        // Both strings must be whole bytes of hex, and an odd length is rejected before the
        // session counter changes.
        if (title == null || data == null) {
            throw new ComException("title or content can't be null.");
        }

        if (title.length() % 2 != 0 || data.length() % 2 != 0) {
            throw new ComException("Invalid length of title or content.");
        }

        // 取值, 并自增
        sessionCounter = SessionManager.getInstance().getCounter() + 1;
        // Starts one past the counter kept in SessionManager and wraps 8 to 0, so with counter
        // "A7" the first frame gets kind A0.
        if (sessionCounter > 7) {
            sessionCounter = 0; //会话ID在0~7之间循环
        }

        MessageGroup msgGroup = new MessageGroup();
        StringBuilder sb = new StringBuilder();
        // "0000" is copied as-is in both modes. In newProtocol other titles get "F" plus the frame
        // counter after their first byte, so "1234" with counter 3 becomes "12F334".
        if (title.equals("0000")) {
            sb.append(title);
        } else {
            if (!GattManager.newProtocol) {
                sb.append(title); //命令ID
            } else {
                sb.append(title.substring(0, 2)); //命令ID
                sb.append("F" + framePackCounter);
                if (title.length() > 2) {
                    sb.append(title.substring(2));
                }
            }
        }
        // 添加长度字段, 每字节为2个hex字符
        if (!TextUtils.isEmpty(data)) {
            // The length is the data byte count in hex, zero-padded to two digits: "ABCD" gives
            // "02" and 20 bytes give "14". padLeft never truncates, so more than 255 bytes gives
            // three digits. Empty data adds neither a length nor data.
            sb.append(padLeft(Integer.toHexString(data.length() / 2), 1));
            sb.append(data);
        }

        // Title "1234" in the new protocol, with frame counter 3 and data "ABCD", builds
        // "12F33402ABCD", which is 6 bytes and fits in one frame.
        int size = sb.length() / 2; //看当前数据是否超过边界值，从而决定是否进行拆包组成一个MessageGroup
        //如果超出范围, 则拆包
        if (size > boundaryMax) {
            // With 30 bytes, result 2 and remainder 4 give 3 frames of 13, 13 and 4 bytes; exactly
            // 26 bytes give 2 full frames.
            int result = size / boundaryMax;
            int remainder = size % boundaryMax;
            int total = result + (remainder > 0 ? 1 : 0); // 是否有不足一个完整帧的数据

            for (int i = 0; i < total; i++) {
                MessageBean msgBean = new MessageBean();
                msgBean.setPrefix(protocolHead); //设置起始字节为24
                // Every frame takes the next kind, so a group starting at A6 is tagged A6, A7, A0,
                // and consecutive frames never share a kind.
                msgBean.setKind("A" + sessionCounter); //设置AB标志以及当前会话ID
                msgBean.setSequence(padLeft(Integer.toHexString(i), 1)); //当前序列号
                msgBean.setTotal(padLeft(Integer.toHexString(total), 1)); // 拆包总数

                //数据拆包
                if (i + 1 == total) { //最后一包(剩余部分的处理)
                    // The last frame takes everything left, which is a full 13 bytes when the size
                    // divides evenly.
                    msgBean.setData(sb.substring(i * boundaryMax * 2));
                } else {
                    msgBean.setData(sb.substring(i * boundaryMax * 2, i * boundaryMax * 2 + boundaryMax * 2));
                }

                // The length is recomputed from the sliced data, so only the last frame can be
                // shorter than 0D.
                msgBean.setDataLength(padLeft(Integer.toHexString(msgBean.getData().length() / 2), 1));
                //校验码（1）不包含头字节（24）
                msgBean.setChecksum(padLeft(xorChecksum(msgBean.getHeaderHex()), 1));

                msgGroup.add(msgBean); // 添加拆分后的帧命令Java Bean到缓存中,等待发送

                //处理会话id自增, 超过7后重置
                sessionCounter++;
                if (sessionCounter > 7) {
                    sessionCounter = 0;
                }
            }

        } else {
            MessageBean msgBean = new MessageBean();
            msgBean.setPrefix(protocolHead); //前导字节
            msgBean.setKind("A" + sessionCounter); //表头+会话ID
            msgBean.setSequence("00"); //当前拆包计数器
            // 新协议下AA开头的命令总拆包数写入00, 否则为01
            if (GattManager.newProtocol && title.startsWith("AA")) {
                msgBean.setTotal("00");
            } else {
                msgBean.setTotal("01");
            }

            // A single frame uses size, the byte count of the whole built string, as its length.
            msgBean.setDataLength(padLeft(Integer.toHexString(size), 1)); //数据长度
            msgBean.setData(sb.toString()); //发送内容
            msgBean.setChecksum(padLeft(xorChecksum(msgBean.getHeaderHex()), 1)); //校验码

            // 添加总拆包为1的数据单元到缓存中,等待发送
            msgGroup.add(msgBean);

            //处理session id自增
            sessionCounter++;
            if (sessionCounter > 7) {
                sessionCounter = 0;
            }
        }

        return msgGroup;
    }


    // 解析当前接收报文的表头和数据，得到待处理命令或数据
    public static Object parseMessage(String hex) throws Exception {
        MessageBean mBean = new MessageBean();
        // The caller tells results apart by type and value. This bean comes back for a new
        // single-frame reply, and the group once a multi-frame reply is complete. Integer 0 means
        // ignored, 1 means waiting for more frames, and 3 or 2 means a handshake reply during or
        // outside a connection attempt.
        Object ret = mBean;
        // A frame must start with 24 and hold at least six bytes (prefix, kind, sequence, total,
        // length, checksum); anything else returns 0. The checksum comes from the last two
        // characters. A length byte that points past the string throws
        // StringIndexOutOfBoundsException to the caller.
        if (hex.startsWith(protocolHead) && hex.length() >= 12) {
            mBean.setPrefix(hex.substring(0, 2));
            mBean.setKind(hex.substring(2, 4));
            mBean.setSequence(hex.substring(4, 6));
            mBean.setTotal(hex.substring(6, 8));
            mBean.setDataLength(hex.substring(8, 10));
            mBean.setData(hex.substring(10, mBean.getDataLengthInt() * 2 + 10));
            mBean.setChecksum(hex.substring(hex.length() - 2));
            // Total 00 marks a handshake reply, which is handled here, ahead of the checksum test;
            // its data length alone picks the protocol, with 0 meaning old and anything else new.
            if (mBean.getTotalInt() == 0) { //点名应答
                SessionManager.getInstance().checkKey(mBean.getSwappedKind()); //校验会话ID
                if (mBean.getDataLengthInt() == 0) {
                    GattManager.newProtocol = false;
                } else {
                    GattManager.newProtocol = true;
                }

                lastHeader = mBean.getKind(); //将点名应答的表头记录用于比较
                Log.e("MessageBuilder", "LEN_INT=" + mBean.getDataLengthInt() + ", newProtocol=" + GattManager.newProtocol);

                if (GattManager.busyFlag != 0) { //正在连接的流程
                    GattManager.busyFlag = 0; //重置状态标识
                    ObuManager.scanResult = 1;
                    GattManager.getInstance().connectRequested = true;
                    LogUtil.error("MessageBuilder", "收到握手应答了:");
                    if (GattManager.newProtocol) {
                        try {
                            //解析数据区域
                            String tmp = mBean.getData().substring(2, 4);
                            // The second data byte holds two lengths: its high nibble is the
                            // request byte count and its low nibble the response byte count. With
                            // 0x23 the request is data bytes 2-3 (reqHex chars 4-8) and the
                            // response is bytes 4-6 (chars 8-14); any slicing error is only
                            // printed.
                            int tmpDataLengthBeforeInt = Integer.parseInt(tmp.substring(0, 1), 16);
                            int tmpDataLengthAfterInt = Integer.parseInt(tmp.substring(1), 16);
                            // reqHex is the whole data area, from after the length byte to before
                            // the checksum.
                            String reqHex = hex.substring(10, hex.length() - 2);
                            GattManager.lastRequest = HexUtils.decodeHex(reqHex.substring(4, (2 + tmpDataLengthBeforeInt) * 2));
                            GattManager.lastResponse = HexUtils.decodeHex(reqHex.substring((2 + tmpDataLengthBeforeInt) * 2, (tmpDataLengthAfterInt + (2 + tmpDataLengthBeforeInt)) * 2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //进入连接状态
                    if (GattManager.getInstance().connecting) {
                        LogUtil.error("MessageBuilder", "进到连接的流程了:");
                        GattManager.getInstance().runConnectStep(1, 9);
                    }

                    ret = 3;
                } else {
                    //处理后续的业务流程
                    GattManager.getInstance().runBusinessStep(0, 2);
                    ret = 2;
                }
            } else if (!mBean.isValid()) {
                // 校验错误不做响应, 尽快返回
                LogUtil.error("校验不正确:" + mBean.toString());
                ret = 0;
            } else {
                if (!GattManager.newProtocol) { //旧版本的协议处理方式
                    //命令ACK
                    Log.i("test", "旧协议");
                    try {
                        // The old protocol acknowledges every valid frame at once with 24, the
                        // swapped kind, three zero bytes and the swapped kind again. That last
                        // byte is the checksum, since swapped kind ^ 00 ^ 00 ^ 00 is itself: kind
                        // A3 gives 24 3A 00 00 00 3A. A send failure is only printed.
                        GattManager.getInstance().sendData(hexToBytes("24" + mBean.getSwappedKind() + "000000" + mBean.getSwappedKind()));
                    } catch (Exception e) {
                        System.err.println("disable() msgBean" + mBean.getSwappedKind() + ", " + mBean.getSwappedKind());
                        e.printStackTrace();
                    }

                    //接收后续数据
                    if (mBean.getTotalInt() == 1) {
                        // A single frame is ignored when its kind equals the last accepted one;
                        // otherwise the bean is returned and the receive buffer is emptied.
                        if (lastHeader.equals(mBean.getKind())) {
                            ret = 0;
                        } else {
                            lastHeader = mBean.getKind();
                            group.clear();
                        }
                    } else if (mBean.getTotalInt() > 1) {
                        // Sequence 0 starts a new reply, so the buffer and lastHeader are reset
                        // before the repeat test.
                        if (mBean.getSequenceInt() == 0) {
                            group.clear();
                            lastHeader = "";
                        }
                        if (lastHeader.equals(mBean.getKind())) { //防止重复添加数据，导致混乱
                            ret = 0;
                        } else {
                            lastHeader = mBean.getKind();
                            group.add(mBean);
                            // 获得的返回数据是否满足指定帧个数
                            if (group.isComplete()) {
                                ret = group;
                            } else {
                                //回复下一帧
                                GattManager.getInstance().runBusinessStep(0, 2);
                                ret = 1;
                            }
                        }
                    } else { //表头错误，数据总包为0, 直接返回不处理
                        ret = 0;
                    }
                } else { //处理协议
                    Log.i("test", "新协议");
                    if (mBean.getTotalInt() == 1) {
                        if (lastHeader.equals(mBean.getKind())) {
                            ret = 0;
                        } else {
                            lastHeader = mBean.getKind();
                            group.clear();
                        }
                    } else if (mBean.getTotalInt() > 1) {
                        //确保按顺序接收, 防止重传导致数据重复接收
                        if (!currentPack.equals(mBean.getSequence())) { //必须相等
                            LogUtil.error("test", "取数不正确->丢弃:" + mBean.toString());
                            ret = 0;
                        } else {
                            if (mBean.getSequenceInt() == 0) { //第一包到来, 初始化Group
                                group.clear();
                                lastHeader = "";
                            }
                            if (lastHeader.equals(mBean.getKind())) { //防止重复添加数据，导致混乱
                                ret = 0;
                            } else {
                                lastHeader = mBean.getKind();
                                group.add(mBean);

                                // 获得的返回数据是否满足指定帧个数
                                if (group.isComplete()) {
                                    GattManager.getInstance().runBusinessStep(1, 5);//发送ACK
                                    currentPack = "00";
                                    ret = group;
                                } else {
                                    // For a 3-frame reply, frame 00 sets currentPack to 01 and
                                    // frame 01 sets it to 02; frame 02 completes the group and
                                    // currentPack returns to 00.
                                    currentPack = padLeft(Integer.toHexString(mBean.getSequenceInt() + 1), 1); //同步有序
                                    Log.i("test", "sCurPack=" + currentPack);
                                    GattManager.getInstance().runBusinessStep(0, 4);//发送下一包
                                    ret = 1;
                                }
                            }
                        }
                    } else {//表头错误，或者数据总包为0, 直接返回不处理.
                        ret = 0;
                    }
                }
            }
        } else {
            ret = 0;
        }

        return ret;
    }

    /**
     * 清空缓存
     */
    public static void resetGroup() {
        // Empties the receive buffer and resets its position and retry count.
        group.clear();
    }

    /**
     * 不足几个字节, 则填充几个字节
     */
    private static String padLeft(String hex, int minimum) {
        // Left-pads with zeros up to minimum * 2 characters and never shortens: "5" becomes "05",
        // "" becomes "00" and "1a3" stays as it is; null is returned unchanged.
        if (hex != null) {
            int i = 0;
            while (i < minimum * 2 && hex.length() < minimum * 2) {
                hex = "0" + hex;
                i++;
            }

            return hex;
        } else {
            return hex;
        }
    }

    /**
     * 异或计算校验码
     */
    private static String xorChecksum(String hex) {
        // Unlike the MessageBean version, this returns hex text, unpadded and in lower case.
        String tmp[] = splitHex(hex); //按字节切分
        int ret = 0;

        for (int i = 0; i < tmp.length; i++) {
            String item = tmp[i];
            int num = Integer.parseInt(item, 16);
            ret = ret ^ num;
        }
        return Integer.toHexString(ret);
    }

    //转化成为通信包
    private static byte[] hexToBytes(String hex) throws NumberFormatException {
        // Each two hex characters become one byte, so "2401" gives {0x24, 0x01}; an odd final
        // character is ignored and non-hex text throws NumberFormatException.
        final int length = hex.length() / 2;
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 将16进制的字符串按每2个字符为1个字节进行分组
     */
    private static String[] splitHex(String tmp) {
        int size = tmp.length() / 2;
        String[] ret = new String[size];
        String result = tmp;

        for (int j = 0; j < ret.length; j++) {
            try {
                ret[j] = result.substring(j * 2, j * 2 + 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
