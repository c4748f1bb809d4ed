/*
 * Abstract base for the regional card handlers, plus static state that all of them share.
 * readCardInfo transmits on the current channel and falls back to another reader if that fails.
 * checkCardNetNo then selects DF 1001, reads file 0015 and caches the card's network number under
 * "cardNetNumber". getInstance builds or reuses the handler for whatever number is cached there,
 * keeping one handler per number in a static map until release clears it. Charge records read from
 * the card are cached under "ChargeRecord" and later rendered as JSON, and getVehicleTypeInfo maps
 * a motor type and a weight to a class code.
 */
package com.solnorix.etc.vfj;

import android.content.Context;
import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.synevik.util.ByteUtils;
import com.solnorix.etc.card.GanSuCardClient;
import com.solnorix.etc.card.JiangsuCardHandler;
import com.solnorix.etc.card.LiaoNingCardClient;
import com.solnorix.etc.card.ShandongCardHandler;
import com.solnorix.etc.card.ShanDongCardClient;
import com.solnorix.etc.carddata.Card15File;
import com.solnorix.etc.carddata.ShanxiCardHandler;
import com.solnorix.etc.guangdong.GuangdongCardHandler;
import com.solnorix.etc.guangxi.GuangxiCardHandler;
import com.solnorix.etc.model.entities.GxChangeLevelResult;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etc.utils.TransactionRecordAdapter;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.etcobureader.reader.IccObuReader;
import com.solnorix.etcobureader.reader.PiccReader;
import com.solnorix.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CardHandleClient extends HcbClient {
    /**
     * Holds the handler most recently returned by getInstance. release disconnects it and sets it
     * back to null.
     */
    public static CardHandleClient instance = null;
    /**
     * Handlers keyed by the cached network number string, so each number gets one handler object
     * until release clears the map.
     */
    private static Map<String, CardHandleClient> clients = new HashMap<>();
    /**
     * Set to true by checkCardNetNo when the number it caches differs from the one cached before
     * the call. It is read through isNetNoChanged.
     */
    private static boolean netNoChanged;

    /**
     * Its display text is cached under "ReaderType" to record which reader path is in use.
     */
    public enum ReaderType {
        POS_IC("手持IC插槽"),
        POS_NFC("手持NFC"),
        PHONE_NFC("手机NFC"),
        BLUETOOTH("手机蓝牙扩展设备");

        public String displayText;

        ReaderType(String displayText) {
            this.displayText = displayText;
        }

        public String getDisplayText() {
            return displayText;
        }
    }

    public CardHandleClient(Context context, CardChannel channel) throws Exception {
    }

    public CardHandleClient() {
        super();
    }

    protected abstract void initReader(Context context) throws Exception;

    public abstract void setCallback(CardCallback callback);

    public abstract void loadCard(int amount, String orderNo) throws Exception;

    public abstract void stopReading();

    public abstract void issueCard(OpenCardInfo openCardInfo);


    /**
     * 获取圈存交易记录
     */
    public static String getChargeRecordJson() {
        // Reads the list that readChargeRecords stores. If nothing is cached the list is null and
        // the result is "[]".
        List<TransactionRecordAdapter> rec = (List<TransactionRecordAdapter>) CacheStore.getObject("ChargeRecord");
        JSONArray jsonArray = new JSONArray();
        if (rec != null) {
            for (TransactionRecordAdapter t : rec) {
                JSONObject object = new JSONObject();
                try {
                    // Only records of type 2 go into the array. All other types are skipped
                    // without output.
                    if (t.getTransactionType() == 2) {//圈存
                        String date = t.getTransactionDate();
                        String time = t.getTransactionTime();
                        StringBuffer s = new StringBuffer(date);
                        StringBuffer s1 = new StringBuffer(time);
                        // Date "yyyyMMdd" becomes "yyyyMM-dd" and then "yyyy-MM-dd". The later
                        // index is inserted first so that the earlier insert does not shift it.
                        // This needs at least 6 date characters, and a shorter string throws
                        // StringIndexOutOfBoundsException, which the JSONException catch does not
                        // stop.
                        s.insert(6, "-");
                        s.insert(4, "-");
                        // Time "HHmmss" becomes "HHmm:ss" and then "HH:mm:ss". Inserting at 4
                        // before 2 works for the same reason as the date.
                        s1.insert(4, ":");
                        s1.insert(2, ":");
                        s.append(' ').append(s1);
                        object.put("index", t.getTransactionTrack());
                        object.put("time", s.toString());
                        object.put("deviceNo", t.getTerminalNumber());
                        object.put("type", t.getTransactionType());
                        object.put("deposit", EtcUtils.formatFenToYuan(t.getAmount()));
                        object.put("overdraftLimit", t.getOverdraftLimit());
                        jsonArray.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * 读取交易记录文件
     *
     * @return 交易记录
     * @throws Exception
     */
    public List<TransactionRecordAdapter> readChargeRecords() throws Exception {
        // If the read or the parse throws, the exception leaves before the cache update, so the
        // previous "ChargeRecord" list stays.
        byte[] fileData = readTransactionRecords(0x32);
        List<TransactionRecordAdapter> listRecord = TransactionRecordAdapter.parseRecords(fileData);
        Logger.log("updateFile0018", String.format("%s",listRecord));
        // This replaces the list that getChargeRecordJson renders, so the JSON reflects the latest
        // successful read.
        CacheStore.put("ChargeRecord", listRecord);
        return listRecord;
    }

    /**
     * Reads the records after a made load. The load stands whatever the read gives, so a failed
     * read is only printed and never reported as a failed charge.
     */
    protected void readChargeRecordsAfterLoad() {
        try {
            readChargeRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String readCardInfo() throws Exception {
        byte[] r = new byte[64];
        try {
            // 检测不能读取时去取远程卡操作
            r = this.cardChannel.transmit();
        } catch (Exception e) {
            // Recovery from a failed transmit. If remote reading is supported, a fresh reader is
            // created. Otherwise a PiccReader is swapped for an IccObuReader or the other way
            // round, and any other channel type is rethrown. The new channel stays in cardChannel
            // for all later calls on this handler.
            try {
                if (DeviceModelChecker.isRemoteSupported()) {
                    this.cardChannel = DeviceModelChecker.createReader();
                    r = this.cardChannel.transmit();
                    // The remote path is recorded as POS_IC, the same as the PICC-to-ICC swap.
                    CacheStore.put("ReaderType", ReaderType.POS_IC.getDisplayText());
                } else if (this.cardChannel instanceof PiccReader) {
                    this.cardChannel = new IccObuReader();
                    r = this.cardChannel.transmit();
                    CacheStore.put("ReaderType", ReaderType.POS_IC.getDisplayText());
                } else if (this.cardChannel instanceof IccObuReader) {
                    this.cardChannel = new PiccReader();
                    r = this.cardChannel.transmit();
                    CacheStore.put("ReaderType", ReaderType.POS_NFC.getDisplayText());
                } else {
                    throw e;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // Every failure of the recovery, including the rethrow above, ends in this single
                // message. The cause is only printed.
                throw new Exception("未读取到你的卡片信息,请检查卡片是否放入读卡器openReader!\n");
            }
        }
        // Runs on the channel that succeeded, which may be the replacement. Its exception
        // propagates, and the returned hex is the transmit response, not the network number.
        checkCardNetNo();
        return ByteUtils.bytesToHex(r);
    }

    /**
     * 读取卡片的网络编号并缓存
     *
     * @return 当前读取的netNo
     * @throws Exception
     */
    public String checkCardNetNo() throws Exception {
        // Throws when cardChannel is null, so it must be set before readCardInfo or a direct call.
        if (null == this.cardChannel) {
            throw new Exception("未读取到你的卡片信息,请检查卡片是否放入读卡器checkCard!\n");
        }
        String selEtc = "00A40000021001"; // 选择 DF 1001
        // The select response is not inspected. A failed select shows up only through the read
        // that follows.
        this.cardChannel.transmitHex(selEtc);
        byte[] d = this.cardChannel.transmitHex(getRead0015Cmd()); // 获取卡信息文件
        Card15File cardInfo = new Card15File(d);
        String netNo = ByteUtils.bytesToHex(cardInfo.getNetNoBytes()); // 获取netNo
        //获取上次缓存的netNo
        String lastNo = CacheStore.getString("cardNetNumber");
        // A recognised number is cached as-is. A number matching no channel caches Guizhou's
        // number instead, but the method still returns the raw number read from the card.
        if (EtcChannel.SHAN_XI.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.SHAN_XI.getNetNo());
        } else if (EtcChannel.GUI_ZHOU.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.GUI_ZHOU.getNetNo());
        } else if (EtcChannel.JIANG_SU.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.JIANG_SU.getNetNo());
        }else if (EtcChannel.GUANG_XI.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.GUANG_XI.getNetNo());
        }else if (EtcChannel.GUANG_DONG.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.GUANG_DONG.getNetNo());
        }else if (EtcChannel.SHAN_DONG.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.SHAN_DONG.getNetNo());
        }else if (EtcChannel.SHAN_DONG_02.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.SHAN_DONG_02.getNetNo());
        }else if (EtcChannel.GAN_SU.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.GAN_SU.getNetNo());
        }else if (EtcChannel.LIAO_NING.getNetNo().equals(netNo)) {
            CacheStore.put("cardNetNumber", EtcChannel.LIAO_NING.getNetNo());
        } else {
            // 默认使用贵州
            CacheStore.put("cardNetNumber", EtcChannel.GUI_ZHOU.getNetNo());
        }
        // If lastNo is null, String.equals(null) is false, so a first cached number also sets the
        // flag.
        if (!CacheStore.getString("cardNetNumber").equals(lastNo)) {
            netNoChanged = true;
        }
        return netNo;
    }

    public static boolean isNetNoChanged() {
        return netNoChanged;
    }

    /**
     * 释放资源
     */
    public static void release() {
        // Disconnect errors are printed and ignored, so the map and instance are cleared in every
        // case.
        try {
            if (instance != null) {
                instance.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clients.clear();
        instance = null;
    }

    /**
     * A cached number with a non-null handler in the map reuses that handler. Otherwise one is
     * built and stored under the number. A null or unmatched number matches no channel and gets
     * the default VfjCardClient, stored under that same key.
     */
    public static synchronized CardHandleClient getInstance(Context context) throws Exception {
        String netNo = CacheStore.getString("cardNetNumber");
        boolean isInstance = true;
        if (clients.containsKey(netNo)) {
            instance = clients.get(netNo);
            isInstance = instance == null ? true : false;
        }
        if (isInstance) {
            // Each newly built handler gets its own reader from DeviceModelChecker. A reused
            // handler keeps the channel it already has.
            CardChannel channel = DeviceModelChecker.createReader();
            if (EtcChannel.GUI_ZHOU.getNetNo().equals(netNo)) {
                instance = new VfjCardClient(context, channel);
            } else if (EtcChannel.SHAN_XI.getNetNo().equals(netNo)) {
                instance = new ShanxiCardHandler(context, channel);
            } else if (EtcChannel.JIANG_SU.getNetNo().equals(netNo)) {
                instance = new JiangsuCardHandler(context, channel);
            }else if (EtcChannel.GUANG_XI.getNetNo().equals(netNo)) {
                instance = new GuangxiCardHandler(context, channel);
            }else if (EtcChannel.GUANG_DONG.getNetNo().equals(netNo)) {
                instance = new GuangdongCardHandler(context, channel);
            }else if (EtcChannel.SHAN_DONG.getNetNo().equals(netNo)) {
                instance = new ShandongCardHandler(context, channel);
            }else if (EtcChannel.SHAN_DONG_02.getNetNo().equals(netNo)) {
                instance = new ShanDongCardClient(context, channel);
            }else if (EtcChannel.GAN_SU.getNetNo().equals(netNo)) {
                instance = new GanSuCardClient(context, channel);
            }else if (EtcChannel.LIAO_NING.getNetNo().equals(netNo)) {
                instance = new LiaoNingCardClient(context, channel);
            } else {
                instance = new VfjCardClient(context, channel); // 默认使用贵州
            }
            clients.put(netNo, instance);
            // ReaderType is reset to POS_NFC only when a handler is built, not when one is reused.
            CacheStore.put("ReaderType", ReaderType.POS_NFC.getDisplayText());
        }
        // 设备不支持且使用OBU读卡方式时，切换为OBU读卡器
        if(!DeviceModelChecker.isSupported()&&CardReadWayHelper.isObuReadWay()){
            instance.setCardChannel(ObuReaderManager.getInstance(context).getReader());
        }
        return instance;
    }

    /**
     * 读取用户卡片信息
     *
     * @return card 用户卡片信息
     * @throws Exception
     */
    public abstract UserCard readUserCard2() throws Exception;

    /**
     * The default returns null. A subclass that supports the change overrides it.
     */
    public GxChangeLevelResult changeLevel(String serial, boolean enable) throws Exception {
        return null;
    }

    /**
     * 是否为苏通卡
     *
     * @param cardNo 卡号
     */
    public static boolean isSuTongCard(String cardNo) {
        // Needs exactly 20 characters starting with Jiangsu's network number. For example, "3201"
        // followed by 4 characters, then "2210", then 8 characters returns true, because
        // substring(8, 12) takes the characters at indexes 8 to 11.
        if (TextUtils.isEmpty(cardNo) || cardNo.length() != 20 || !cardNo.startsWith(EtcChannel.JIANG_SU.getNetNo())) {
            return false;
        }
        return "2210".equals(cardNo.substring(8, 12));
    }

    protected static String getRead0015Cmd() {
        // Only the exact config value "true" (also the default) picks the first command. Any other
        // value, including a differently cased "TRUE", picks the second.
        return "true".equals(PluginConfigHelper.getConfig("etc_read_0015cmd_type2b", "true"))
                ? "00B095002B" : "00B0950000";
    }

    protected static String getRead0016Cmd() {
        // Same rule as getRead0015Cmd, using its own config key.
        return "true".equals(PluginConfigHelper.getConfig("etc_read_0016cmd_type37", "true"))
                ? "00B0960037" : "00B0960000";
    }

    /**
     * 获取开卡开始时间
     */
    protected Date getOpenCardBeginDate(){
        // Falls back to the current time if the config value fails to parse with the
        // "yyyyMMddHHmmss" pattern.
        Date begin = new Date();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String beginDate = PluginConfigHelper.getConfig("etc_open_card_begin_date", "20180408080808");
            begin = format.parse(beginDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return begin;
    }

    /**
     * Every int falls into exactly one branch of each chain below, so the assignments made before
     * the chains are always overwritten. For a car, a value of 10 gives "0c" and 2. For any other
     * type, 6000 gives "0d" and 13, because it is above 5000 and at most 10000.
     */
    protected VehicleTypeInfo getVehicleTypeInfo(int vmType,String weight){
        VehicleTypeInfo info = new VehicleTypeInfo();
        int vtWeight;
        // Any vmType other than the Car ordinal, including out-of-range values, is handled as a
        // truck.
        if (vmType == OpenCardInfo.MotorType.Car.ordinal()) {
            //客车
            info.veTypeString = "0b";
            info.veTypeInt = 1;
            // The weight string is converted to an int through multiplyAsInt with a factor of "1".
            vtWeight = EtcUtils.multiplyAsInt(weight, "1");
            if (vtWeight <= 7) {
                info.veTypeString = "0b";
                info.veTypeInt = 1;
            } else if (vtWeight > 7 && vtWeight <= 19) {
                info.veTypeString = "0c";
                info.veTypeInt = 2;
            } else if (vtWeight > 19 && vtWeight <= 39) {
                info.veTypeString = "0d";
                info.veTypeInt = 3;
            } else if (vtWeight > 39) {
                info.veTypeString = "0e";
                info.veTypeInt = 4;
            }
        } else {
            //货车
            info.veTypeString = "0b";
            info.veTypeInt = 11;
            vtWeight = EtcUtils.multiplyAsInt(weight, "1");
            if (vtWeight <= 2000) {// ≤2t
                info.veTypeString = "0b";
                info.veTypeInt = 11;
            } else if (vtWeight > ((int)2*1000) && vtWeight <= ((int)5*1000)) {//>2t～5t
                info.veTypeString = "0c";
                info.veTypeInt = 12;
            } else if (vtWeight > ((int)5*1000) && vtWeight <= ((int)10*1000)) {// >5t～10t
                info.veTypeString = "0d";
                info.veTypeInt = 13;
            } else if (vtWeight > ((int)10*1000) && vtWeight <= ((int)15*1000)) {// >10t～15t
                info.veTypeString = "0e";
                info.veTypeInt = 14;
            } else if (vtWeight > ((int)15*1000)) {// >15t
                info.veTypeString = "0f";
                info.veTypeInt = 15;
            }
        }

        return info;
    }

    /**
     * Pairs each network number, the prefix read from the card, with a province name. SHAN_DONG
     * and SHAN_DONG_02 share a name but have different numbers.
     */
    public enum EtcChannel {
        GUI_ZHOU("5201", "贵州"),
        SHAN_XI("6101", "陕西"),
        JIANG_SU("3201", "江苏"),
        GUANG_XI("4501", "广西"),
        GUANG_DONG("4401", "广东"),
        SHAN_DONG("3701", "山东"),
        SHAN_DONG_02("3702", "山东"),
        GAN_SU("6201", "甘肃"),
        LIAO_NING("2101", "辽宁");

        public String netNo;
        public String name;

        EtcChannel(String netNo, String name) {
            this.netNo = netNo;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getNetNo() {
            return netNo;
        }

        /**
         * Compares by province name, not by network number.
         */
        public static boolean isGzEtcByName(String name){
            return GUI_ZHOU.getName().equals(name);
        }

        public static boolean isSxEtcByName(String name){
            return SHAN_XI.getName().equals(name);
        }

        public static boolean isSuTongEtcByName(String name){
            return JIANG_SU.getName().equals(name);
        }

    }
}
