/*
 * Reads and loads ETC user cards through a CardChannel for one card network. Most of the work
 * happens on background threads. A task started from the constructor stores the terminal and
 * merchant numbers. Both readUserCard methods fetch the 0015 and 0016 files and the balance, and
 * cache the card number, network number and version byte in fields. readTransactionRecords,
 * buildLoadMap, unblockPin and isPinBlocked first compare that cached network number with the
 * expected channel, so a card must have been read beforehand or the check throws. A load
 * initialises the card, sends the card's data to a server task through submitOrder, and sends the
 * server's reply back to the card as the load command.
 */
package com.solnorix.etc.card;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.synevik.gpc.TdwGenPClient2;
import com.synevik.log.Log2;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etc.carddata.AccountRecord;
import com.solnorix.etc.carddata.Card15File;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.vfj.VehicleTypeInfo;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.etcobureader.reader.PiccReader;
import com.solnorix.res.WlqqResources;
import com.solnorix.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShanDongCardClient extends CardHandleClient {
    public static final String TAG = ShanDongCardClient.class.getSimpleName();
    /**
     * Receives the results of the background tasks. stopReading sets it to null, and every use
     * checks for null first, so a task that finishes after stopReading drops its result silently.
     */
    private CardCallback callback;
    /**
     * Version byte taken from the 0015 file and updated by each readUserCard call. readPin and
     * readKey branch on whether it is below 0x40, and the starting value 0x10 applies until a card
     * has been read.
     */
    private byte cardVersion = (byte) 0x10;
    /**
     * Set back to defaultWriteMode at the start of each issueCard before it is passed to
     * openCardFile.
     */
    private int writeMode = 0;
    private int defaultWriteMode = 0;
    private int readMode = 1;
    private int pinMode = 2;
    /**
     * Handle of the initialisation task started in initReader. Nothing in this class waits for it,
     * so terminalId and merchantId may still be unset when a load begins.
     */
    private AsyncTask<Void, Void, Void> initTask;
    /**
     * Hex form of the card's network id bytes, set by either readUserCard. Operations that apply
     * only to the expected network compare against it.
     */
    private String netNo;

    /**
     * The channel goes to the superclass constructor and is stored again here. initReader may then
     * replace a null channel before the initialisation task starts.
     */
    public ShanDongCardClient(Context context, CardChannel cardChannel) throws Exception {
        super(context, cardChannel);
        this.cardChannel = cardChannel;
        initReader(context);
    }

    @Override
    protected void initReader(final Context context) throws Exception {
        // With no channel supplied, a PiccReader is created and the reader type's display text is
        // stored in CacheStore under ReaderType.
        if (cardChannel == null) {
            cardChannel = new PiccReader();
            CacheStore.put("ReaderType", CardHandleClient.ReaderType.POS_NFC.getDisplayText());
        }

        // 在子线程中初始化SDK
        initTask = WlqqResources.runAsync(new Runnable() {
            @Override
            public void run() {
                // Terminal and merchant numbers from the device info become the terminalId and
                // merchantId arguments of initSdk.
                String tNo = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String nNo = TerminalNumberModel.getDeviceInfo().getMerchantNo();

                try {
                    initSdk(host, port, tNo, nNo, retryCount, sequenceNo, cardChannel, operatorId);
                    ErrorReporter.reportMessage(tNo);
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

    /**
     * Only detaches the callback. Running tasks are not cancelled and the channel stays open.
     */
    @Override
    public void stopReading() {
        callback = null;
    }

    @Override
    public UserCard readUserCard2() throws Exception {
        return readUserCard(true);
    }


    /**
     * Runs on a background thread. It reads the card, rewrites the 0015 fields from the plate,
     * colour, user type, vehicle type and validity dates, and builds an attribute map for the
     * write. Any exception is passed to onProgress as text and reported, never rethrown to the
     * caller.
     */
    @Override
    public void issueCard(final OpenCardInfo openCardInfo) {
        WlqqResources.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    UserCard mUserCard = readUserCard(true);
                    Card15File card15File = new Card15File(mUserCard.getF0015());
                    // Card number is the hex network id followed by the card serial, built the
                    // same way as in readUserCard.
                    String cardNum = ByteUtils.toHexString(card15File.getNetworkIdBytes()) + card15File.getCardSerial();
                    HashMap<String, Object> openCardInfoMap = new HashMap<String, Object>();

                    openCardInfoMap.put("cardNo", cardNum);
                    openCardInfoMap.put("licenseTag", openCardInfo.getMotorCard());
                    openCardInfoMap.put("licenseColor", openCardInfo.getColor());
                    int vehicleType = openCardInfo.getMotorType();

                    writeMode = defaultWriteMode;
                    card15File.setPlateNumber(openCardInfo.getMotorCard());
                    card15File.setUserType((byte) openCardInfo.getUserType());
                    card15File.setPlateColor(String.valueOf(openCardInfo.getColor()));
                    // The vehicle type comes from motor type and capacity. The string form goes to
                    // the card file and the int form to the attribute map.
                    VehicleTypeInfo vehicleTypeInfo = getVehicleTypeInfo(vehicleType, openCardInfo.getCapacity());
                    card15File.setVehicleType(vehicleTypeInfo.veTypeString);
                    openCardInfoMap.put("vehicleClass", vehicleTypeInfo.veTypeInt);
                    if (card15File.getVersion() == 0x40) {
                        card15File.setVehicleType(String.valueOf(vehicleTypeInfo.veTypeString));
                    }

                    // The begin date is moved to local midnight. The deprecated Date setters
                    // change beginDate in place and use the default time zone.
                    Date beginDate = getOpenCardBeginDate();
                    beginDate.setHours(0);
                    beginDate.setMinutes(0);
                    beginDate.setSeconds(0);
                    openCardInfoMap.put("", beginDate.getTime());
                    card15File.setStartDate(DateFormats.compactDayFormat.format(beginDate));
                    // setYear also changes beginDate itself, so from here on it holds the start
                    // date ten years later.
                    beginDate.setYear(beginDate.getYear() + 10);
                    // 结束日期为十年后再减30天
                    Date endDate = new Date(beginDate.getTime() - 2592000000L);
                    openCardInfoMap.put("dateEnd", endDate.getTime());
                    card15File.setEndDate(DateFormats.compactDayFormat.format(endDate));

                    openCardInfoMap.put("cardNo", cardNum);
                    openCardInfoMap.put("customName", openCardInfo.getAccountName());
                    openCardInfoMap.put("idType", 0);
                    openCardInfoMap.put("idCard", openCardInfo.getCredentialNo());

                    AccountRecord card16File = new AccountRecord(mUserCard.getF0016());
                    card16File.setOwnerName(openCardInfo.getAccountName());
                    card16File.setIdType(0);
                    card16File.setIdNumber(openCardInfo.getCredentialNo());
                    // The card is read again for onCardRead only if openCardFile returns without
                    // throwing.
                    openCardFile("0015", openCardInfoMap, card15File.toBytes(), writeMode);
                    if (callback != null) {
                        callback.onCardRead(readUserCard(true));
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onProgress(e.toString());
                    }
                    ErrorReporter.reportShanxiException(e, "WriteCard", TAG);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Runs on a background thread. Refreshing the card first sets netNo, which buildLoadMap
     * checks, and cardNo, which goes to the server. Results go only to the callback, because the
     * exceptions are caught inside the task.
     */
    @Override
    public void loadCard(int amount, String orderId) throws Exception {
        WlqqResources.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    readCardInfo();
                    readUserCard(true);

                    Map<String, String> attrMap = null;
                    // A SocketPrepareException makes the task read the charge records again and
                    // call onFailure. If buildLoadMap threw it, attrMap stays null and onData is
                    // skipped. If readChargeRecordsAfterLoad threw it, attrMap is already set, so
                    // onData is called after onFailure.
                    try {
                        attrMap = buildLoadMap(amount, orderId);
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {
                        e.printStackTrace();
                        readChargeRecords();
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }

                    if (attrMap != null) {
                        for (String s : attrMap.keySet()) {
                            Logger.log("[" + s + "]:" + attrMap.get(s));
                        }
                        if (callback != null) {
                            callback.onData(attrMap);
                        }
                    }
                } catch (Exception e) {
                    // For any other exception the records are read again and a failure there is
                    // only printed, so onFailure still gets the original exception.
                    try {
                        readChargeRecords();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });

    }

    /**
     * Records the file ids 0015, 0016 and 0019 in properties, and stores the channel, terminal id
     * and merchant id in the inherited fields that buildLoadMap and the load result use.
     */
    public void initSdk(String appId, int port, String terminalId, String merchantId, int retryCount,
                        int seqNoLength, CardChannel cardChannel, String operatorId)
            throws Exception {

        properties.put("0015", "0015");
        properties.put("0016", "0016");
        properties.put("0019", "0019");
        this.cardChannel = cardChannel;
        this.terminalId = terminalId;
        this.merchantId = merchantId;

        Log2.logDebug("");
        Log2.logDebug("");
    }

    /**
     * Sends a command pair ending in the read of 0016, then a pair ending in the read of 0015,
     * then one more command whose response is converted to the balance. ppse, f0017 and rf are
     * zero-filled arrays of 70, 12 and 43 bytes, not card data. As a side effect it sets cardNo,
     * netNo and cardVersion from the 0015 contents.
     */
    @Override
    public UserCard readUserCard() throws Exception {
        cardChannel.transmitHex("");
        byte[] f0016 = cardChannel.transmitHex(getRead0016Cmd());
        cardChannel.transmitHex("");
        byte[] f0015 = cardChannel.transmitHex(getRead0015Cmd());
        byte[] ppse = new byte[70];
        byte[] f0017 = new byte[12];
        byte[] rf = new byte[43];
        byte[] balance = cardChannel.transmitHex("");

        Card15File card15File = new Card15File(f0015);
        this.cardNo = ByteUtils.toHexString(card15File.getNetworkIdBytes()) + card15File.getCardSerial();
        this.netNo = ByteUtils.toHexString(card15File.getNetworkIdBytes());
        this.cardVersion = card15File.getVersion();

        return new UserCard(f0015, f0016, ppse, f0017, rf, ByteUtils.bytesToInt(balance));
    }

    /**
     * Performs the same card exchange and field updates as readUserCard(). The returned UserCard
     * is built before the silent branch and is the same for either flag.
     */
    @Override
    public UserCard readUserCard(boolean silent) throws Exception {
        cardChannel.transmitHex("");
        byte[] f0016 = cardChannel.transmitHex(getRead0016Cmd());
        cardChannel.transmitHex("");
        byte[] f0015 = cardChannel.transmitHex(getRead0015Cmd());
        byte[] ppse = new byte[70];
        byte[] f0017 = new byte[12];
        byte[] rf = new byte[43];
        byte[] balance = cardChannel.transmitHex("");

        Card15File card15File = new Card15File(f0015);
        this.cardNo = ByteUtils.toHexString(card15File.getNetworkIdBytes()) + card15File.getCardSerial();
        this.netNo = ByteUtils.toHexString(card15File.getNetworkIdBytes());
        this.cardVersion = card15File.getVersion();

        UserCard userCard = new UserCard(f0015, f0016, ppse, f0017, rf, ByteUtils.bytesToInt(balance));

        if (silent) {
            String f15Hex = ByteUtils.toHexString(f0015);
            // balanceHex holds the balance as a decimal string from String.valueOf.
            String balanceHex = String.valueOf(ByteUtils.bytesToInt(balance));
            String f16Hex = ByteUtils.toHexString(f0016);
            String pse = ByteUtils.toHexString(rf);
            HashMap<String, String> tmpMap = new HashMap<String, String>();
            tmpMap.put("CardNo", this.cardNo);
            tmpMap.put("Balance", balanceHex);
            tmpMap.put("", f15Hex);
            tmpMap.put("", f16Hex);
            tmpMap.put("", pse);
        }
        return userCard;
    }

    /**
     * Rejects cards from other networks, verifies the PIN, and then reads count transaction
     * records. If the PIN command fails and the etc_3701_switch_pin config is anything but
     * "false", the PIN and key may be switched and the PIN sent once more. A second failure
     * propagates.
     */
    @Override
    public byte[] readTransactionRecords(int count) throws Exception {

        if (!EtcChannel.SHAN_DONG_02.getNetNo().equals(netNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u9c81\u901a\u5361");
        }

        readPin(false);
        this.cardChannel.transmitHex("");

        // With false, readPin and readKey do not contact the card. They use the cardVersion cached
        // by the last readUserCard.
        String pin = readPin(false);

        String key = readKey(false);

        try {
            this.cardChannel.transmitHex(pin);
        } catch (ApduException e) {
            if ("false".equals(PluginConfigHelper.getConfig("etc_3701_switch_pin", "false"))) {
                throw e;
            } else {
                if ("".equals(pin)) {
                    pin = "";
                    key = "";
                    this.cardChannel.transmitHex("");
                } else if ("".equals(pin)) {
                    pin = "";
                    key = "";
                }
                this.cardChannel.transmitHex(pin);
            }
        }

        // Readers that support fast reading return all records in one call using the key. This
        // path skips the 50-record limit below.
        if (cardChannel instanceof ObuReader && ((ObuReader) cardChannel).supportsFastRead()) {
            ObuReader cc = (ObuReader) cardChannel;
            return cc.readCardRecords(count, key);
        }

        if (count > 50) {
            throw new Exception("\u8bb0\u5f55\u957f\u5ea6\u4e0d\u5141\u8bb8\u8d85\u8fc750[" + count + "]");
        }

        ByteBuilder byteBuilder = new ByteBuilder();
        // Records are appended in order, and a count of 0 or less sends no read commands. An
        // ApduException whose message matches the checked status ends the loop and returns the
        // records collected so far. Any other error aborts the whole read.
        for (int i = 0; i < count; i++) {
            try {
                byte[] readRecord = {};
                byte[] recordData = cardChannel.transmitHex(ByteUtils.toHexString(readRecord));

                byteBuilder.append(recordData);
            } catch (ApduException e) {
                Log2.logDebug(e.getMessage());
                if (e.getMessage().equalsIgnoreCase("")) {
                    break;
                }
                throw e;
            } catch (Exception e) {
                throw e;
            }
        }

        return byteBuilder.toByteArray();
    }

    private void openCardFile(String fileId, HashMap<String, Object> attrs, byte[] currentData, int writeMode) throws Exception {
        throw new Exception("\u9c81\u901a\u53613702\u6e20\u9053\u4e0d\u652f\u6301\u5f00\u5361");
    }

    /**
     * Performs the card side of a load. It checks the PIN, initialises the load with the amount,
     * submits the card's data to the server, and sends the server's command to the card.
     * currentMode is MODE_TEST from the start, becomes MODE_SPECIAL if the final card command
     * fails, and MODE_NORMAL once it succeeds. A failure before that last step leaves MODE_TEST.
     */
    public Map<String, String> buildLoadMap(int amount, String orderId) throws Exception {
        // 不是鲁通卡，不走充值
        if (!EtcChannel.SHAN_DONG_02.getNetNo().equals(netNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u9c81\u901a\u5361");
        }

        currentMode = MODE_TEST;
        cardChannel.transmitHex("");

        String pin = readPin(false);

        // Same PIN retry rule as in readTransactionRecords, controlled by the same config key.
        try {
            cardChannel.transmitHex(pin);
        } catch (ApduException e) {
            if ("false".equals(PluginConfigHelper.getConfig("etc_3701_switch_pin", "false"))) {
                throw e;
            } else {
                if ("".equals(pin)) {
                    pin = "";
                } else if ("".equals(pin)) {
                    pin = "";
                }
                cardChannel.transmitHex(pin);
            }
        }

        byte[] init4LoadApdu;
        byte[] initResp;
        ByteBuilder byteBuilder = new ByteBuilder(new byte[]{});
        // Command data is the amount's bytes from intToBytes followed by six zero bytes. For
        // amount 100 that is intToBytes(100) then 000000000000.
        byteBuilder.append(ByteUtils.intToBytes(amount));
        byteBuilder.append(ByteUtils.hexToBytes("000000000000"));
        try {
            init4LoadApdu = byteBuilder.toByteArray();
            initResp = cardChannel.transmitHex(ByteUtils.toHexString(init4LoadApdu));
        } catch (ApduException e) {
            // Under ISO 7816, a status starting with 61 means response bytes are still waiting, so
            // one follow-up command fetches them. Any other status aborts the load.
            if (e.getMessage().startsWith("61")) {
                initResp = cardChannel.transmitHex("");
            } else {
                throw e;
            }
        }

        // The parsed init response supplies the pre-load balance, card random, trace and MAC1,
        // which are sent to the server.
        HcbClient.Init4LoadData init4LoadData = new HcbClient.Init4LoadData(initResp);
        try {
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("orderNo", orderId);
            info.put("cardNo", cardNo);
            info.put("balance", String.valueOf(init4LoadData.getBalanceValue()));
            info.put("randomValue", ByteUtils.formatHex(init4LoadData.getRandom(), 4));
            info.put("serialNo", ByteUtils.formatHex(init4LoadData.getTrace(), 2));
            info.put("tradeTime", new Date().getTime());
            info.put("terminateNo", terminalId);
            info.put("cardHistory", getChargeRecordJson());
            info.put("", amount);
            info.put("mac", ByteUtils.formatHex(init4LoadData.getMac1(), 4));

            // submitOrder blocks until the server task finishes. A null or empty reply throws
            // before anything more is sent to the card.
            String goldQuery = submitOrder(info);
            // check the gold query.
            if (goldQuery == null || goldQuery.length() < 1) {
                throw new HcbClient.Apply4LoadException("" + goldQuery + "]");
            }

            String load4Apdu;
            byte[] load4Resp;

            try {
                // The server's reply is sent to the card unchanged as the load command.
                load4Apdu = goldQuery;
                load4Resp = cardChannel.transmitHex(load4Apdu);
            } catch (ApduException e) {
                if (e.getMessage().startsWith("61")) {
                    load4Resp = cardChannel.transmitHex("");
                } else {
                    currentMode = MODE_SPECIAL;
                    throw e;
                }
            } catch (Exception e) {
                currentMode = MODE_SPECIAL;
                throw e;
            }

            currentMode = MODE_NORMAL;

            ByteBuilder byteBuilder2 = new ByteBuilder(load4Resp);
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("NetNodeId", merchantId);
            result.put("TerminalId", terminalId);
            // balanceAf is worked out as the pre-load balance plus the amount, not read back from
            // the card. A balance of 5000 and an amount of 100 give 5100.
            result.put("balanceAf", String.valueOf(init4LoadData.getBalanceValue().intValue() + amount));
            // Keeps the first four bytes of the card's load response.
            byte[] loadHistory = byteBuilder2.subBytes(0, 4);
            if (loadHistory != null) {
                result.put("", ByteUtils.toHexString(loadHistory));
            }
            result.put("ChargeTrace", "");
            result.put("CardTrace", ByteUtils.toHexString(init4LoadData.getTrace()));
            return result;
        } catch (Exception e) {
            throw e;

        }
    }

    /**
     * Runs the deposit task synchronously on the calling thread and returns its content when the
     * status is OK. Otherwise it throws Apply4LoadException. The error code is the status ordinal,
     * or for ERROR the error code's message when that is non-empty, or the UNKNOWN_ERROR ordinal
     * when there is no result at all.
     */
    private String submitOrder(HashMap<String, Object> initLoadInfo) throws Exception {
        boolean ok = false;
        String errorCode = "";
        DepositSuetcTask task = new DepositSuetcTask(null);
        task.setParams(initLoadInfo);
        TaskResult<String> goldQueryResult = task.executeSync();
        if (goldQueryResult != null) {
            switch (goldQueryResult.getStatus()) {
                case OK:
                    ok = true;
                    break;
                case ERROR:
                    errorCode = "" + String.valueOf(goldQueryResult.getStatus().ordinal());
                    //检查是否有错误码
                    ErrorCode error = goldQueryResult.getErrorCode();
                    if (null != error && !TextUtils.isEmpty(error.getMessage())) {
                        errorCode = error.getMessage();
                    }
                    break;
                default:
                    errorCode = "" + String.valueOf(goldQueryResult.getStatus().ordinal());
                    break;
            }

        } else {
            errorCode = "" + String.valueOf(TaskResult.Status.UNKNOWN_ERROR.ordinal());
        }

        if (!ok) {
            throw new HcbClient.Apply4LoadException("" + errorCode + ")",
                    new Throwable(errorCode));
        }

        return goldQueryResult.getContent();
    }

    /**
     * Performs only the network check. For a matching card it returns without sending anything to
     * the card.
     */
    @Override
    public final void unblockPin() throws Exception {
        if (!EtcChannel.SHAN_DONG_02.getNetNo().equals(netNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u9c81\u901a\u5361");
        }
    }

    /**
     * For a card of the expected network this returns false without querying the card.
     */
    @Override
    public boolean isPinBlocked() throws Exception {
        if (!EtcChannel.SHAN_DONG_02.getNetNo().equals(netNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u9c81\u901a\u5361");
        }
        return false;
    }

    @Override
    public void disconnect() throws Exception {
    }

    /**
     * With updateCardVersion true, the card is read first to refresh cardVersion. The PIN string
     * is then chosen by comparing that version byte with 0x40.
     */
    private String readPin(boolean updateCardVersion) throws Exception {
        if (updateCardVersion) {
            UserCard userCard = readUserCard();
            Card15File card15File = new Card15File(userCard.getF0015());
            cardVersion = card15File.getVersion();
        }
        String pin = "";
        if (cardVersion < (byte) 0x40) {
            pin = "";
        } else if (cardVersion < (byte) 0x40) {
            throw new Exception("\u4e0d\u652f\u6301\u8be5\u7248\u672c\u7684\u5361\u7247:"
                    + ByteUtils.toHexString(new byte[]{cardVersion}));
        } else {
            pin = "";
        }
        return pin;
    }

    /**
     * Chooses the key the same way readPin chooses the PIN, including the optional card read to
     * refresh cardVersion.
     */
    private String readKey(boolean updateCardVersion) throws Exception {
        if (updateCardVersion) {
            UserCard userCard = readUserCard();
            Card15File card15File = new Card15File(userCard.getF0015());
            cardVersion = card15File.getVersion();
        }
        String key = "";
        if (cardVersion < (byte) 0x40) {
            key = "";
        } else if (cardVersion < (byte) 0x40) {
            throw new Exception("\u4e0d\u652f\u6301\u8be5\u7248\u672c\u7684\u5361\u7247:"
                    + ByteUtils.toHexString(new byte[]{cardVersion}));
        } else {
            key = "";
        }
        return key;
    }

}
