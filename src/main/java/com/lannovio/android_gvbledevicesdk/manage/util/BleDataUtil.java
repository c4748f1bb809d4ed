/*
 * Converts between integers, byte arrays and hex strings, and builds and parses the TLV command
 * packets exchanged with the BLE device. On the sending side, buildTlvHexString calls
 * buildTlvPacket, which sums the element sizes, encodes lengths with encodeTlvLength and turns
 * each hex value into bytes with hexToBytes. On the receiving side, parseTlvPacket splits a hex
 * reply into one string per element through hexBytesToGbk, and parseStatusWord then reads the
 * two-byte status word at the end of each string. The class also appends timestamped lines to
 * fixed files on external storage, and ensureLogDirectory must have created their folder first.
 * The only field is a final lookup array, so calls share no changing state.
 */
package com.lannovio.android_gvbledevicesdk.manage.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BleDataUtil {

    /**
     * Index i holds the upper-case digit for nibble value i; bytesToHex reads it after masking
     * each nibble to 0..15.
     */
    final private static byte[] hexDigits = "0123456789ABCDEF".getBytes();

    /**
     * There is no validation; because + binds tighter than &, the sum is masked to four bits, e.g.
     * 'c' gives (10 + 2) & 0xF = 12 and 'C' the same, while other characters still map to some
     * value in 0..15.
     */
    private static int hexCharToNibble(char ch){
        if(ch >= 'a') return 10 + (ch - 'a') & 0xF;
        if(ch >= 'A') return 10 + (ch - 'A') & 0xF;

        return (ch - '0') & 0xF;
    }

    // 写入App日志文件
    public static void writeLog(String content){
        // The path is fixed and its folder must already exist (see ensureLogDirectory); otherwise
        // opening the writer throws, the stack trace is printed and the line is not written.
        String path = "/mnt/sdcard/BleSDK/ble_log.txt";
        Date now = new Date();
        // A new formatter is made on each call, so concurrent callers share no formatter; a
        // full-width colon separates the time from the text.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = date.format(now);
        try {
            // Append mode, so each call adds one CRLF-terminated line after the earlier ones.
            FileWriter fp = new FileWriter(path, true);
            fp.write(time + "：" + content + "\r\n");
            fp.flush();
            fp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call before writeLog or writeTimedLog: both write into this folder and neither creates it.
     */
    public static void ensureLogDirectory(){
        File f = new File("/mnt/sdcard/BleSDK/");
        if (!f.exists()){
            f.mkdirs();     /* mkdirs创建目录和其父目录   mkdir单独新建目录*/
        }
    }


    public static void writeTimedLog(String content) {
        Date now = new Date();
        // Unlike writeLog, the stamp includes milliseconds, and the lines go to a different file
        // in the same folder.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String time = date.format(now);
        String path = "/mnt/sdcard/BleSDK/BLEDataLog.txt";
        try {
            FileWriter fp = new FileWriter(path, true);
            fp.write(time + "：" + content + "\r\n");
            fp.flush();
            fp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 整数转2字节小端字节数组
     *
     * @param src
     * @return
     */
    public static byte[] intToLittleEndianBytes (int src) {
        // Only the low 16 bits survive: 0x1234 gives {0x34, 0x12}, and 0x12345 gives the same
        // bytes as 0x2345.
        int len = 2;
        byte[] dest = new byte[len];   //长度2个字节
        dest[0] = (byte) (src & 0x0ff);//生成低字节
        dest[1] = (byte) ((src & 0xff00) >> 8);//生成高字节
        return dest;
    }

    /**
     * The same 16-bit truncation as the little-endian form, but high byte first: 0x1234 gives
     * {0x12, 0x34}.
     */
    public static byte[] intToBigEndianBytes (int src) {
        int len = 2;
        byte[] dest = new byte[len];   //长度2个字节
        dest[1] = (byte) (src & 0x0ff);//生成低字节
        dest[0] = (byte) ((src & 0xff00) >> 8);//生成高字节
        return dest;
    }

    /**
     * Needs at least two bytes; both are masked to 0..255, so the result is 0..65535, e.g. {0x34,
     * 0x12} gives 0x1234 and {0xFF, 0xFF} gives 65535 rather than a negative value.
     */
    public static int littleEndianBytesToInt(byte[] src) {
        return ((src[1] & 0xff) << 8) | (src[0] & 0xff);
    }


    /**
     * Hex text of the two little-endian bytes: 0x1234 becomes "3412".
     */
    public static String intToLittleEndianHex(int data){
        byte cmdSize[] = intToLittleEndianBytes(data);
        return BleDataUtil.bytesToHex(cmdSize,cmdSize.length);
    }

    /**
     * The big-endian counterpart: 0x1234 becomes "1234".
     */
    public static String intToBigEndianHex(int data){
        byte cmdSize[] = intToBigEndianBytes(data);
        return BleDataUtil.bytesToHex(cmdSize,cmdSize.length);
    }

    /**
     * Only the first len bytes are read, so len must not exceed data.length; the output is upper
     * case and len * 2 characters long.
     */
    public static String bytesToHex(byte[] data, int len){
        byte[] dest = new byte[len * 2];
        for(int i = 0; i < len; i ++){
            // The shift keeps the sign, so the 0x0f mask is what makes negative bytes work: 0xAB
            // is -85, -85 >> 4 is -6, and -6 & 0x0f is 10, giving 'A'.
            dest[i * 2] = hexDigits[(data[i] >> 4) & 0x0f];
            dest[i * 2 + 1] = hexDigits[data[i] & 0x0f];
        }
        return new String(dest);
    }

    /**
     * 字符串转字节
     *
     * @param hex
     * @return
     */
    public static byte[] hexToBytes(String hex) {
        // The size is rounded down, so an odd-length string drops its last character; characters
        // are not checked, so use parseHexStrict when input may hold non-hex text.
        byte[] dest = new byte[hex.length() / 2];
        int i = 0, j = 0;

        while (i < dest.length) {
            char ch = hex.charAt(j++);
            int tmp = BleDataUtil.hexCharToNibble(ch);
            // The high nibble comes from the first character of each pair: "1A" gives (1 << 4) |
            // 10 = 0x1A.
            tmp <<= 4;
            ch = hex.charAt(j++);
            dest[i++] = (byte) (tmp | BleDataUtil.hexCharToNibble(ch));
        }

        return dest;
    }

    /**
     * Returns null when len is zero or less; otherwise it reads len bytes from start, and that
     * range must lie inside dataBuffer.
     */
    public static String hexBytesToGbk(byte[] dataBuffer, int start, int len){
        String result = null;

        byte[] hexASCIIBuffer = new byte[len * 2];
        byte[] table = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
                0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
        int pos = 0;

        if(len > 0){

            for(int i = 0; i < len; i++){
                int tmpData = 0;
                // Turns the signed byte into 0..255 so that tmpData >> 4 is a valid table index;
                // e.g. byte -1 becomes 255, giving indices 15 and 15.
                if (dataBuffer[start] >= 0)
                    tmpData = dataBuffer[start];
                else
                    tmpData = 256 + dataBuffer[start];    // 无符号字节数据转换为整型数据
                start++;
                int tmpTableIndex = tmpData >> 4;

                // Each byte yields two table entries, high nibble first, so the result has exactly
                // len * 2 characters.
                hexASCIIBuffer[pos++] = table[tmpTableIndex];
                hexASCIIBuffer[pos++] = table[tmpData & 0x0f];
            }

            try {
                result = new String(hexASCIIBuffer, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    /**
     * 将hex字符串解析成字节数组，含非hex字符时返回null
     *
     * @param hex
     * @return
     */
    public static byte[] parseHexStrict(String hex) {
        // Unlike hexToBytes, any character outside 0-9, a-f and A-F makes the result null, even a
        // trailing character that completes no pair.
        if (hex == null) return null;

        int len = hex.length() / 2;
        // Strings shorter than two characters also give null rather than an empty array.
        if (len == 0) return null;

        byte[] dest = new byte[len];
        int i = 0, j = 0;
        byte tmp = 0, mask = 1;

        for (i = 0; i < hex.length(); i++) {
            // mask alternates 0, 1, 0, 1 starting from 0; an even index stores its nibble in tmp,
            // and an odd index joins it to tmp and writes a byte, so "1aF0" gives {0x1A, 0xF0}.
            mask = (byte) (1 - mask);
            byte value;
            int val = hex.charAt(i);
            if (val >= '0' && val <= '9') {
                val -= '0';
                value = (byte) val;
            } else if (val >= 'a' && val <= 'f') {
                val -= 'a';
                value = (byte) (10 + val);
            } else if (val >= 'A' && val <= 'F') {
                val -= 'A';
                value = (byte) (10 + val);
            } else {
                return null;
            }
            if (mask != 0) {
                dest[j++] = (byte) (value | (tmp << 4));
            } else {
                tmp = value;
            }
        }
        return dest;
    }


    /**
     * Returns the GBK text of the bytes from start up to the first zero or up to len bytes,
     * whichever comes first; it returns null when the first byte is zero, and start must lie
     * inside data.
     */
    public static String readCString(byte[] data, int start, int len){
        String result = null;

        if (data[start] == 0) // 空串
            return null;

        int strLen = 0;

        // Counting stops at the first zero, so {0x41, 0x42, 0x00, 0x43} with len 4 gives strLen 2,
        // and the bytes after the zero are ignored.
        for (int i = 0; i < len; i++){
            if (data[start + i] != 0)
                strLen++;
            else
                break;
        }

        byte[] str = new byte[strLen];
        System.arraycopy(data, start, str, 0, strLen);
        try{
            result = new String(str, "gbk");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    // 方法简述：把字符串按“字符”转换成Unicode，转换的每个字符用十六进制字符表示
    // 参数:	Str:要转换的字符串
    // 返回：	转换后的字符串
    public static String stringToHexCodes(String Str) {
        // Each char becomes lower-case hex without padding, so widths vary: code 0x4E2D adds
        // "4e2d" but code 0x0A adds only "a", and the result cannot be split back into chars.
        String result = "";
        for (int i = 0; i < Str.length(); i++) {
            result += Integer.toHexString(Str.charAt(i));
        }
        return result;
    }

    /**
     * 将gbk类型的16进制字符串转换成字符串
     *
     * @param gbk
     * @return
     */
    public static String hexToGbkString(String gbk) {
        // Null and empty input give null; spaces anywhere are removed before pairing, so "41 42"
        // is read as two bytes.
        if (gbk == null || gbk.equals("")) {
            return null;
        }
        gbk = gbk.replace(" ", "");
        byte[] baKeyword = new byte[gbk.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                // A pair that fails to parse is reported and left as byte 0; a trailing odd
                // character is ignored.
                baKeyword[i] = (byte) (0xff & Integer.parseInt(
                        gbk.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // If decoding throws, the space-stripped input string is returned in place of decoded
            // text.
            gbk = new String(baKeyword, "gbk");
            new String();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return gbk;
    }

    /**
     * XOR of the first length bytes; length 0 gives 0, and {0x01, 0x03} gives 0x02.
     */
    public static byte xorChecksum(byte[] data, int length){
        byte xorResult = 0;

        for (int nXor = 0; nXor < length; nXor++)
            xorResult ^= data[nXor];

        return xorResult;
    }

    /**
     * Any exception, an interrupt included, ends the wait early and is ignored, so the caller
     * cannot tell how long it actually slept.
     */
    public static void sleepMillis(long millis){
        try {
            Thread.sleep(millis);
        }
        catch (Exception e){ }
    }


    /**
     * 按照TLV结构构造命令数据包
     *
     * @param num   要塞入数据包中的数据个数
     * @param data  要塞入的hex数据
     * @return  TLV结构的命令包字符串
     */
    public static String buildTlvHexString(int num, String[] data){
        // Returns null when buildTlvPacket rejects the data for size; otherwise it returns the
        // upper-case hex of the whole packet.
        byte[] packet =  buildTlvPacket(num, data);
        if (packet == null)
            return null;
        return  BleDataUtil.bytesToHex(packet, packet.length);
    }

    /**
     * 按照TLV结构构造命令数据包的字节流
     *
     * @param num   要塞入数据包中的数据个数
     * @param data  要塞入的hex数据
     * @return  TLV结构的命令包字节流，超过384字节时返回null
     */
    public static byte[] buildTlvPacket(int num, String[] data){
        int valueTotalSize = 0, packetSize = 0;
        // num must not exceed data.length and every entry up to num must be non-null; each value's
        // byte count is half its hex length, rounded down.
        int[] valueActualSize = new int[num];

        /* 计算命令数据总长度 */
        for (int i = 0; i < num; i++){
            valueActualSize[i] = data[i].length() >> 1;  // 除以2
            // Each element costs tag + length field + value; the length field is one byte up to
            // 0x80, two bytes up to 0xFF and three from 0x100, matching encodeTlvLength.
            if (valueActualSize[i] > 0x80){
                if (valueActualSize[i] >= 0x100) // 2字节长度方式
                    valueTotalSize += valueActualSize[i] + 4;
                else
                    valueTotalSize += valueActualSize[i] + 3;
            }
            else
                valueTotalSize += valueActualSize[i] + 2; // +2:tag+length

        }

        // The outer header follows the same rule for the total plus the 0x80 lead byte; e.g. data
        // {"0102", "AABBCC"} gives value sizes 2 and 3, valueTotalSize (2+2)+(3+2) = 9 and
        // packetSize 11.
        if (valueTotalSize > 0x80)   // 数据长度超过0x80，长度字段需多字节编码
            if (valueTotalSize >= 0x100)
                packetSize += valueTotalSize + 4; // 0x80(1) + 长度字段(3)
            else
                packetSize += valueTotalSize + 3; // 0x80(1) + 长度字段(2)
        else
            packetSize += valueTotalSize + 2;

        // This limit also keeps every encodeTlvLength call below non-null, since each size passed
        // to it is smaller than packetSize.
        if(packetSize > 384){   // 数据超过384字节
            return null;
        }

        byte[] packet = new byte[packetSize];

        int packetPos = 0;
        // The outer tag 0x80 comes first, then the encoded total length.
        packet[packetPos++] = (byte)0x80;

        /* 加入数据包总长度 */
        byte[] dataSize = encodeTlvLength(valueTotalSize);

        System.arraycopy(dataSize, 0, packet, packetPos, dataSize.length);
        packetPos += dataSize.length;

        /* 写入TLV */
        for (int i = 0; i < num; i++) {
            // Tags are numbered from 0x01 by position in data, so the example above gives 80 09 01
            // 02 01 02 02 03 AA BB CC.
            packet[packetPos++] = (byte) (i + 0x01);

            byte[] strSize = encodeTlvLength(valueActualSize[i]);

            System.arraycopy(strSize, 0, packet, packetPos, strSize.length);
            packetPos += strSize.length;

            // hexToBytes yields valueActualSize[i] bytes, the same count reserved above, so the
            // copy fits exactly.
            byte[] strBytes = hexToBytes(data[i]);
            System.arraycopy(strBytes, 0, packet, packetPos, strBytes.length);
            packetPos += strBytes.length;
        }

        return packet;
    }

    /**
     * 按照TLV结构编码长度字段
     *
     * @param size  实际数据长度
     * @return  编码后的数据:
     *              1、长度小于或等于0x80（128）时，返回1字节的数据长度
     *              2、长度大于0x80且小于0x100（256）时，返回0x81加1字节的数据长度
     *              3、长度大于或等于0x100时，返回0x82加2字节的数据长度
     *          或者 null: 长度大于384时
     */
    private static byte[] encodeTlvLength(int size) {
        byte[] dataSize;

        if (size > 384)
            return null;

        /* 按照TLV协议编码数据包总长度 */
        if (size > 0x80) {
            if (size >= 0x100) {
                dataSize = new byte[3];
                dataSize[0] = (byte) 0x82;  // 后续2字节表示长度
                // A big-endian two-byte length: 300 (0x12C) is written as 0x82 0x01 0x2C.
                dataSize[1] = (byte) ((size >> 8) & 0x0ff);
                dataSize[2] = (byte) (size & 0x0ff);
            } else {
                dataSize = new byte[2];
                dataSize[0] = (byte) 0x81;  // 后续1字节表示长度
                dataSize[1] = (byte) (size & 0x0ff);
            }
        } else {
            dataSize = new byte[1];
            // Exactly 0x80 (128) still fits here as a single byte, because only sizes above 0x80
            // get a prefix; parseTlvPacket reads a lone 0x80 the same way.
            dataSize[0] = (byte) size;
        }

        return dataSize;
    }


    /**
     * 解析TLV数据包中的状态字
     *
     * @param num 预期状态字个数
     * @param str 解析成功后的数据集合
     * @return  0x9000:    状态字正常
     *          -301:      数据异常或状态字缺失
     *          其他:      第一个非0x9000的状态字
     */
    public static int parseStatusWord(int num, String[] str){
        // Starting at -301 means that a num of 0 also returns -301.
        int statusWord = -301;

        for (int i = 0; i < num; i++) {
            if (str[i] == null){ // 数据出现异常
                return -301;
            }

            int len = str[i].length();
            if (len < 4){    // 尾部不足4字节（无法包含状态字）
                return -301;
            }

            // Only the last four hex characters are used, so each entry must end with its two-byte
            // status word.
            byte[] sw = hexToBytes(str[i].substring(len - 4, len));
            // sw[0] is signed, and masking with 0xFF00 after the shift drops the sign bits; for
            // {0x90, 0x00}, -112 << 8 & 0xFF00 = 0x9000, and OR 0x00 keeps 0x9000.
            statusWord = sw[0];
            statusWord = (statusWord << 8) & 0xFF00;
            statusWord |= (sw[1] & 0x0FF);

            // Stops at the first entry whose word is not 0x9000 and returns that word; if every
            // entry passes, the last word, 0x9000, is returned.
            if (statusWord != 0x9000) {
                return statusWord;
            }
        }

        return statusWord;
    }

    /**
     * 解析TLV数据包
     *
     * @param hex   接收到的数据
     * @param num   TLV解析出的数据个数
     * @param data  TLV解析出的数据
     * @return
     *          true：    解析成功
     *          false：   解析失败
     */
    public static boolean parseTlvPacket(String hex, int num, String[] data){
        // data must hold at least num slots; they are filled in element order, one per element.
        if (num == 0 || hex == null)
            return false;

        byte[] buffer = hexToBytes(hex); // 记录完整命令的缓存
        int startPos = 0;
        int bufferTotal = buffer.length;
        int tlvTypeCount = 0; // 记录tlv类型个数
        int[] tlvDataSize = new int[num];

        if (bufferTotal == 0)
            return false;

        /* 数据包的头部，0x81和数据包总长度 */
        if (buffer[startPos] == (byte) 0x81) {
            // A reply must start with 0x81, and any other lead byte fails; the total length after
            // it is only stepped over, in its one-, two- or three-byte form, and parsing relies on
            // each element's own length.
            startPos += 1;
            if (startPos >= bufferTotal)
                return false;
            /* 提取数据包总数 */
            if ((buffer[startPos] & 0xFF) > 0x80) {
                // A byte above 0x80 is a prefix: 0x81 means one length byte follows, and any other
                // prefix means two.
                if (buffer[startPos] == (byte) 0x81) {  // 记录数据总数的字节数，一个字节
                    startPos += 1;
                    if (startPos >= bufferTotal)
                        return false;
                    int totalSize = buffer[startPos] & 0x0ff;
                } else { // 字节数超过1字节，则表示包总长度的下2个字节
                    startPos += 1;
                    if (startPos + 1 >= bufferTotal)
                        return false;
                    int totalSize = buffer[startPos] & 0x0ff;
                    startPos += 1;
                    totalSize = (totalSize << 8) & 0xff00;
                    totalSize |= (buffer[startPos] & 0x00ff);
                }
            }

            // Moves from the last length byte onto the first element's tag.
            startPos += 1;
        } else { // 非0x81开头
            return false;
        }

        /* 清空缓存的TLV类型数据 */
        for (int i = 0; i < num; i++) {
            // All slots are cleared first, so elements missing from a short packet stay null,
            // which parseStatusWord turns into -301.
            data[i] = null;
        }

        /* TLV数据解析 */
        while (tlvTypeCount < num) {

            /* 跳过TLV类型 */
            startPos += 1;
            // The count is raised before the length is read, so tlvDataSize and data are indexed
            // with tlvTypeCount - 1; the tag's value itself is not checked, and elements fill the
            // slots in order.
            tlvTypeCount++;

            if (startPos >= bufferTotal)
                return false;

            /* 提取TLV长度 */
            if ((buffer[startPos] & 0xFF) > 0x80) {
                // Element lengths use the same coding as encodeTlvLength: 0x81 and one byte, or
                // otherwise a prefix and two big-endian bytes, e.g. 0x82 0x01 0x2C gives 300.
                if (buffer[startPos] == (byte) 0x81) {
                    if (startPos + 1 >= bufferTotal)
                        return false;
                    tlvDataSize[tlvTypeCount - 1] = (buffer[startPos + 1] & 0x0ff);
                    startPos += 2;
                } else {
                    if (startPos + 2 >= bufferTotal)
                        return false;
                    tlvDataSize[tlvTypeCount - 1] = (buffer[startPos + 1] << 8) & 0xff00;
                    tlvDataSize[tlvTypeCount - 1] = tlvDataSize[tlvTypeCount - 1] | (buffer[startPos + 2] & 0x00ff);
                    startPos += 3;
                }
            } else {
                // A byte up to 0x80 is itself the length, e.g. 0x03 means three value bytes
                // follow.
                tlvDataSize[tlvTypeCount - 1] = (buffer[startPos] & 0x0ff);
                startPos += 1;
            }

            /* 提取TLV的value */
            if (tlvDataSize[tlvTypeCount - 1] > bufferTotal - startPos)
                return false;
            // The value is stored through hexBytesToGbk as two characters per byte, not as raw
            // bytes; a zero length stores null.
            data[tlvTypeCount - 1] = hexBytesToGbk(buffer, startPos, tlvDataSize[tlvTypeCount - 1]);
            startPos += tlvDataSize[tlvTypeCount - 1];

            // A packet with fewer elements than num ends here and still returns true, leaving the
            // later slots null.
            if (startPos >= buffer.length)
                break;

        }

        return true;
    }



}
