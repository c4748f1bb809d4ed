/*
 * One protocol frame held as upper-case hex fields: prefix, kind, sequence, total, data length,
 * data and checksum. Setters upper-case their input, and the Int getters parse the hex fields.
 * isValid compares the stored checksum with an XOR over every header byte except the prefix.
 * MessageBuilder fills these fields both when it builds outgoing frames and when it parses
 * incoming ones.
 */
package com.solnorix.etcobureader.jlobu.message;

import java.util.Locale;

public class MessageBean {

    private int flag = 0;
    private int count = 3;

    private String prefix = ""; //24
    private String kind = ""; //会话id
    private String category = "";
    private String sequence = ""; //当前序列
    private String total = ""; //总共序列
    private String dataLength = ""; //数据长度
    private String data = ""; //协议数据
    private String checksum = "";

    // 获取颠倒后的 kind
    public String getSwappedKind() {
        // Needs a kind of at least two characters, or the indexing throws; "A3" becomes "3A".
        char[] tmp = kind.toCharArray();
        char[] ret = {tmp[1], tmp[0]};
        return new String(ret);
    }

    public void setPrefix(String val) {
        this.prefix = val.toUpperCase(Locale.ENGLISH);
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String val) {
        this.kind = val.toUpperCase(Locale.ENGLISH);
        // category becomes type_mobile when the first character is A and type_obu when the second
        // is B. The B test runs last, so "AB" ends as type_obu, and any other kind leaves category
        // unchanged.
        char[] tmp = kind.toCharArray();
        if (('A' == tmp[0]) || ('a' == tmp[0])) {
            category = "type_mobile";
        }
        if (('B' == tmp[1]) || ('b' == tmp[1])) {
            category = "type_obu";
        }
    }

    public String getSequence() {
        return sequence;
    }

    public int getSequenceInt() {
        // Sequence, total and data length are parsed as hex, so "0D" is 13; an empty field throws
        // NumberFormatException.
        return Integer.parseInt(sequence, 16);
    }

    public void setSequence(String val) {
        this.sequence = val.toUpperCase(Locale.ENGLISH);
    }

    public String getTotal() {
        return total;
    }

    public int getTotalInt() {
        return Integer.parseInt(total, 16);
    }


    public void setTotal(String val) {
        this.total = val.toUpperCase(Locale.ENGLISH);
    }

    public String getDataLength() {
        return dataLength;
    }

    public int getDataLengthInt() {
        return Integer.parseInt(dataLength, 16);
    }

    public void setDataLength(String val) {
        this.dataLength = val.toUpperCase(Locale.ENGLISH);
    }

    public String getData() {
        return data;
    }

    public void setData(String val) {
        this.data = val.toUpperCase(Locale.ENGLISH);
    }

    public void setChecksum(String val) {
        this.checksum = val.toUpperCase(Locale.ENGLISH);
    }

    private int getChecksumInt() {
        return Integer.parseInt(checksum, 16);
    }

    // 校验当前报文是否正确
    public boolean isValid() {
        // With kind A1, sequence 00, total 01, length 01 and data 05, the XOR is A1^00^01^01^05 =
        // A4, so a checksum of "A4" is valid.
        int ret = xorChecksum(getHeaderHex());
        if (ret == getChecksumInt()) {
            return true;
        } else {
            return false;
        }
    }

    public String getHeaderHex() {
        // These are the bytes the checksum covers; unlike toString, it leaves out the prefix and
        // the checksum itself.
        StringBuffer sb = new StringBuffer();
        sb.append(getKind()).append(getSequence()).append(getTotal()).append(getDataLength()).append(getData());
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append(kind).append(sequence).append(total).append(dataLength).append(data).append(checksum);
        return sb.toString();
    }

    private static int xorChecksum(String hex) {
        String tmp[] = splitHex(hex);
        int ret = 0;
        for (int i = 0; i < tmp.length; i++) {
            String item = tmp[i];
            int num = Integer.parseInt(item, 16);
            ret = ret ^ num;
        }
        return ret;
    }

    private static String[] splitHex(String tmp) {
        // Integer division drops an odd final character; an empty string gives no bytes and an XOR
        // of 0.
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
