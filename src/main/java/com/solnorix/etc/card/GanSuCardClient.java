/*
 * Drives one card network's cards over a CardChannel: reading card files, rewriting issuance
 * files, crediting a balance and reading transaction records. readUserCard selects and reads files
 * and caches cardNo, netNo and keyVersion from file 0015. charge, readTransactionRecords,
 * unblockPin and isPinBlocked all check that cached netNo, so a read must come first. Every file
 * write and every credit needs a MAC or key fetched from a remote task (sendMacTask, sendCardTask)
 * between card commands. issueCard and loadCard run on a background executor and report only
 * through the current callback.
 */
package com.solnorix.etc.card;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.storage.cache.CacheStore;
import com.elvelin.card.gz.CardHolder;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.synevik.gpc.TdwGenPClient2;
import com.synevik.log.Log2;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etc.carddata.Card15File;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.vfj.VehicleTypeInfo;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.etcobureader.reader.PiccReader;
import com.solnorix.res.WlqqResources;
import com.solnorix.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GanSuCardClient extends CardHandleClient {
    public static final String TAG = GanSuCardClient.class.getSimpleName();
    private int sequence = 0;

    /**
     * Starts at 0x10 and is overwritten with the key version from file 0015 on every readUserCard
     * call.
     */
    private byte keyVersion = 0x10;

    /**
     * Every asynchronous result is delivered only when this is non-null, so clearing it drops
     * later results.
     */
    private CardCallback callback;

    /**
     * Handle of the background configuration task started by initReader.
     */
    private AsyncTask<Void, Void, Void> initTask;

    private String netNo;

    private int currentSequence = 0;

    public GanSuCardClient(Context context, CardChannel cardChannel) throws Exception {
        super(context, cardChannel);
        this.cardChannel = cardChannel;
        // Configuration runs in the background, so the constructor returns before terminalId and
        // merchantId are set.
        initReader(context);
    }

    @Override
    protected void initReader(Context context) throws Exception {

        // With no channel supplied, the NFC reader is used and the reader type is recorded in
        // CacheStore.
        if (cardChannel == null) {
            cardChannel = new PiccReader();
            CacheStore.put("ReaderType",
                    CardHandleClient.ReaderType.POS_NFC.getDisplayText());
        }

        initTask = WlqqResources.execute(new Runnable() {
            @Override
            public void run() {
                String terminalNO = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String merchantNO = TerminalNumberModel.getDeviceInfo().getMerchantNo();
                try {
                    // Failures here are reported and printed but not rethrown, so the client stays
                    // usable without a terminal id, and later charge or write calls run with
                    // whatever terminalId holds.
                    configure(host, timeout, terminalNO, merchantNO, retryCount, sequenceNo, cardChannel, operatorId);
                    ErrorReporter.reportMessage(terminalNO);
                } catch (Exception e) {
                    ErrorReporter.reportShanxiException(e, "InitVfjSDK", TAG);
                    e.printStackTrace();

                }
            }
        });
    }


    @Override
    public void setCallback(CardCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stopReading() {
        // Stops delivery of results rather than cancelling work, because running tasks check
        // callback before each report.
        this.callback = null;
    }

    @Override
    public UserCard readUserCard2() throws Exception {
        return readUserCard(true);
    }

    @Override
    public void issueCard(final OpenCardInfo openCardInfo) {
        WlqqResources.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserCard userCard = readUserCard(true);
                    Card15File card15 = new Card15File(userCard.getF0015());
                    // The card number is the hex network number followed by the card serial, the
                    // same form readUserCard caches in cardNo.
                    String cardNo = ByteUtils.toHex(card15.getNetNoBytes()) + card15.getCardSerial();

                    HashMap<String, Object> cardKeyParam = new HashMap<String, Object>();
                    cardKeyParam.put("cardNo", cardNo);
                    cardKeyParam.put("licenseTag", openCardInfo.getMotorCard());
                    cardKeyParam.put("licenseColor", openCardInfo.getColor());

                    int motorType = openCardInfo.getMotorType();

                    currentSequence = sequence;

                    // The 0015 record is rebuilt from the card's current bytes, so fields not set
                    // below keep their values.
                    CardFileRecord jiangsuCardRecord = new CardFileRecord(userCard.getF0015());
                    jiangsuCardRecord.setPlateNumber(openCardInfo.getMotorCard());
                    jiangsuCardRecord.setVehicleClass((byte) openCardInfo.getColor());

                    VehicleTypeInfo veType = getVehicleTypeInfo(motorType, openCardInfo.getCapacity());

                    jiangsuCardRecord.setVehicleColor(veType.veTypeString);

                    // 发行日期，当前日期
                    cardKeyParam.put("vehicleClass", veType.veTypeInt);

                    // The start date is truncated to midnight, and its epoch time and formatted
                    // day are recorded before the same Date object is moved ten years ahead.
                    Date startDate = getOpenCardBeginDate();
                    startDate.setHours(0);
                    startDate.setMinutes(0);
                    startDate.setSeconds(0);

                    cardKeyParam.put("", startDate.getTime());
                    jiangsuCardRecord.setValidStart(DateFormats.compactDayFormat.format(startDate));

                    startDate.setYear(startDate.getYear() + 10);
                    // End is the start plus ten years minus 30 days: 30 × 86,400,000 ms =
                    // 2,592,000,000 ms.
                    Date endDate = new Date(startDate.getTime() - 2592000000L); // 30天
                    cardKeyParam.put("dateEnd", endDate.getTime());
                    jiangsuCardRecord.setValidEnd(DateFormats.compactDayFormat.format(endDate));

                    cardKeyParam.put("cardNo", cardNo);
                    cardKeyParam.put("customName", openCardInfo.getAccountName());
                    cardKeyParam.put("idType", 0);
                    cardKeyParam.put("idCard", openCardInfo.getCredentialNo());
                    cardKeyParam.put("isBatch", openCardInfo.isBatch);

                    // The 0016 record is built from the 70-byte zero-filled placeholder that
                    // readUserCard returns, not from data read off the card.
                    CardHolder card16 = new CardHolder(userCard.getF0016());
                    card16.setName(openCardInfo.getAccountName());
                    card16.setLevel(0);
                    card16.setIdNumber(openCardInfo.getCredentialNo());

                    updateCardFile("0015", cardKeyParam, jiangsuCardRecord.toBytes(), currentSequence);

                    CommandPacket commandPacket = new CommandPacket();
                    commandPacket.setPlateNumber(openCardInfo.getMotorCard());
                    commandPacket.setVehicleType(openCardInfo.getColor());
                    commandPacket.setPlateColor(veType.veTypeInt);
                    // Each vehicle figure is multiplied by the given factor and converted to an
                    // int before it is packed into the 0011 record.
                    commandPacket.setUsageType(EtcUtils.multiplyAsInt(openCardInfo.vehicleMaintenanceMass, "0.001"));
                    commandPacket.setDepositAmount(EtcUtils.multiplyAsInt(openCardInfo.vehicleLength, "0.1"));
                    commandPacket.setPreviousBalance(EtcUtils.multiplyAsInt(openCardInfo.vehicleWidth, "0.1"));
                    commandPacket.setFrozenAmount(EtcUtils.multiplyAsInt(openCardInfo.vehicleHeight, "0.1"));
                    commandPacket.setLimitAmount(EtcUtils.multiplyAsInt(openCardInfo.vehicleWidth, "0.1"));
                    commandPacket.setStatusFlag(EtcUtils.multiplyAsInt(openCardInfo.axleNum, "1"));
                    updateCardFile("0011", cardKeyParam, commandPacket.buildPacket(), currentSequence);

                    updateCardFile("0016", cardKeyParam, card16.toBytes(), currentSequence);

                    if (callback != null) {
                        callback.onCardRead(readUserCard(true));
                    }
                } catch (Exception e) {
                    if (callback != null) callback.onProgress(e.toString());
                    ErrorReporter.reportShanxiException(e, "WriteCard", TAG);
                    e.printStackTrace();

                }
            }
        });
    }

    @Override
    public void loadCard(final int amount, final String orderNo) throws Exception {
        WlqqResources.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = null;
                try {
                    readCardInfo();
                    readUserCard(true);
                    try {
                        result = charge(amount, orderNo);
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {
                        e.printStackTrace();
                        readChargeRecords();
                        if (callback != null) callback.onFailure(e);
                    }
                    if (result != null) {
                        for (String key : result.keySet()) {
                            Logger.print("[" + key + "]:" + result.get(key));
                        }
                        if (callback != null) callback.onData(result);
                    }
                } catch (Exception e) {
                    try {
                        readChargeRecords();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Registers the four file ids that updateCardFile accepts and stores the channel, terminal and
     * merchant ids used by charge and its result map.
     */
    public void configure(String host, int port, String tNO, String nNo, int retryCount, int sequenceNo, CardChannel cardchannel, String operatorId) throws Exception {

        properties.put("0015", "0015");
        properties.put("0016", "0016");
        properties.put("0019", "0019");
        properties.put("0011", "0011");

        this.cardChannel = cardchannel;
        this.terminalId = tNO;
        this.merchantId = nNo;
        Log2.logDebug("");
        Log2.logDebug("");
    }


    @Override
    public UserCard readUserCard() throws Exception {

        cardChannel.transmitHex("");

        byte[] f0019 = cardChannel.transmitHex("");

        cardChannel.transmitHex("");

        byte[] f0015 = cardChannel.transmitHex("");

        byte[] f0016 = new byte[70];
        byte[] f0011 = new byte[12];

        cardChannel.transmitHex("");
        byte[] f0018 = cardChannel.transmitHex("");
        byte[] f0012 = cardChannel.transmitHex("");

        Card15File card15 = new Card15File(f0015);
        cardNo = ByteUtils.toHex(card15.getNetNoBytes()) + card15.getCardSerial();
        netNo = ByteUtils.toHex(card15.getNetNoBytes());
        keyVersion = card15.getKeyVersion();
        return new UserCard(f0015, f0019, f0016, f0011, f0018, ByteUtils.toBalance(f0012));
    }

    @Override
    public UserCard readUserCard(boolean initMasterFlag) throws Exception {
        cardChannel.transmitHex("");
        byte[] f0019 = cardChannel.transmitHex("");

        cardChannel.transmitHex("");
        byte[] f0015 = cardChannel.transmitHex("");

        byte[] f0016 = new byte[70];
        byte[] f0011 = new byte[12];

        cardChannel.transmitHex("");
        byte[] f0018 = cardChannel.transmitHex("");
        byte[] f0012 = cardChannel.transmitHex("");

        Card15File card15 = new Card15File(f0015);
        cardNo = ByteUtils.toHex(card15.getNetNoBytes()) + card15.getCardSerial();
        netNo = ByteUtils.toHex(card15.getNetNoBytes());
        keyVersion = card15.getKeyVersion();

        return new UserCard(f0015, f0019, f0016, f0011, f0018, ByteUtils.toBalance(f0012));
    }


    @Override
    public byte[] readTransactionRecords(int cnt) throws Exception {
        if (!EtcChannel.GAN_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是陇西卡");
        }
        String cmd = refreshKeyVersion(false);
        cardChannel.transmitHex("");

        if (cardChannel instanceof ObuReader) {
            ObuReader obuChannel = (ObuReader) cardChannel;
            if (obuChannel.supportsFastRead()) {
                return obuChannel.readCardRecords(cnt, refreshKeyVersionCipher(false));
            }
        }
        try {
            cardChannel.transmitHex(cmd);
        } catch (Exception ex) {
            throw ex;
        }

        // Up to 50 records are read one command at a time and concatenated in the order the card
        // returns them.
        if (cnt > 50) {
            throw new Exception("记录长度不允许超过50[" + cnt + "]");
        }
        ByteBuilder cardRecord = new ByteBuilder();
        for (int i = 0; i < cnt; i++) {  //读取流水
            try {
                byte[] h = {};

                byte[] th = cardChannel.transmitHex(ByteUtils.toHex(h));
                cardRecord.append(th);
            } catch (ApduException e) {
                Log2.logDebug(e.getMessage());
                // An ApduException whose message matches this status ends the loop with the
                // records gathered so far; any other error propagates.
                if (e.getMessage().equalsIgnoreCase("")) {
                    break;
                }
                throw e;

            } catch (Exception ex) {
                throw ex;
            }
        }
        return cardRecord.toBytes();
    }


    /**
     * 更新卡内文件
     */
    private void updateCardFile(String file, HashMap<String, Object> params, byte[] data, int sequenceNo) throws Exception {
        // Only ids registered by configure are accepted; the id is upper-cased before the lookup.
        if (!properties.containsKey(file.toUpperCase(Locale.getDefault()))) {
            throw new Exception("" + file + "]不能通过二次发行进行维护");
        }
        Logger.debug(TAG, "updateCardFile:" + file);
        if ("".equalsIgnoreCase(file)) {
            cardChannel.transmitHex("");
        }
        else if("0016".equalsIgnoreCase(file)){
            // 选择文件0016
            cardChannel.transmitHex("");
        }
        else {
            cardChannel.transmitHex("");
        }
        String Mac2;
        String f_CardNet = ByteUtils.toHex(data);
        // File 0016 skips the first MAC round, and its request carries an empty random value.
        if ("0016".equalsIgnoreCase(file)) {
            params.put("randomValue", "");
            params.put("data", f_CardNet);
        }
        else {
            byte[] IntrandBs = cardChannel.transmitHex("");
            params.put("data", f_CardNet);
            params.put("type", 1);
            params.put("randomValue", ByteUtils.toHex(IntrandBs));
            Mac2 = sendMacTask(params);
            // The reply must be longer than 16 characters so that the last 16, 8 bytes, exist.
            if (Mac2 != null && Mac2.length() > 16 && Mac2.startsWith("41")) {
                Mac2 = "" + Mac2.substring(Mac2.length() - 16);
                cardChannel.transmitHex(Mac2);
            } else {
                throw new Exception("" + file + "" + Mac2);
            }
        }
        params.put("type", 3);
        byte[] initmac = cardChannel.transmitHex("");
        // Four zero bytes are appended to the card's init value before it is sent as initMAC.
        params.put("initMAC", ByteUtils.toHex(initmac) + "00000000");
        String mac = "";
        if ("0015".equalsIgnoreCase(file)) {
            // The length byte counts the data bytes plus 4 for the MAC appended later: a 43-byte
            // 0015 record gives 47, which is 0x2F. The cast keeps only the low 8 bits, so larger
            // data wraps.
            String lengthHex = ByteUtils.toHex(new byte[]{(byte) ((f_CardNet.length() / 2) + 4)});
            mac = "" + lengthHex + f_CardNet;

            params.put("macLength", "00" + ByteUtils.toHex(new byte[]{(byte) (mac.length() / 2)}));
            params.put("mac", mac);

            // 字段标识（00(0016---姓名等信息); 01(0015--卡号等信息) ）
            params.put("degree", "01");
        }
        else if("0016".equalsIgnoreCase(file)) {
            String lengthHex = ByteUtils.toHex(new byte[]{(byte) ((f_CardNet.length() / 2) + 4)});
            mac = "" + lengthHex + f_CardNet;

            params.put("macLength", "00" + ByteUtils.toHex(new byte[]{(byte) (mac.length() / 2)}));
            params.put("mac", mac);

            // 字段标识（00(0016---姓名等信息); 01(0015--卡号等信息) ）
            params.put("degree", "00");
        }
        else if ("0011".equalsIgnoreCase(file)) {
            String lengthHex = ByteUtils.toHex(new byte[]{(byte) ((f_CardNet.length() / 2) + 4)});
            mac = "" + lengthHex + f_CardNet;

            params.put("macLength", "00" + ByteUtils.toHex(new byte[]{(byte) (mac.length() / 2)}));
            params.put("mac", mac);
            params.put("degree", "01");
        }
        Mac2 = sendMacTask(params);
        Log.i(TAG, Mac2);
        // The reply must exceed 26 characters so that substring(18, 26) can take 4 MAC bytes.
        if (Mac2 != null && Mac2.length() > 26 && Mac2.startsWith("41")) {
            Mac2 = Mac2.substring(18, 26);
            Mac2 = mac + Mac2;
            cardChannel.transmitHex(Mac2);
        } else {
            throw new Exception("" + file + "" + Mac2);
        }
    }


    /**
     * 充值
     */
    public Map<String, String> charge(int amount, String orderNo) throws Exception {
        if (!EtcChannel.GAN_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是陇西卡");
        }
        Map<String, String> resultMap = null;
        currentMode = MODE_TEST;
        cardChannel.transmitHex("");

        String cmd = refreshKeyVersion(false);

        try {
            cardChannel.transmitHex(cmd);
        } catch (Exception ex) {
            throw ex;
        }

        ByteBuilder cardPayCmd = new ByteBuilder(new byte[]{});
        // Init data is the amount as 4 bytes followed by the terminal id bytes.
        cardPayCmd.append(ByteUtils.intToBytes(amount));  //追加 充值金额
        cardPayCmd.append(ByteUtils.hexToBytes(terminalId));  //追加 终端编号

        byte[] load;

        try {
            load = cardChannel.transmitHex(ByteUtils.toHex(cardPayCmd.toBytes()));
        } catch (ApduException e) {
            // An ISO 7816 status of 61xx means response bytes are waiting, so a follow-up command
            // fetches them; any other status is rethrown.
            if (e.getMessage().startsWith("61")) {
                load = cardChannel.transmitHex("");
            } else {
                throw e;
            }
        }

        HcbClient.Init4LoadData initForLoadData = new HcbClient.Init4LoadData(load);
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();

            params.put("orderNo", orderNo);
            params.put("balance", String.valueOf(initForLoadData.getBalanceValue()));
            params.put("randomValue", ByteUtils.toHex(initForLoadData.getRandom(), 4));
            params.put("serialNo", ByteUtils.toHex(initForLoadData.getTrace(), 2));
            params.put("tradeTime", new Date().getTime());
            params.put("terminateNo", terminalId);
            params.put("cardHistory", getChargeRecordJson());
            params.put("", amount);

            params.put("type", 1); // 请求类型  request_type
            params.put("cardNo", cardNo);

            // processKey is the 4-byte random, the 2-byte counter and 8000: 8 + 4 + 4 = 16 hex
            // characters, or 8 bytes.
            String processKey = ByteUtils.toHex(initForLoadData.getRandom(), 4) +
                    ByteUtils.toHex(initForLoadData.getTrace(), 2) + "8000";
            params.put("processKey", processKey);

            params.put("mac", ByteUtils.toHex(initForLoadData.getMac1(), 4));

            // The MAC input is old balance (4 bytes), amount (4 bytes), the 02 type byte and the
            // terminal id. With a 12-character terminal id that is 15 bytes, so macLength is 000F.
            String macData = ByteUtils.toHex(initForLoadData.getBalance(), 4) +
                    ByteUtils.toHex(ByteUtils.intToBytes(amount), 4) +
                    "02" +
                    terminalId;


            params.put("macData", macData);
            params.put("macLength", "00" + ByteUtils.toHex(new byte[]{(byte) (macData.length() / 2)}));

            String mac2 = sendCardTask(params);
            if (mac2 == null || !mac2.startsWith("41")) {
                throw new Exception("" + mac2 + "]");
            }

            params.put("type", 0);
            params.put("businessType", "0");
            params.put("cardNo", cardNo);
            params.put("processKey", processKey);

            // The same timestamp goes into the MAC input and ahead of MAC2 in the card command, so
            // both must use this one value.
            String orderTime = DateFormats.compactSecondFormat.format(new Date());
            macData = ByteUtils.toHex(ByteUtils.intToBytes(amount), 4) +
                    "02" +
                    terminalId + orderTime;

            params.put("macData", macData);
            params.put("macLength", "00" + ByteUtils.toHex(new byte[]{(byte) (macData.length() / 2)}));
            mac2 = sendCardTask(params);
            if (mac2 != null && mac2.length() > 26 && mac2.startsWith("41")) {
                mac2 = "" + orderTime + mac2.substring(18, 26);
            } else {
                throw new Exception("" + mac2 + "]");
            }
            byte[] result;
            try {
                result = cardChannel.transmitHex(mac2);
            } catch (ApduException ex) {
                // A failure here comes after the server has approved the load, so currentMode is
                // set to MODE_SPECIAL before rethrowing.
                if (!ex.getMessage().startsWith("61")) {
                    currentMode = MODE_SPECIAL;
                    throw ex;
                }
                result = cardChannel.transmitHex("");
            } catch (Exception exx) {
                currentMode = MODE_SPECIAL;
                throw exx;
            }
            currentMode = MODE_NORMAL;

            ByteBuilder cardResult = new ByteBuilder(result);
            resultMap = new HashMap<String, String>();
            resultMap.put("NetNodeId", merchantId);
            resultMap.put("TerminalId", terminalId);

            // The new balance is computed as old balance plus amount, not read back from the card.
            resultMap.put("balanceAf", String.valueOf(initForLoadData.getBalanceValue().intValue() + amount));
            byte[] bytes = cardResult.getBytes(0, 4);
            if (bytes != null) {
                resultMap.put("", ByteUtils.toHex(bytes));
            }
            resultMap.put("ChargeTrace", "");
            resultMap.put("CardTrace", ByteUtils.toHex(initForLoadData.getTrace()));
        } catch (Exception e) {
            throw e;
        }

        return resultMap;
    }


    /**
     * 通过网络请求写卡.
     *
     * @param params 请求参数
     * @return 密文数据
     * @throws HcbClient.Apply4LoadException
     */
    private String sendCardTask(HashMap<String, Object> params) throws Exception {
        // Runs the deposit task synchronously. A null result maps to UNKNOWN_ERROR's ordinal, an
        // ERROR status uses the error code's message when it is non-empty, and any other non-OK
        // status uses its ordinal. On OK the content is returned as a String.
        DepositGsetcTask depositTask = new DepositGsetcTask(null);
        depositTask.executeSync(params);
        TaskResult taskResult = depositTask.getResult();
        boolean isSuccess = false;
        String error = "";
        if (taskResult == null) {
            error = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        } else {
            switch (taskResult.getStatus()) {
                case OK:
                    isSuccess = true;
                    break;

                case ERROR:
                    error = "" + taskResult.getStatus().ordinal();
                    ErrorCode errorCode = taskResult.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty(errorCode.getMessage())) {
                        error = errorCode.getMessage();
                    }
                    break;
                default:
                    error = "" + taskResult.getStatus().ordinal();
                    break;
            }
        }

        if (!isSuccess) {
            Throwable cause = new Throwable(error);
            throw new HcbClient.Apply4LoadException("" + error + ")", cause);
        } else {
            return (String) taskResult.getContent();
        }
    }


    /**
     * 通过网络请求的方式计算MAC.
     *
     * @param params 请求参数
     * @return MAC
     * @throws VFJException
     */
    private String sendMacTask(HashMap<String, Object> params) throws Exception {
        // Same result handling as sendCardTask, using the cipher task and throwing VFJException on
        // any non-OK outcome.
        OpenCardCipherSuetcTask macTask = new OpenCardCipherSuetcTask(null);
        macTask.executeSync(params);
        TaskResult taskResult = macTask.getResult();
        boolean isSuccess = false;
        String error = "";
        if (taskResult == null) {
            error = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        } else {
            switch (taskResult.getStatus()) {
                case OK:
                    isSuccess = true;
                    break;

                case ERROR:
                    error = "" + taskResult.getStatus().ordinal();
                    ErrorCode errorCode = taskResult.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty(errorCode.getMessage())) {
                        error = errorCode.getMessage();
                    }
                    break;
                default:
                    error = "" + taskResult.getStatus().ordinal();
                    break;
            }
        }

        if (!isSuccess) {
            Throwable cause = new Throwable(error);
            throw new VFJException("" + error + ")", cause);
        } else {
            return (String) taskResult.getContent();
        }
    }


    @Override
    public final void unblockPin() throws Exception {
        // Only confirms that the cached network number matches this card network; nothing is sent
        // to the card.
        if (!EtcChannel.GAN_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是陇西卡");
        }
    }

    @Override
    public boolean isPinBlocked() throws Exception {
        // After the network check it always reports the PIN as not blocked.
        if (!EtcChannel.GAN_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是陇西卡");
        }
        return false;
    }


    @Override
    public void disconnect() throws Exception {

    }


    /**
     * With bInit true it re-reads the card through readUserCard() to refresh keyVersion before
     * building the command.
     */
    private String refreshKeyVersion(boolean bInit) throws Exception {
        if (bInit) {
            Card15File card15 = new Card15File(readUserCard().getF0015());
            keyVersion = card15.getKeyVersion();
        }
        if(keyVersion >= 0x03){

        }
        return"";
        }


    /**
     * Same key-version refresh as refreshKeyVersion, used for the fast reader path in
     * readTransactionRecords.
     */
    private String refreshKeyVersionCipher(boolean bInit) throws Exception {
        if (bInit) {
            Card15File card15 = new Card15File(readUserCard().getF0015());
            keyVersion = card15.getKeyVersion();
        }
        if(keyVersion >= 0x03){

        }
            return "";

        }

}
