/*
 * Serves as the base class of the OBU readers. It holds one handle field per SDK, which each
 * subclass fills for its own device, plus the cached serial, version and OBU ID. It supplies
 * defaults a subclass may override: a no-op prepare, no fast read, a zero-filled record block and
 * authentication that reports success. It also provides the event-logging and fixed-width hex
 * helpers.
 */
package com.solnorix.etcobureader.reader;

import android.content.Context;

import com.aitesiwagz.service.ObuService;
import com.lannovio.android_gvbledevicesdk.manage.api.DeviceManager;
import com.obu.api.ObuDevice;
import com.elvelin.gz.hcb.CardChannel;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etcobureader.jlobu.service.ObuManager;
import com.solnorix.etcobureader.utils.DelegateHolder;

public abstract class ObuReader implements CardChannel {
    protected ObuDevice device;
    protected Context context;
    protected DeviceManager manager;
    protected ObuManager service;
    protected String sn = "";
    protected String version = "";
    protected ObuService sdk;
    /**
     * Public result of the last authenticate call. Subclasses set it to the device code, -1 on
     * error, or 0 when authentication is skipped.
     */
    public int authStatus = 0;
    protected String obuId = "";

    /**
     * 设备连接状态
     */
    public enum ConnectStatus {
        // 成功
        SUCCESS(0, "成功"),
        CONNECT_FAIL(-1, "连接充值宝失败"),
        PARAM_WRONG(-2, "与充值宝连接参数错误"),
        NOT_FOUND(-3, "搜索不到任何充值宝设备，请检查您的充值宝是否打开，确保充值宝指示灯已点亮!"),
        NOT_SUPPORT(-4, "手机与蓝牙不支持连接充值宝"),
        AUTH_FAIL(-5, "系统对设备认证失败");

        int code;
        String message;

        ConnectStatus(int code, String msg) {
            this.code = code;
            this.message = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Unknown codes map to NOT_FOUND, so getByCode(7) returns NOT_FOUND rather than null.
         */
        public static ConnectStatus getByCode(int code) {
            for (ConnectStatus item : ConnectStatus.values()) {
                if (item.code == code) {
                    return item;
                }
            }
            return NOT_FOUND;
        }
    }

    public ObuReader(Context context) {
        this.context = context;
    }

    public void prepare() throws Exception {
        
    }

    public boolean supportsFastRead() {
        return false;
    }

    public byte[] readCardRecords(int count, String cardnum) throws Exception {
        // Readers without a fast path return 23 zero bytes.
        return new byte[23];
    }

    public int authenticate() {
        return ConnectStatus.SUCCESS.getCode();
    }

    public boolean isSpecialSn() {
        return false;
    }

    public abstract String getSn();

    public void logEvent(String detail, String key, String action, int code) {
        DelegateHolder.getInstance().logWithInt(detail, key, action, code);
    }

    /**
     * A boxed argument such as Integer.valueOf(1) selects this overload over the int one, since
     * Java prefers a match that needs no unboxing.
     */
    public void logEvent(String detail, String key, String action, Object code) {
        DelegateHolder.getInstance().logWithObject(detail, key, action, code);
    }

    /**
     * Zero bytes are appended until data reaches size, and the result is then cut to exactly size
     * bytes, so {0x12} with size 2 gives 12 00.
     */
    protected byte[] padBytes(byte[] data, int size) {
        ByteBuilder builder = new ByteBuilder(data);
        while (builder.length() < size) {
            builder.append((byte)0x00);
        }
        return builder.subBytes(0, size);
    }

    /**
     * size counts hex characters, so hexToBytes("12", 4) yields two bytes, 12 00.
     */
    protected byte[] hexToBytes(String data, int size) {
        return padBytes(ByteUtils.hexToBytes(data), size / 2);
    }
}
