/*
 * Reads and writes an ETC user card over a CardChannel, issues it by rewriting its 0015 and 0016
 * files from server-supplied update commands, and loads value onto it using card initialisation
 * data and a server load response. Every card read stores fullCardNo, cardNetNo and cardVersion in
 * fields. Later steps depend on them: the record, load and pin methods reject a card whose network
 * number differs from EtcChannel.SHAN_DONG, and fetchPin chooses its value by cardVersion.
 * issueCard and loadCard run on a WlqqResources background thread and report through the
 * CardCallback given to setCallback. configure, run in the background from initReader, registers
 * the file names that updateCardFile accepts.
 */
package com.solnorix.etc.card;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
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

/**
 * Card handler whose public entry points run card commands in a fixed order on the shared
 * cardChannel. They also call the backend tasks in requestVfjUpload and requestLoadApply.
 */
public class ShandongCardHandler extends CardHandleClient {

    /**
     * Used as the tag for Log.i, Logger.debug and ErrorReporter calls.
     */
    public static final String TAG = ShandongCardHandler.class.getSimpleName();

    /**
     * Hex of the network number from the 0015 file, set on each card read; while it is still null
     * the SHAN_DONG equality checks fail, so record, load and pin calls made before any read
     * throw.
     */
    private String cardNetNo;
    /**
     * Starts below 0x40, so fetchPin and fetchPinCode take their first branch until a card read
     * replaces it with the version from 0015.
     */
    private byte cardVersion = 0x10;

    /**
     * Null after stopReading; every use checks for null, so results from work already running are
     * then dropped.
     */
    private CardCallback callback;

    /**
     * Handle returned by WlqqResources.execute for the background configure run.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * Reset from defaultType at the start of each issueCard and sent as the update type for the
     * 0015 file; the 0016 write uses type 1.
     */
    private int updateType = 0x00;
    private int defaultType = 0x00;

    private int modeCode1 = 1;
    private int modeCode2 = 2;

    /**
     * super runs first, then the channel is stored and initReader runs, which may replace a null
     * channel with a PiccReader.
     */
    public ShandongCardHandler(Context context, CardChannel cardChannel) throws Exception {
        super(context, cardChannel);
        this.cardChannel = cardChannel;
        initReader(context);
    }

    /**
     * With no channel supplied, a PiccReader is created and its reader type saved in CacheStore.
     * configure then runs on a background thread, so the file names checked by updateCardFile are
     * not registered when the constructor returns.
     */
    @Override
    protected void initReader(Context context) throws Exception {
        if (cardChannel == null) {
            cardChannel = new PiccReader();

            CacheStore.put("ReaderType",
                    ReaderType.POS_NFC.getDisplayText());
        }
        task = WlqqResources.execute(new Runnable() {
            @Override
            public void run() {
                // Terminal and merchant numbers are read on the background thread, not the
                // caller's.
                String terminalNo = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String merchantNo = TerminalNumberModel.getDeviceInfo().getMerchantNo();
                try {
                    // Inherited values are passed through; configure keeps the channel, terminal
                    // id and merchant id. An exception is reported and logged, not rethrown, so
                    // the handler stays constructed without configuration.
                    configure(cardNo, timeout, terminalNo, merchantNo, retryCount, sequenceNo, cardChannel, operatorId);
                    ErrorReporter.reportMessage(terminalNo);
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
     * Only drops the callback; a background issue or load already started still runs its card and
     * server steps.
     */
    @Override
    public void stopReading() {
        this.callback = null;
    }

    /**
     * Same as readUserCard(true).
     */
    @Override
    public UserCard readUserCard2() throws Exception {
        return readUserCard(true);
    }

    /**
     * In the background: read the card, set plate, user type, plate colour, vehicle type and
     * validity dates in 0015 and the account fields in 0016, write both through updateCardFile,
     * then re-read and hand the fresh card to onCardRead. Any exception goes to onProgress as text
     * and to ErrorReporter; nothing is rethrown.
     */
    @Override
    public void issueCard(final OpenCardInfo cardInfo) {
        WlqqResources.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserCard card = readUserCard(true);
                    Card15File card15 = new Card15File(card.getF0015());
                    // Card number is the hex network number followed by the card serial, the same
                    // form readUserCard stores in fullCardNo.
                    String cardNo = ByteUtils.bytesToHex(card15.getNetNoBytes()) + card15.getCardSerial();//卡物理逻辑号(hcb)

                    HashMap<String, Object> paramMap = new HashMap<String, Object>();
                    paramMap.put("cardNo", cardNo);
                    paramMap.put("licenseTag", cardInfo.getMotorCard());
                    paramMap.put("licenseColor", cardInfo.getColor());

                    //write to card,card15 is used when writing to card.
                    int motorType = cardInfo.getMotorType();
                    updateType = defaultType;
                    card15.setPlateNumber(cardInfo.getMotorCard());
                    card15.setUserType((byte) cardInfo.getUserType());
                    card15.setPlateColor(String.valueOf(cardInfo.getColor()));
                    // The vehicle type string is written to the card, while its integer form is
                    // sent to the server as vehicleClass.
                    VehicleTypeInfo info = getVehicleTypeInfo(motorType, cardInfo.getCapacity());

                    card15.setVehicleType(info.veTypeString);
                    paramMap.put("vehicleClass", info.veTypeInt);
                    if (card15.getCardVersion() == 0x40) {
                        card15.setVehicleType(String.valueOf(info.veTypeString));
                    }

                    /** 有效起始日期 */
                    Date date = getOpenCardBeginDate();

                    // Start time is cut to local midnight before it is sent as milliseconds and
                    // formatted as the start day.
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    paramMap.put("", date.getTime());

                    // The start day must be formatted before setYear below, because the same Date
                    // object is then moved forward.
                    card15.setStartDate(DateFormats.dayFormat.format(date));

                    /** 结束时间 */
                    date.setYear(date.getYear() + 10);
                    // End is ten years after the start day minus 30 days. The trailing L makes the
                    // last multiplication long, giving 2,592,000,000 ms, which is above the int
                    // maximum of 2,147,483,647.
                    Date endDate = new Date(date.getTime() - 30 * 24 * 3600 * 1000L);
                    paramMap.put("dateEnd", endDate.getTime());

                    card15.setEndDate(DateFormats.dayFormat.format(endDate));

                    paramMap.put("cardNo", cardNo);
                    paramMap.put("customName", cardInfo.getAccountName());
                    paramMap.put("idType", 0);
                    paramMap.put("idCard", cardInfo.getCredentialNo());
                    paramMap.put("isBatch", cardInfo.isBatch);

                    //0x16 file
                    AccountRecord accountRecord = new AccountRecord(card.getF0016());
                    // The 0016 record keeps its other bytes from the card and changes only name,
                    // id type 0 and credential number.
                    accountRecord.setAccountName(cardInfo.getAccountName());
                    accountRecord.setIdType(0);
                    accountRecord.setCredentialNo(cardInfo.getCredentialNo());

                    // 0015 is written before 0016, each with its own card challenge and server
                    // call; if the 0016 write throws, the new 0015 content already stays on the
                    // card. Both calls share paramMap, so the second overwrites randomValue, type
                    // and data.
                    updateCardFile("0015", paramMap, card15.toBytes(), updateType);
                    updateCardFile("0016", paramMap, accountRecord.toBytes(), 1);
                    if (callback != null) {
                        // The card is read again so the callback sees the written content rather
                        // than the local objects.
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
     * 圈存(加value)接口
     *
     * @param orderNo 标识用户的订单号
     */
    @Override
    public void loadCard(final int money, final String orderNo) throws Exception {
        // In the background, reads card info and the card first, so cardNetNo and fullCardNo are
        // current before executeLoad checks them. A SocketPrepareException from executeLoad is
        // handled apart: charge records are re-read, onFailure is called and resultMap stays null,
        // so onData is skipped. Any other exception leads to a charge-record read, whose own
        // failure is only printed, then onFailure.
        WlqqResources.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> resultMap = null;
                try {
                    readCardInfo();
                    readUserCard(true);
                    try {
                        resultMap = executeLoad(money, orderNo);
                        readChargeRecordsAfterLoad();
                    }catch (TdwGenPClient2.SocketPrepareException e){
                        e.printStackTrace();
                        readChargeRecords();

                        if(callback != null) {
                            callback.onFailure(e);
                        }
                    }

                    // On success each result entry is logged as [key]:value and the whole map goes
                    // to onData.
                    if (resultMap != null) {
                        for (String key : resultMap.keySet()) {
                            Logger.log("[" + key + "]:" + resultMap.get(key));
                        }
                        if (callback != null) {
                            callback.onData(resultMap);
                        }
                    }

                } catch (Exception e) {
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
     * Registers the 0015, 0016 and 0019 file names that updateCardFile checks before writing, then
     * stores the channel and the terminal and merchant ids used by executeLoad.
     */
    public void configure(String cardNo, int timeout, String terminalId, String merchantId, int retryCount,
                          int sequenceNo, CardChannel cardChannel, String operatorId) throws Exception {
        /** 用户卡基本信息 */
        properties.put("0015", "0015");
        /** 用户账号信息 */
        properties.put("0016", "0016");

        properties.put("0019", "0019");

        this.cardChannel = cardChannel;
        this.terminalId = terminalId;
        this.merchantId = merchantId;

        Log2.logDebug("");

        Log2.logDebug("");

    }

    /**
     * 读取卡基础信息
     */
    @Override
    public UserCard readUserCard() throws Exception {
        // A command is sent before each file read; 0016 is read before 0015. The balance response
        // is then converted with bytesToInt. record19, resTable and initChargeData are zero-filled
        // buffers of 70, 12 and 43 bytes passed to UserCard as they are.
        cardChannel.transmitHex("");
        byte[] Record0016 = cardChannel.transmitHex(getRead0016Cmd());
        cardChannel.transmitHex("");
        byte[] Record0015 = cardChannel.transmitHex(getRead0015Cmd());
        byte[] record19 = new byte[70];
        byte[] resTable = new byte[12];
        byte[] initChargeData = new byte[43];

        byte[] balance = cardChannel.transmitHex("");
        Card15File card15 = new Card15File(Record0015);

        //卡物理逻辑号(hcb)
        fullCardNo = ByteUtils.bytesToHex(card15.getNetNoBytes()) + card15.getCardSerial();
        //卡网络号(hcb)
        cardNetNo = ByteUtils.bytesToHex(card15.getNetNoBytes());
        cardVersion = card15.getCardVersion();
        UserCard userCard = new UserCard(Record0015, Record0016,
                record19, resTable, initChargeData, ByteUtils.bytesToInt(balance));
        return userCard;
    }

    /**
     * 读卡信息
     */
    @Override
    public UserCard readUserCard(boolean normalLog) throws Exception {
        // Sends the same command sequence as readUserCard and updates the same fields; with
        // normalLog true it also builds a map of card number, balance and record hex.
        cardChannel.transmitHex("");
        byte[] Record0016 = cardChannel.transmitHex(getRead0016Cmd());
        cardChannel.transmitHex("");
        byte[] Record0015 = cardChannel.transmitHex(getRead0015Cmd());

        byte[] record19 = new byte[70];
        byte[] resTable = new byte[12];
        byte[] initChargeData = new byte[43];

        byte[] balance = cardChannel.transmitHex("");
        Card15File card15 = new Card15File(Record0015);

        //卡物理逻辑号(hcb)
        fullCardNo = ByteUtils.bytesToHex(card15.getNetNoBytes()) + card15.getCardSerial();
        //卡网络号(hcb)
        cardNetNo = ByteUtils.bytesToHex(card15.getNetNoBytes());

        cardVersion = card15.getCardVersion();
        UserCard userCard =
                new UserCard(Record0015, Record0016, record19, resTable, initChargeData,
                        ByteUtils.bytesToInt(balance));
        if (normalLog) {
            String ssfhex = ByteUtils.bytesToHex(Record0015);
            String balancedata = String.valueOf(ByteUtils.bytesToInt(balance));

            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("CardNo", fullCardNo);
            paramMap.put("Balance", balancedata);

            paramMap.put("", ssfhex);
            paramMap.put("", ByteUtils.bytesToHex(Record0016));
            paramMap.put("", ByteUtils.bytesToHex(initChargeData));

        }

        return userCard;
    }

    /**
     * 读消费记录文件
     *
     * @param num 消费记录数
     * @return 消费记录
     * @throws Exception
     */
    @Override
    public byte[] readTransactionRecords(int num) throws Exception {
        // Requires a card read first: cardNetNo must equal the SHAN_DONG network number.
        if (!EtcChannel.SHAN_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是鲁通卡");
        }
        fetchPin(false);//判断卡片支持的版本

        cardChannel.transmitHex("");

        //2.读取Pin码
        String pin = fetchPin(false);
        // With false, both pin values come from the cached cardVersion and no card read is made.
        String pinCode = fetchPinCode(false);

        //3.发送Pin码
        try {
            cardChannel.transmitHex(pin);
        } catch (ApduException e) {
            // When the card rejects the pin and config etc_3701_switch_pin is not "false", the pin
            // is replaced and sent once more; a second rejection propagates. Otherwise the first
            // ApduException is rethrown.
            if (!"false".equals(PluginConfigHelper.getConfig("etc_3701_switch_pin", "false"))) {
                if ("".equals(pin)) {
                    pin = "";
                    pinCode = "";
                    cardChannel.transmitHex("");
                } else if ("".equals(pin)) {
                    pin = "";
                    pinCode = "";
                }
                cardChannel.transmitHex(pin);
            } else {
                throw e;
            }
        }
        // An ObuReader that supports fast reading returns all records in one call using pinCode,
        // and the 50-record limit below does not apply to it.
        if (cardChannel instanceof ObuReader && ((ObuReader) cardChannel).supportsFastRead()) {
            ObuReader obuReader = (ObuReader) cardChannel;
            return obuReader.readCardRecords(num, pinCode);
        } else {
            if (num > 50) {
                throw new Exception("记录长度不允许超过50[" + num + "]");
            }

            //4.读取记录
            ByteBuilder obuRecords = new ByteBuilder();
            // Records are read one command at a time and concatenated. An ApduException whose
            // message matches the compared value ends the loop early, so asking for 10 when the
            // fifth read fails that way returns four records. Any other error propagates.
            for (int i = 0; i < num; i++) {
                try {
                    obuRecords.append(cardChannel.transmitHex(ByteUtils.bytesToHex(new byte[]{
                    })));
                } catch (ApduException e) {
                    Log2.logDebug(e.getMessage());
                    if (!e.getMessage().equalsIgnoreCase("")) {
                        throw e;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            return obuRecords.toBytes();
        }
    }

    /**
     * 向后台提交Vfj
     */
    private String requestVfjUpload(HashMap<String, Object> paramMap) throws Exception {

        // Runs the server task synchronously on the calling thread.
        OpenCardCipherSuetcTask task = new OpenCardCipherSuetcTask(null);
        task.executeSync(paramMap);
        TaskResult result = task.getResult();

        boolean success = false;//标示状态
        String msg = "";//错误则为,返回后台
        if (result != null) {
            // OK returns the content string. ERROR uses the ErrorCode message when it is
            // non-empty, and otherwise the status ordinal. Any other status gives its ordinal, and
            // a null result gives the UNKNOWN_ERROR ordinal. Every non-OK case throws VFJException
            // carrying that text.
            switch (result.getStatus()) {
                case OK:
                    success = true;
                    break;
                case ERROR:
                    msg += String.valueOf(result.getStatus().ordinal());
                    ErrorCode errorCode = result.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty(errorCode.getMessage())) {
                        msg = errorCode.getMessage();

                    }
                    break;
                default:
                    msg += String.valueOf(result.getStatus().ordinal());
                    break;
            }
        } else {
            msg = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }
        if (!success) {
            throw new VFJException("" + msg + ")", new Throwable(msg));
        }
        return (String) result.getContent();
    }

    /**
     * 向后台申请圈存
     */
    private String requestLoadApply(final HashMap<String, Object> paramMap) throws Exception {
        // Same result handling as requestVfjUpload, but runs DepositSuetcTask and throws
        // HcbClient.Apply4LoadException.
        DepositSuetcTask task = new DepositSuetcTask(null);
        task.executeSync(paramMap);
        TaskResult result = task.getResult();

        boolean success = false;//标示状态
        String msg = "";//错误则为,返回后台
        if (result != null) {
            switch (result.getStatus()) {
                case OK:
                    success = true;
                    break;
                case ERROR:
                    msg += String.valueOf(result.getStatus().ordinal());
                    ErrorCode errorCode = result.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty(errorCode.getMessage())) {
                        msg = errorCode.getMessage();

                    }
                    break;
                default:
                    msg += String.valueOf(result.getStatus().ordinal());
                    break;
            }
        } else {
            msg = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }
        if (!success) {
            throw new HcbClient.Apply4LoadException("" + msg + ")", new Throwable(msg));
        }
        return (String) result.getContent();
    }


    /**
     * 发送更新卡文件
     *
     * @param fileName 更新文件名称
     * @param record   写入文件的内容
     * @param fileType 文件更新类型
     */
    private void updateCardFile(String fileName, HashMap<String, Object> paramMap,
                                byte[] record, int fileType) throws Exception {
        //如果通道不包含相关文件，抛出异常。
        if (!properties.containsKey(fileName.toUpperCase())) {
            // Only names registered by configure (0015, 0016, 0019) can be written; any other name
            // throws before any command reaches the card.
            throw new Exception("" + fileName + "]不能通过二次发行进行维护");
        }
        Logger.debug(TAG, "updateCardFile:" + fileName);
        // A card challenge is taken before each write and sent to the server as randomValue
        // together with the update type and record hex.
        byte[] resTable;
        if ("".equalsIgnoreCase(fileName)) {
            cardChannel.transmitHex("");
            resTable = cardChannel.transmitHex("");
        } else if ("0016".equalsIgnoreCase(fileName)) {
            cardChannel.transmitHex("");
            resTable = cardChannel.transmitHex("");
        } else {
            cardChannel.transmitHex("");
            resTable = cardChannel.transmitHex("");
        }

        paramMap.put("randomValue", ByteUtils.bytesToHex(resTable));
        paramMap.put("type", fileType);//文件更新类型
        paramMap.put("data", ByteUtils.bytesToHex(record));

        String updateString = requestVfjUpload(paramMap);
        Log.i(TAG, updateString);
        // A null or empty server answer throws before anything is sent to the card.
        if (updateString == null || updateString.length() < 1) {
            throw new Exception("" + updateString);
        }

        String ret = "";
        // The server command is prefixed with one byte holding its length in bytes, half its hex
        // length: 40 hex chars give 0x14. The cast keeps only the low eight bits of the count.
        ret += ByteUtils.bytesToHex(new byte[]{
                (byte) (updateString.length() / 2)
        });
        ret += updateString;

        cardChannel.transmitHex(ret);

    }

    /**
     * 执行圈存
     */
    public Map<String, String> executeLoad(int loadHcb, final String orderNo) throws Exception {
        // Requires a card read first so cardNetNo and fullCardNo are set.
        if (!EtcChannel.SHAN_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是鲁通卡");
        }
        // currentMode shows how far the load got: test mode until the server response is sent,
        // special mode if sending it to the card fails, normal mode after it succeeds.
        currentMode = MODE_TEST;

        cardChannel.transmitHex("");
        String pin = fetchPin(false);

        // 发送Pin码
        try {
            cardChannel.transmitHex(pin);
        } catch (ApduException e) {
            // Same pin fallback rule as in readTransactionRecords, switched by config
            // etc_3701_switch_pin.
            if (!"false".equals(PluginConfigHelper.getConfig("etc_3701_switch_pin", "false"))) {
                if ("".equals(pin)) {
                    pin = "";
                } else if ("".equals(pin)) {
                    pin = "";
                }
                cardChannel.transmitHex(pin);
            } else {
                throw e;
            }
        }

        // 取初始化卡数据
        ByteBuilder loadApply = new ByteBuilder(new byte[]{});
        // The init command carries the amount from intToBytes followed by six zero bytes.
        loadApply.append(ByteUtils.intToBytes(loadHcb));
        loadApply.append(ByteUtils.hexToBytes("000000000000"));
        byte[] initLoadResponse = null;
        try {
            initLoadResponse = cardChannel.transmitHex(ByteUtils.bytesToHex(loadApply.toBytes()));
        } catch (ApduException e) {
            // In ISO 7816 a status starting with 61 means response bytes are still waiting, so a
            // follow-up command fetches them; other statuses propagate.
            if (e.getMessage().startsWith("61")) {
                initLoadResponse = cardChannel.transmitHex("");
            } else {
                throw e;
            }
        }

        HcbClient.Init4LoadData initLoadData = null;
        try {
            initLoadData = new HcbClient.Init4LoadData(initLoadResponse);
        } catch (Exception e) {
            throw e;
        }

        // 将用户卡信息发往圈存申请云平台
        byte[] ssf = new byte[0];
        try {
            HashMap<String, Object> ver = new HashMap();
            ver.put("orderNo", orderNo);
            ver.put("cardNo", fullCardNo);
            // Pre-load balance, card random, card trace and MAC1 from the init response go to the
            // server along with order, card, terminal, charge history and amount.
            ver.put("balance", String.valueOf(initLoadData.getBalanceValue()));
            ver.put("randomValue", ByteUtils.bytesToHex(initLoadData.getRandom(), 4));
            ver.put("serialNo", ByteUtils.bytesToHex(initLoadData.getTrace(), 2));
            ver.put("tradeTime", new Date().getTime());
            ver.put("terminateNo", terminalId);

            ver.put("cardHistory", getChargeRecordJson());
            ver.put("", loadHcb);
            ver.put("mac", ByteUtils.bytesToHex(initLoadData.getMac1(), 4));

            String ssfstring = requestLoadApply(ver);
            if (ssfstring == null || ssfstring.length() < 1) {
                // An empty server answer throws before any card command, leaving currentMode in
                // test mode.
                throw new HcbClient.Apply4LoadException("" + ssfstring + "]");
            }
            try {
                ssf = cardChannel.transmitHex(ssfstring);
            } catch (ApduException e) {
                if (e.getMessage().startsWith("61")) {
                    ssf = cardChannel.transmitHex("");
                } else {
                    this.currentMode = MODE_SPECIAL;
                    throw e;
                }
            } catch (Exception e) {
                this.currentMode = MODE_SPECIAL;
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
        this.currentMode = MODE_NORMAL;
        ByteBuilder loadResultBB = new ByteBuilder(ssf);

        HashMap<String, String> ver = new HashMap();
        ver.put("NetNodeId", merchantId);
        ver.put("TerminalId", terminalId);
        // balanceAf is computed, not read back: balance 5000 loaded with 1000 gives "6000".
        ver.put("balanceAf", String.valueOf(initLoadData.getBalanceValue() + loadHcb));
        // First four bytes of the card's response to the server command are returned as hex when
        // present.
        byte[] balance0024 = loadResultBB.subBytes(0, 4);
        if (balance0024 != null) {
            ver.put("", ByteUtils.bytesToHex(balance0024));
        }
        ver.put("ChargeTrace", "");
        ver.put("CardTrace", ByteUtils.bytesToHex(initLoadData.getTrace()));
        return ver;
    }

    @Override
    public final void unblockPin() throws Exception {
        // Only checks the card network; a matching card returns without sending any command.
        if (!EtcChannel.SHAN_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是鲁通卡");
        }
    }

    @Override
    public boolean isPinBlocked() throws Exception {
        // A matching card always gets false; no card command is sent.
        if (!EtcChannel.SHAN_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是鲁通卡");
        }
        return false;
    }

    @Override
    public void disconnect() throws Exception {
        // nothing to close
    }

    /**
     * With true, the card is read again to refresh cardVersion; with false, the version from the
     * last read is used. The pin is then chosen by whether the version is below 0x40.
     */
    private String fetchPin(boolean readCard) throws Exception {
        if (readCard) {
            UserCard userCard = readUserCard();
            Card15File card15File = new Card15File(userCard.getF0015());
            cardVersion = card15File.getCardVersion();
        }
        String pin;
        if (cardVersion < 0x40) {
            pin = "";
        } else if (cardVersion >= 0x40) {
            pin = "";
        } else {
            throw new Exception("不支持该版本的卡片:" + ByteUtils.bytesToHex(new byte[]{cardVersion}));
        }

        return pin;
    }

    /**
     * Picks a value by cardVersion in the same way as fetchPin; readTransactionRecords passes the
     * result to ObuReader.readCardRecords.
     */
    private String fetchPinCode(boolean readCard) throws Exception {
        if (readCard) {
            UserCard userCard = readUserCard();
            Card15File card15File = new Card15File(userCard.getF0015());
            cardVersion = card15File.getCardVersion();
        }
        String pin;
        if (cardVersion < 0x40) {
            pin = "";
        } else if (cardVersion >= 0x40) {
            pin = "";
        } else {
            throw new Exception("不支持该版本的卡片:" + ByteUtils.bytesToHex(new byte[]{cardVersion}));
        }

        return pin;
    }

}
