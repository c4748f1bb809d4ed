/*
 * Drives an ETC card over a CardChannel. It reads card files into a UserCard, writes
 * personalization files during issuance, and performs online loads by sending card responses to
 * backend tasks that return commands to send on to the card. A read has to come first, because
 * readUserCard sets cardNo, cardNetNo and cardVersion, and later operations compare cardNetNo with
 * the Liaoning network number and reject other cards. Initialization, loadCard and issueCard run
 * on TaskExecutor and report through the CardCallback listener. The backend calls run
 * synchronously and turn any result that is not OK into an exception.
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
import com.solnorix.async.TaskExecutor;
import com.solnorix.etc.carddata.AccountRecord;
import com.solnorix.etc.carddata.Card15File;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.vfj.VehicleTypeInfo;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.etcobureader.reader.PiccReader;
import com.solnorix.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 辽宁地区加密卡的处理接口
 */
public class LiaoNingCardClient extends CardHandleClient {

    public static final String TAG = JiangsuCardHandler.class.getSimpleName();

    private final int flagOn = 1;
    private final int flagOff = 0;
    /**
     * Replaced from file 0015 on every read and sent to the backend as an int in both the issuance
     * and the load requests; it holds 0x10 until a card has been read.
     */
    private byte cardVersion = 0x10;

    /**
     * Set and cleared from the caller's side while background tasks read it, so every use checks
     * it for null first.
     */
    private CardCallback listener;
    /**
     * Hex network id taken from file 0015 by readUserCard; it stays null until a read, so every
     * Liaoning network check fails before then because equals(null) is false.
     */
    private String cardNetNo;
    /**
     * Handle that TaskExecutor returns for the background SDK initialization; it is only assigned
     * here.
     */
    private AsyncTask<Void, Void, Void> initTask;

    /**
     * The channel is stored before initReader runs because initReader reads it; a null channel
     * makes initReader fall back to the NFC reader.
     */
    public LiaoNingCardClient(Context context, CardChannel usbManager) throws Exception {
        super(context, usbManager);
        cardChannel = usbManager;
        initReader(context);
    }

    /**
     * When no channel is given, installs a PiccReader and records the reader type in CacheStore.
     * Initialization then runs in the background, so the constructor returns before it finishes.
     */
    @Override
    protected void initReader(final Context context) throws Exception {

        if (cardChannel == null) {
            cardChannel = new PiccReader();
            CacheStore.put("ReaderType", ReaderType.POS_NFC.getDisplayText());
        }

        initTask = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Terminal and merchant numbers come from the stored device info and are passed to
                // initVfjSdk, which keeps them for later requests and results.
                String terminalId = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String merchantId = TerminalNumberModel.getDeviceInfo().getMerchantNo();

                try {
                    // host, timeout, retryCount, sequenceNo and operatorId are inherited fields.
                    // Exceptions are reported and printed but not rethrown, so the constructor's
                    // caller never sees an initialization failure.
                    initVfjSdk(host, timeout, terminalId, merchantId, retryCount, sequenceNo, cardChannel, operatorId);
                    ErrorReporter.reportMessage(terminalId);
                } catch (Exception e) {
                    ErrorReporter.reportShanxiException(e, "InitVfjSDK", TAG);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setCallback(CardCallback listener) {
        this.listener = listener;
    }

    /**
     * Only drops the listener. Tasks already running go on, and their later results are discarded
     * by the null checks.
     */
    @Override
    public void stopReading() {
        this.listener = null;
    }

    @Override
    public UserCard readUserCard2() throws Exception {
        return readUserCard(true);
    }

    /**
     * Runs a whole load on a background thread: it refreshes the card state, has prepareLoad carry
     * out the load, then reads the charge records. Results go to onData and failures go to
     * onFailure.
     */
    @Override
    public void loadCard(final int onlineAmt, final String orderNo) throws Exception {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // These reads must come first: they refresh cardNetNo, cardNo and cardVersion,
                    // which prepareLoad checks and sends.
                    readCardInfo();
                    readUserCard(true);

                    Map<String, String> ret = null;

                    try {
                        ret = prepareLoad(onlineAmt, orderNo);
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {
                        e.printStackTrace();
                        readChargeRecords();
                        if (listener != null) {
                            listener.onFailure(e);
                        }
                    }

                    // ret is non-null only when prepareLoad returned, so every result pair is
                    // logged at debug level before it is delivered.
                    if (ret != null) {
                        for (String k : ret.keySet()) {
                            Logger.debug("[" + k + "]:" + ret.get(k));
                        }
                        if (listener != null) {
                            listener.onData(ret);
                        }
                    }
                } catch (Exception e) {
                    // The record read sits in its own try so that a failure there cannot replace
                    // the original exception passed to onFailure.
                    try {
                        readChargeRecords();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Issues a card in the background. It reads the card, builds new 0015 and 0016 contents and
     * request parameters from openCardInfo, writes 0016 and then 0015 through updateCardFile, and
     * reports a fresh read through onCardRead. Failures go to onProgress as text, not to
     * onFailure.
     */
    @Override
    public void issueCard(final OpenCardInfo openCardInfo) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // This read also sets cardNetNo and cardVersion, which updateCardFile's
                    // network check and the cardVersion parameter depend on.
                    UserCard snapshot = readUserCard(true);

                    Card15File f0015 = new Card15File(snapshot.getF0015());

                    // Card number is the hex network id followed by the inner card number, the
                    // same format readUserCard stores in cardNo.
                    String cardNo = ByteUtils.toHex(f0015.getNetworkId()) + f0015.getInnerCardNo();

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("cardNo", cardNo);
                    params.put("licenseTag", openCardInfo.getMotorCard());
                    params.put("licenseColor", openCardInfo.getColor());
                    int motorType = openCardInfo.getMotorType();

                    f0015.setPlateNo(openCardInfo.getMotorCard());
                    f0015.setUserType((byte) openCardInfo.getUserType());
                    f0015.setPlateColor(String.valueOf(openCardInfo.getColor()));

                    // The vehicle type is written into file 0015 as a string and sent to the
                    // backend as an int.
                    VehicleTypeInfo vTypeInfo = getVehicleTypeInfo(motorType, openCardInfo.getCapacity());
                    f0015.setVehicleType(vTypeInfo.veTypeString);
                    params.put("vehicleClass", vTypeInfo.veTypeInt);

                    Date dateFrom = getOpenCardBeginDate();
                    // The deprecated Date setters work in the default time zone, moving the start
                    // to local midnight of the begin date.
                    dateFrom.setHours(0);
                    dateFrom.setMinutes(0);
                    dateFrom.setSeconds(0);
                    params.put("", dateFrom.getTime());
                    f0015.setStartDate(DateFormats.compactDayFormat.format(dateFrom));
                    // dateFrom is changed only after the start date has been formatted and its
                    // time stored. The end is ten years later less 30 days, and the trailing L
                    // keeps the 2,592,000,000 ms product in long arithmetic.
                    dateFrom.setYear(dateFrom.getYear() + 10);
                    Date dateEnd = new Date(dateFrom.getTime() - 30 * 24 * 3600 * 1000L);
                    params.put("dateEnd", dateEnd.getTime());
                    f0015.setEndDate(DateFormats.compactDayFormat.format(dateEnd));

                    params.put("cardNo", cardNo);
                    params.put("customName", openCardInfo.getAccountName());
                    params.put("idType", 0);
                    params.put("idCard", openCardInfo.getCredentialNo());
                    params.put("ownerType", openCardInfo.ownerType);
                    params.put("cardVersion", (int) cardVersion);

                    // The account record starts from the snapshot's 0016 bytes, with the account
                    // name, ID type and ID number replaced.
                    AccountRecord f0016 = new AccountRecord(snapshot.getF0016());
                    f0016.setAccountName(openCardInfo.getAccountName());
                    f0016.setIdType(0);
                    f0016.setIdNumber(openCardInfo.getCredentialNo());

                    // Both writes share params, so the randomValue, type and data set by the first
                    // call are overwritten by the second; 0016 goes with type 1 and 0015 with type
                    // 0.
                    updateCardFile("0016", params, f0016.toBytes(), 1);

                    updateCardFile("0015", params, f0015.toBytes(), 0);

                    // Reads the card again after the writes, so the listener receives the stored
                    // contents rather than the locally built ones.
                    if (listener != null) {
                        listener.onCardRead(readUserCard(true));
                    }

                } catch (Exception e) {

                    if (listener != null)
                        listener.onProgress(e.toString());
                    ErrorReporter.reportShanxiException(e, "WriteCard", TAG);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Registers 0015 and 0016 in properties, the file ids that updateCardFile accepts, and stores
     * the channel, terminal id and merchant id for later requests.
     */
    public void initVfjSdk(String appKey, int timeout, String terminalId, String merchantId, int deviceType, int deviceIndex, CardChannel cardChannel, String operatorId) throws Exception {
        properties.put("0015", "0015");
        properties.put("0016", "0016");

        this.cardChannel = cardChannel;
        this.terminalId = terminalId;
        this.merchantId = merchantId;

        Log2.logDebug("");
    }

    /**
     * 执行读卡动作
     *
     * @return 读取的卡片数据
     * @throws Exception
     */
    @Override
    public UserCard readUserCard() throws Exception {
        // Sends a fixed sequence of commands. The second and fourth responses become files 0011
        // and 0015 and the last becomes the balance, while 0016, 0018 and 0019 are new buffers of
        // 70, 12 and 43 bytes. cardNo, cardNetNo and cardVersion are then derived from 0015.
        cardChannel.transmitHex("");
        byte[] f0011 = cardChannel.transmitHex("");
        cardChannel.transmitHex("");
        byte[] f0015 = cardChannel.transmitHex("");
        byte[] f0016 = new byte[70];
        byte[] f0018 = new byte[12];
        byte[] f0019 = new byte[43];
        byte[] balance = cardChannel.transmitHex("");

        Card15File f0015File = new Card15File(f0015);
        cardNo = ByteUtils.toHex(f0015File.getNetworkId()) + f0015File.getInnerCardNo();
        cardNetNo = ByteUtils.toHex(f0015File.getNetworkId());
        cardVersion = f0015File.getCardVersion();

        return new UserCard(f0015, f0011, f0016, f0018, f0019, ByteUtils.toInt(balance));
    }

    @Override
    public UserCard readUserCard(boolean success) throws Exception {

        // Sends the same command sequence and updates the same fields as readUserCard().
        cardChannel.transmitHex("");
        byte[] f0011 = cardChannel.transmitHex("");
        cardChannel.transmitHex("");
        byte[] f0015 = cardChannel.transmitHex("");
        byte[] f0016 = new byte[70];
        byte[] f0018 = new byte[12];
        byte[] f0019 = new byte[43];
        byte[] balance = cardChannel.transmitHex("");

        Card15File f0015File = new Card15File(f0015);
        cardNo = ByteUtils.toHex(f0015File.getNetworkId()) + f0015File.getInnerCardNo();
        cardNetNo = ByteUtils.toHex(f0015File.getNetworkId());
        cardVersion = f0015File.getCardVersion();

        return new UserCard(f0015, f0011, f0016, f0018, f0019, ByteUtils.toInt(balance));
    }

    /**
     * Writes one card file through the backend. It checks that the id is registered in properties
     * and that the last card read is a Liaoning card. It then sends a file-specific command, reads
     * a value from the card and posts it with the owner type and hex data; the command string
     * returned is sent to the card.
     */
    private void updateCardFile(String fileId, HashMap<String, Object> params, byte[] dataContent, int ownerType) throws Exception {

        // 当前的文件名是否可以通过发行类的方式进行维护
        if (!properties.containsKey(fileId.toUpperCase(Locale.getDefault()))) {
            // The id is upper-cased with the default locale before the lookup, so "0015" and its
            // lower-case form behave alike.
            throw new Exception("" + fileId + "]不能通过二次发行进行维护");
        }

        Logger.info(TAG, "updateCardFile:" + fileId);

        // 如果卡片不是本类可以处理的辽通卡，抛出异常
        if (!EtcChannel.LIAO_NING.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是辽通卡");
        }

        // 0016 and every other file id are each preceded by their own command.
        if ("0016".equalsIgnoreCase(fileId)) {
            cardChannel.transmitHex("");
        } else {
            cardChannel.transmitHex("");
        }

        // The card's response to this command is hex-encoded and sent to the backend as
        // randomValue.
        params.put("randomValue",
                ByteUtils.toHex(cardChannel.transmitHex("")));

        params.put("type", ownerType);
        params.put("data", ByteUtils.toHex(dataContent));

        String apduCmds = postCardInit(params);
        Log.i(TAG, apduCmds);
        // A null or empty reply throws before anything is sent, so the file is left unchanged.
        if (apduCmds == null || apduCmds.length() < 1) {
            throw new Exception("" + apduCmds);
        } else {
            cardChannel.transmitHex(apduCmds);
        }
    }

    /**
     * Reads up to count transaction records. An ObuReader that supports fast reads returns
     * straight from readCardRecords with the 0018 command, before the 50-record limit is checked.
     * Otherwise the 0015 command is sent, counts over 50 are rejected, and one command per record
     * is sent with the responses appended in order.
     */
    @Override
    public byte[] readTransactionRecords(int count) throws Exception {
        // 如果卡片不是本类可以处理的辽通卡，抛出异常
        if (!CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是辽通卡");
        }

        String f0015Cmd = fetchCardInfo(false);
        cardChannel.transmitHex("");
        if (cardChannel instanceof ObuReader) {
            ObuReader obuReader = (ObuReader) cardChannel;
            if (obuReader.supportsFastRead()) {
                String f0018Cmd = fetchCardDetail(false);
                byte[] cardHistory = obuReader.readCardRecords(count, f0018Cmd);
                return cardHistory;
            }
        }

        try {
            cardChannel.transmitHex(f0015Cmd);
        } catch (ApduException e) {
            throw e;
        }

        if (count > 50) {
            throw new Exception("记录长度不允许超过50[" + count + "]");
        }
        byte[] cmd;
        byte[] data;
        ByteBuilder builder = new ByteBuilder();
        int i = 0;

        while (i < count) {
            try {

                cmd = new byte[]{};
                data = cardChannel.transmitHex(ByteUtils.toHex(cmd));

                builder.append(data);
                i++;
            } catch (ApduException e) {
                Log2.logDebug(e.getMessage());
                // An ApduException with one particular message ends the loop and returns the
                // records gathered so far; any other one is rethrown.
                if (!e.getMessage().equalsIgnoreCase("")) {
                    throw e;
                } else {
                    break;
                }
            } catch (Exception e) {
                throw e;
            }
        }

        byte[] cardHistory = builder.toByteArray();

        return cardHistory;
    }


    /**
     * Loads money onto the card. It checks for a Liaoning card, sets MODE_TEST, sends the 0015
     * command, and builds an init command from the amount and the device number held in the
     * backend. It parses the card's reply as Init4LoadData, posts a load order, and sends the
     * returned command to the card.
     */
    public Map<String, String> prepareLoad(int onlineAmt, final String orderNo) throws Exception {
        // 如果卡片不是本类可以处理的辽通卡，抛出异常
        if (!CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是辽通卡");
        }

        currentMode = MODE_TEST;
        cardChannel.transmitHex("");

        String f0015Cmd = fetchCardInfo(false);

        try {
            cardChannel.transmitHex(f0015Cmd);
        } catch (ApduException e) {
            throw e;
        }

        ByteBuilder builder = new ByteBuilder(new byte[]{});
        // The init command is the prefix, then the amount bytes, then the device number returned
        // by queryDeviceNo decoded from hex.
        builder.append(ByteUtils.intToBytes(onlineAmt));

        String willingTime = queryDeviceNo();

        // A null or empty device number from the backend stops the load before any init command
        // reaches the card.
        if (TextUtils.isEmpty(willingTime)) {
            throw new Exception("");
        }

        builder.append(ByteUtils.hexToBytes(willingTime));

        byte[] initKF;
        try {
            initKF = cardChannel.transmitHex(ByteUtils.toHex(builder.toByteArray()));
        } catch (ApduException e) {
            // An ISO 7816 status beginning with 61 means response data is waiting, so a follow-up
            // command fetches it; any other status is rethrown.
            if (e.getMessage().startsWith("61")) {
                initKF = cardChannel.transmitHex("");
            } else {
                throw e;
            }
        }

        HcbClient.Init4LoadData key = new HcbClient.Init4LoadData(initKF);
        try {
            HashMap<String, Object> loadData = new HashMap<>();
            loadData.put("orderNo", orderNo);
            loadData.put("cardNo", cardNo);
            loadData.put("balance", String.valueOf(key.getBalanceValue()));
            // Random value and MAC1 are padded to 4 bytes and the trace number to 2 before hex
            // encoding.
            loadData.put("randomValue", ByteUtils.toHexPadded(key.getRandom(), 4));
            loadData.put("serialNo", ByteUtils.toHexPadded(key.getTrace(), 2));
            loadData.put("tradeTime", new Date().getTime());
            loadData.put("terminateNo", terminalId);
            loadData.put("cardHistory", getChargeRecordJson());
            loadData.put("", onlineAmt);
            loadData.put("mac", ByteUtils.toHexPadded(key.getMac1(), 4));
            loadData.put("cardVersion", (int) cardVersion);

            String cmd = postLoadOrder(loadData);
            if (cmd == null || cmd.length() < 1) {
                throw new HcbClient.Apply4LoadException(cmd + "]");
            }

            byte[] execCmd;
            try {
                execCmd = cardChannel.transmitHex(cmd);
            } catch (ApduException e) {
                // A failure on the final command sets MODE_SPECIAL. MODE_NORMAL is reached only
                // after the card has accepted it.
                if (!e.getMessage().startsWith("61")) {
                    currentMode = MODE_SPECIAL;
                    throw e;
                } else {
                    execCmd = cardChannel.transmitHex("");

                }
            } catch (Exception e) {
                currentMode = MODE_SPECIAL;
                throw e;
            }

            currentMode = MODE_NORMAL;

            builder = new ByteBuilder(execCmd);

            HashMap<String, String> ret = new HashMap<>();
            ret.put("NetNodeId", merchantId);
            ret.put("TerminalId", terminalId);
            // Expected balance after the load is the pre-load balance plus onlineAmt; for example
            // 1000 and 500 give "1500".
            ret.put("balanceAf", String.valueOf(key.getBalanceValue().intValue() + onlineAmt));
            // Only the first four bytes of the card's final response go into the result, and only
            // when the slice is non-null.
            byte[] tmpData = builder.slice(0, 4);
            if (tmpData != null) {
                ret.put("", ByteUtils.toHex(tmpData));
            }
            ret.put("ChargeTrace", "");
            ret.put("CardTrace", ByteUtils.toHex(key.getTrace()));

            return ret;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Runs DepositSuetcTask synchronously and returns its content as the command string. ERROR
     * uses the error code's message when there is one and otherwise the status ordinal. Other
     * statuses use their ordinal, and a null result uses the UNKNOWN_ERROR ordinal. Every result
     * that is not OK throws Apply4LoadException.
     */
    private String postLoadOrder(HashMap<String, Object> params) throws Exception {
        boolean noError = false;
        String errorMessage = "";

        DepositSuetcTask depositTask = new DepositSuetcTask(null);
        depositTask.setParams(params);
        TaskResult result = depositTask.executeSync();

        if (result != null) {
            switch (result.getStatus()) {

                case OK:
                    noError = true;
                    errorMessage = "";
                    break;
                case ERROR:

                    errorMessage = "" + result.getStatus().ordinal();
                    ErrorCode errorCode = result.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty(errorCode.getMessage()))
                        errorMessage = errorCode.getMessage();
                    break;
                default:
                    errorMessage = "";
                    errorMessage = "" + result.getStatus().ordinal();
                    break;
            }
        } else {
            errorMessage = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (!noError) {
            throw new HcbClient.Apply4LoadException(errorMessage + ")", new Throwable(errorMessage));
        }

        return (String) result.getContent();
    }

    /**
     * Same handling as postLoadOrder for OpenCardCipherSuetcTask, but failures throw VFJException.
     */
    private String postCardInit(HashMap<String, Object> params) throws Exception {
        boolean noError = false;
        String msg = "";

        OpenCardCipherSuetcTask depositTask = new OpenCardCipherSuetcTask(null);
        depositTask.setParams(params);
        TaskResult result = depositTask.executeSync();

        if (result != null) {
            switch (result.getStatus()) {

                case OK:
                    noError = true;
                    msg = "";
                    break;
                case ERROR:

                    msg = "" + result.getStatus().ordinal();
                    ErrorCode errorCode = result.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty(errorCode.getMessage()))
                        msg = errorCode.getMessage();
                    break;
                default:
                    msg = "";
                    msg = "" + result.getStatus().ordinal();
                    break;
            }
        } else {
            msg = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (!noError) {
            throw new VFJException(msg + ")", new Throwable(msg));
        }

        return (String) result.getContent();
    }

    @Override
    public void disconnect() throws Exception {

    }

    /**
     * Only performs the Liaoning network check; no command is sent to the card.
     */
    @Override
    public final void unblockPin() throws Exception {
        // 如果卡片不是本类可以处理的辽通卡，抛出异常
        if (!CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是辽通卡");
        }
    }

    /**
     * Returns false for any card that passes the Liaoning network check.
     */
    @Override
    public boolean isPinBlocked() throws Exception {
        // 如果卡片不是本类可以处理的辽通卡，抛出异常
        if (!CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是辽通卡");
        }
        return false;
    }

    /**
     * Returns the command that callers send to reach file 0015. With save true it first reads the
     * card again and refreshes cardVersion; both callers pass false.
     */
    private String fetchCardInfo(boolean save) throws Exception {
        if (save) {
            Card15File f0015Data = new Card15File(readUserCard().getF0015());
            cardVersion = f0015Data.getCardVersion();
        }
        return  "";
    }

    /**
     * Returns the 0018 record command passed to ObuReader.readCardRecords. With refresh true it
     * first reads the card again and refreshes cardVersion.
     */
    private String fetchCardDetail(boolean refresh) throws Exception {
        if (refresh) {
            Card15File f0015Data = new Card15File(readUserCard().getF0015());
            cardVersion = f0015Data.getCardVersion();
        }
        return  "";
    }

    /**
     * Fetches the configuration value for key ln.deposit.device.no through ParamConfigTask. The
     * status handling and VFJException follow postCardInit, and the OK content is returned as it
     * stands.
     */
    private String queryDeviceNo() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("key", "ln.deposit.device.no");

        String msg;
        String data;
        boolean noError;

        ParamConfigTask depositTask = new ParamConfigTask(null);
        depositTask.setParams(params);
        TaskResult result = depositTask.executeSync();

        if (result != null) {
            switch (result.getStatus()) {

                case OK:
                    data = (String) result.getContent();
                    noError = true;
                    msg = "";
                    break;
                case ERROR:
                    noError = false;
                    data = null;
                    msg = "" + String.valueOf(result.getStatus().ordinal());
                    ErrorCode errorCode = result.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty(errorCode.getMessage()))
                        msg = errorCode.getMessage();
                    break;
                default:
                    noError = false;
                    data = null;
                    msg = "";
                    msg = "" + String.valueOf(result.getStatus().ordinal());
                    break;
            }
        } else {
            noError = false;
            data = null;
            msg = "" + String.valueOf(TaskResult.Status.UNKNOWN_ERROR.ordinal());
        }

        if (!noError) {
            throw new VFJException(msg + ")", new Throwable(msg));
        }

        return data;
    }
}
