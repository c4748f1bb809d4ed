/*
 * Runs ETC card operations over a CardChannel for cards of the GUANG_XI network: reading card
 * files and balance, writing the 0015 and 0016 files at issue time, loading money, reading
 * transaction records and changing the card's level. Construction falls back to an internal NFC
 * reader when no channel is given, and runs configure on a background task. readUserCard fills the
 * shared cardNo, cardNetNo and cardVersion from file 0015, and the write, load, record and level
 * methods check cardNetNo, so a card read must come first. Commands the handler does not build
 * itself come back from server tasks run synchronously, and each task turns a non-OK result into
 * an exception. issueCard and loadCard run on TaskExecutor and report through the CardCallback,
 * while the other methods return or throw directly.
 */
package com.solnorix.etc.guangxi;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.elvelin.utils.VFJException;
import com.synevik.gpc.TdwGenPClient2;
import com.synevik.log.Log2;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.etc.card.DepositSuetcTask;
import com.solnorix.etc.card.OpenCardCipherSuetcTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.entities.Gx001BInfo;
import com.solnorix.etc.model.entities.GxChangeLevelResult;
import com.solnorix.etc.model.entities.GxLevelInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.vfj.VehicleTypeInfo;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.etcobureader.reader.OnlyNfcReader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 广西八桂行卡的读卡、开卡写卡、圈存及升级处理
 */
public class GuangxiCardHandler extends CardHandleClient {
    /**
     * Used both as the Android log tag and as the source label handed to ErrorReporter.
     */
    public static final String tag = GuangxiCardHandler.class.getSimpleName();
    /**
     * Card application version from file 0015, refreshed by every readUserCard call. Until a card
     * has been read, getVerifyPinApdu and checkCardVersionCopy compare the initial 16 against 64.
     * Because this is a signed byte, a stored 0x90 reads as -112 and so counts as below 64.
     */
    private byte cardVersion = 16;
    /**
     * Hex network number from file 0015, and null until the first read. Since equals(null) is
     * false, each guarded method throws until readUserCard has run on a card of the GUANG_XI
     * network.
     */
    private String cardNetNo;

    /**
     * Set by setCallback and cleared by stopReading. The background runnables in issueCard and
     * loadCard check it for null before each call, so a cleared callback just drops their results.
     */
    private com.solnorix.etc.vfj.CardCallback listener;
    public final int modeFirst = 0;
    public final int modeSecond = 1;
    public final int modeThird = 2;

    /**
     * Handle of the background configuration started in initReader.
     */
    private AsyncTask<Void, Void, Void> initTask;

    /**
     * The channel may be null here. initReader then swaps in the internal NFC reader and starts
     * the background configure, so the constructor returns before configure has run.
     */
    public GuangxiCardHandler(Context context, CardChannel cardChannel) throws Exception {
        super(context, cardChannel);
        this.cardChannel = cardChannel;
        initReader(context);
    }

    /**
     * configure runs asynchronously. terminalId and merchantId, which prepareCharge uses, are
     * therefore set only once that task has finished.
     */
    @Override
    protected void initReader(Context context) throws Exception {
        // 未指定读卡器时使用内部NFC读卡器
        if (cardChannel == null) {
            OnlyNfcReader reader = new OnlyNfcReader();
            cardChannel = reader;

            // The reader type is recorded in the cache only when the internal NFC reader is
            // substituted. A caller-supplied channel leaves the entry as it was.
            com.storage.cache.CacheStore.put("ReaderType", CardHandleClient.ReaderType.POS_NFC.getDisplayText());
        }
        // 在后台线程中初始化VFJ配置
        initTask = com.solnorix.async.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Terminal and merchant numbers are looked up inside the background task, so the
                // lookup does not block the constructor.
                String tNo = com.solnorix.etc.model.TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String nNo = com.solnorix.etc.model.TerminalNumberModel.getDeviceInfo().getMerchantNo();
                try {
                    // host, timeout, retryCount, sequenceNo and operatorId are inherited fields.
                    // Whatever values they hold when this task runs are the ones passed on.
                    configure(host, timeout, tNo, nNo, retryCount, sequenceNo, cardChannel, operatorId);

                    ErrorReporter.reportMessage(tNo);
                } catch (Exception e) {
                    ErrorReporter.reportShanxiException(e, "InitVfjSDK", tag);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces any earlier callback; only one listener is held at a time.
     */
    @Override
    public void setCallback(com.solnorix.etc.vfj.CardCallback callback) {
        listener = callback;
    }

    /**
     * Only drops the callback. A running issueCard or loadCard task carries on, and its null
     * checks make it finish without reporting.
     */
    @Override
    public void stopReading() {
        listener = null;
    }

    /**
     * Uses the same card traffic as readUserCard(true), which also refreshes cardNo, cardNetNo and
     * cardVersion.
     */
    @Override
    public UserCard readUserCard2() throws Exception {
        return readUserCard(true);
    }

    /**
     * Returns at once and does the work on TaskExecutor. It reads the card and edits the parsed
     * 0015 and 0016 records with the OpenCardInfo values. It then runs three updateCardFile rounds
     * in a fixed order: 0015 with mode 0, 0016 with mode 1, then a third round with mode 2. All
     * three rounds share one params map of server fields.
     */
    @Override
    public void issueCard(final OpenCardInfo card) {
        com.solnorix.async.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This read sets cardNetNo, which each updateCardFile call below checks. It
                    // also supplies the current 0015 and 0016 contents that are edited.
                    UserCard userCard = readUserCard(true);
                    com.solnorix.etc.carddata.Card15File oCard = new com.solnorix.etc.carddata.Card15File(userCard.getF0015());
                    HashMap<String, Object> params = new HashMap<>();
                    // Same card number format that readUserCard keeps in cardNo: hex of the
                    // network number followed by the card serial.
                    String cardNo = ByteUtils.toHexString(oCard.getNetNo()) + oCard.getCardSerial();
                    // 卡号
                    params.put("cardNo", cardNo);

                    // 车牌号码
                    params.put("licenseTag", card.getMotorCard());
                    // 车牌颜色
                    params.put("licenseColor", card.getColor());

                    // 车型
                    int motorType = card.getMotorType();
                    // 车牌号码
                    oCard.setPlateNumber(card.getMotorCard());
                    // 用户类型
                    oCard.setUserType((byte) card.getUserType());
                    // 车牌颜色
                    oCard.setPlateColor(String.valueOf(card.getColor()));


                    // 车辆种类
                    VehicleTypeInfo veType = getVehicleTypeInfo(motorType, card.getCapacity());
                    // 车辆种类
                    oCard.setVehicleClass(veType.veTypeString);
                    // 车辆种类
                    params.put("vehicleClass", veType.veTypeInt);

                    // 生效日期
                    Date dateStart = getOpenCardBeginDate();
                    // Moves the start to midnight in the device's default time zone, using the
                    // deprecated Date setters. The same Date object is mutated again below for the
                    // end date.
                    dateStart.setHours(0);
                    dateStart.setMinutes(0);
                    dateStart.setSeconds(0);
                    params.put("", dateStart.getTime());
                    // The card stores the start as a compactDayFormat string, while the server
                    // gets the millisecond value.
                    oCard.setStartDate(com.solnorix.etc.constanct.DateFormats.compactDayFormat.format(dateStart));
                    // 卡有效截止日期

                    dateStart.setYear(dateStart.getYear() + 10);
                    // dateStart now holds the start moved ten years ahead by setYear, so the end
                    // is that date less 30 days of 24 hours. The int product 3600*24*30 =
                    // 2,592,000 fits, then the multiply by 1000L gives 2,592,000,000 ms as a long.
                    // A start at midnight on some day thus ends at midnight thirty days before
                    // that day ten years later.
                    Date dateEnd = new Date(dateStart.getTime() - 3600 * 24 * 30 * 1000L);
                    params.put("dateEnd", dateEnd.getTime());
                    oCard.setEndDate(com.solnorix.etc.constanct.DateFormats.compactDayFormat.format(dateEnd));

                    params.put("cardNo", cardNo);
                    params.put("customName", card.getAccountName());
                    // 证件类型
                    params.put("idType", 0);
                    params.put("idCard", card.getCredentialNo());


                    // 账户信息（0016文件）
                    com.solnorix.etc.carddata.AccountRecord oAccount = new com.solnorix.etc.carddata.AccountRecord(userCard.getF0016());
                    // 开户人姓名
                    oAccount.setHolderName(card.getAccountName());

                    // 证件类型
                    oAccount.setIdType(0);
                    // 证件号码
                    oAccount.setIdNumber(card.getCredentialNo());


                    // 更新0015
                    updateCardFile("0015", params, oCard.toBytes(), 0);

                    // 更新0016
                    updateCardFile("0016", params, oAccount.toBytes(), 1);

                    // The third round passes the fileId literal that updateCardFile tests first.
                    // The server reply is therefore parsed as Gx001BInfo and sent to the card as
                    // two commands.
                    updateCardFile("", params, oAccount.toBytes(), 2);

                    // Re-reading after all three rounds lets the callback see the card as written,
                    // not the pre-write copy.
                    if (listener != null) {
                        listener.onCardRead(readUserCard(true));
                    }
                } catch (Exception ex) {
                    // Failures here go to onProgress with the exception text, not to onFailure as
                    // in loadCard. A round that throws stops the later rounds, so the card can
                    // keep the writes of earlier rounds only.
                    if (listener != null) {
                        listener.onProgress(ex.toString());
                    }

                    ErrorReporter.reportShanxiException(ex, "WriteCard", tag);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns at once and runs on TaskExecutor. It reads the card to refresh the shared fields,
     * runs prepareCharge, then reads the charge records and delivers the result map via onData.
     * Any failure ends in onFailure after a best-effort record read.
     */
    @Override
    public void loadCard(final int amount, final String orderNo) throws Exception {
        com.solnorix.async.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    readCardInfo();

                    // 读取卡内钱包
                    readUserCard(true);
                    // Stays null when prepareCharge fails with SocketPrepareException. That is how
                    // the block below skips onData after onFailure has already been sent.
                    Map<String, String> map = null;

                    try {
                        // prepareCharge uses the cardNetNo, cardNo and cardVersion just refreshed
                        // by readUserCard(true). The post-load record read runs only when
                        // prepareCharge returned without throwing.
                        map = prepareCharge(amount, orderNo);
                        // 读取卡充值记录
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {
                        // A SocketPrepareException is handled here, not in the outer catch. If
                        // readChargeRecords itself throws, the outer catch sends onFailure with
                        // that exception instead.
                        e.printStackTrace();
                        readChargeRecords();
                        if (listener != null) {
                            listener.onFailure(e);
                        }
                    }

                    if (map != null) {
                        for (String key : map.keySet()) {
                            // Each result entry is logged before the map is delivered.
                            com.solnorix.utils.Logger.log("[" + key + "]:" + map.get(key));
                        }

                        if (listener != null) {
                            // onData gets the map built by prepareCharge, including the locally
                            // computed balanceAf.
                            listener.onData(map);
                        }
                    }
                } catch (Exception e) {
                    // The record read sits in its own try, so a second failure is only printed and
                    // the original exception still reaches onFailure.
                    try {
                        readChargeRecords();
                    } catch (Exception ex) {
                        ex.printStackTrace();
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
     * Stores the channel and the terminal and merchant ids that later card and server steps use.
     */
    public void configure(String host, int timeout, String terminalId, String merchantId, int retryCount, int sequenceNo, com.elvelin.gz.hcb.CardChannel cardChannel, String operatorId)
            throws Exception {
        // Registers the file identifiers in the inherited properties map, each mapped to itself.
        properties.put("0015", "0015");
        properties.put("0016", "0016");
        properties.put("0019", "0019");
        properties.put("", "");

        // initReader passes the handler's current channel, so after construction this reassigns
        // the same object.
        this.cardChannel = cardChannel;
        // prepareCharge turns terminalId into command bytes with ByteUtils.hexToBytes and also
        // sends it to the server, so it must be a hex string. merchantId is only echoed in the
        // load result as NetNodeId.
        this.terminalId = terminalId;
        this.merchantId = merchantId;

        Log2.logDebug("");
        Log2.logDebug("");
    }

    /**
     * Sends a fixed command sequence in order and builds a UserCard from the responses:
     * application selection, then 0019, the version command, 0015, a record read and the balance.
     * Files 0016 and 0017 are not read; zero-filled buffers of 70 and 12 bytes take their places.
     * The 0015 parse then updates cardNo, cardNetNo and cardVersion, which the guarded methods
     * rely on.
     */
    @Override
    public UserCard readUserCard() throws Exception {
        // 选择应用
        cardChannel.transmitHex("");
        // 读0019
        byte[] buf0019 = cardChannel.transmitHex("");
        // version
        cardChannel.transmitHex("");
        // 读0015
        byte[] buf0015 = cardChannel.transmitHex("");
        // 账户信息文件（未读取）
        byte[] buf0016 = new byte[70];
        // 通行状态信息文件（未读取）
        byte[] buf0017 = new byte[12];
        // 读卡记录
        byte[] bufRecord = cardChannel.transmitHex("");
        // 读卡余额
        byte[] buf5F88 = cardChannel.transmitHex("");

        // 解析卡网络编号和版本
        com.solnorix.etc.carddata.Card15File card15File = new com.solnorix.etc.carddata.Card15File(buf0015);
        // For network number bytes 0x12 0x34 and serial string S this gives "1234" followed by S.
        // cardNetNo keeps just the "1234" part.
        cardNo = ByteUtils.toHexString(card15File.getNetNo())
                + card15File.getCardSerial();
        cardNetNo = ByteUtils.toHexString(card15File.getNetNo());
        cardVersion = card15File.getVersion();
        // The balance is ByteUtils.bytesToInt applied to the raw balance response.
        return new UserCard(buf0015, buf0019, buf0016, buf0017, bufRecord, ByteUtils.bytesToInt(buf5F88));
    }

    /**
     * Same command sequence and shared-state updates as readUserCard(). The callers in this class
     * (issueCard, loadCard, readUserCard2) pass true.
     */
    @Override
    public UserCard readUserCard(boolean isReponserver) throws Exception {
        // 选择应用
        cardChannel.transmitHex("");
        // 读0019
        byte[] buf0019 = cardChannel.transmitHex("");
        // version
        cardChannel.transmitHex("");
        // 读0015
        byte[] buf0015 = cardChannel.transmitHex("");
        // 账户信息文件（未读取）
        byte[] buf0016 = new byte[70];
        // 通行状态信息文件（未读取）
        byte[] buf0017 = new byte[12];
        // 读卡记录
        byte[] bufRecord = cardChannel.transmitHex("");
        // 读卡余额
        byte[] buf5F88 = cardChannel.transmitHex("");

        // 解析卡网络编号和版本
        com.solnorix.etc.carddata.Card15File card15File = new com.solnorix.etc.carddata.Card15File(buf0015);
        // Same field updates as readUserCard(), so either overload prepares the guarded methods.
        cardNo = ByteUtils.toHexString(card15File.getNetNo())
                + card15File.getCardSerial();
        cardNetNo = ByteUtils.toHexString(card15File.getNetNo());
        cardVersion = card15File.getVersion();
        UserCard userCard = new UserCard(buf0015, buf0019, buf0016, buf0017, bufRecord, ByteUtils.bytesToInt(buf5F88));
        if (isReponserver) {
            String card15File2 = ByteUtils.toHexString(buf0015);
            String card16File = String.valueOf(ByteUtils.bytesToInt(buf5F88));
            HashMap<String, Object> params = new HashMap<>();
            params.put("CardNo", this.cardNo);
            params.put("Balance", card16File);
            params.put("", card15File2);
            params.put("", ByteUtils.toHexString(buf0019));
            params.put("", ByteUtils.toHexString(bufRecord));
        }
        return userCard;
    }

    /**
     * Requires an earlier card read. It selects and verifies with the command chosen from the
     * cached cardVersion. An ObuReader that supports fast reading then fetches count records with
     * key02; otherwise up to 50 records are read one command each and returned concatenated.
     */
    @Override
    public byte[] readTransactionRecords(int count) throws Exception {
        if (!CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNetNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u516b\u6842\u901a\u5361");
        }

        cardChannel.transmitHex("");
        // false means the version cached by the last read decides the command; the card is not
        // re-read here.
        String verifyPinApdu = getVerifyPinApdu(false);
        // key02 is passed only to the OBU fast path below.
        String key02 = checkCardVersionCopy(false);
        try {
            cardChannel.transmitHex(verifyPinApdu);
        } catch (ApduException e) {
            // The config default is the string true, so only an explicit false rethrows. Any other
            // value lets the verification be retried once.
            if ("false".equals(com.solnorix.etc.utils.PluginConfigHelper.getConfig("etc_4501_switch_pin", "true"))) {
                // 不忽略此异常，直接抛出
                throw e;
            }
            if ("".equals(verifyPinApdu)) {
                verifyPinApdu = "";
                key02 = "";
                cardChannel.transmitHex("");
            } else if ("".equals(verifyPinApdu)) {
                verifyPinApdu = "";
                key02 = "";
            }
            // This retry is outside any catch, so a second failure propagates to the caller.
            cardChannel.transmitHex(verifyPinApdu);
        }

        // The fast path is taken before the count check, so the limit of 50 applies only to the
        // record-by-record loop.
        if (cardChannel instanceof ObuReader) {
            ObuReader obuReader = (ObuReader) cardChannel;
            if (obuReader.supportsFastRead()) {
                return obuReader.readCardRecords(count, key02);
            }
        }

        // A count of 51 throws here. A count of 0 or below skips the loop entirely.
        if (count > 50) {
            throw new Exception("\u8bb0\u5f55\u957f\u5ea6\u4e0d\u5141\u8bb8\u8d85\u8fc750[" + count + "]");
        }

        ByteBuilder bsBuilder = new ByteBuilder();
        // Responses are appended back to back in read order, with no separators.
        for (int i = 0; i < count; i++) {
            try {
                byte[] buf = {};
                byte[] rspdata = cardChannel.transmitHex(ByteUtils.toHexString(buf));
                bsBuilder.append(rspdata);
            } catch (ApduException e) {
                Log2.logDebug(e.getMessage());
                if (e.getMessage().equalsIgnoreCase("")) {
                    break;
                } else {
                    throw e;
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return bsBuilder.toBytes();
    }

    /**
     * Runs one server-assisted write of one card file. It gets a response from the card for the
     * chosen file and sends it to postVfjRequest as randomValue, along with the mode as type and
     * the new content as data. The server reply is then sent to the card.
     */
    private void updateCardFile(String fileId, HashMap<String, Object> params, byte[] data, int mode) throws Exception {

        if (!CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNetNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u516b\u6842\u884c\u5361");
        }
        com.solnorix.utils.Logger.logWithTag(tag, "updateCardFile:" + fileId);
        byte[] apudData;
        String cmdData;

        // The branches differ only in the card commands used to get the response for the server.
        // Any fileId besides the tested ones, including 0015, takes the last branch.
        if ("".equalsIgnoreCase(fileId)) {
            // 读取001B准备指令
            cardChannel.transmitHex("");

            byte[] buf = cardChannel.transmitHex("");
            apudData = buf;
        } else if ("0016".equalsIgnoreCase(fileId)) {
            cardChannel.transmitHex("");
            byte[] buf = cardChannel.transmitHex("");
            apudData = buf;
        } else {
            // 选择0015文件
            cardChannel.transmitHex("");

            // 读取0015准备指令
            byte[] buf = cardChannel.transmitHex("");
            apudData = buf;
        }

        // issueCard reuses one params map for all rounds. randomValue, type and data are
        // overwritten on each call, while the map's other entries are sent again each time.
        params.put("randomValue", ByteUtils.toHexString(apudData));
        // mode reaches the server as type; issueCard passes 0, 1 and 2 for its three rounds.
        params.put("type", mode);
        cmdData = ByteUtils.toHexString(data);
        if ("0015".equalsIgnoreCase(fileId)) {
            String updateCmd = "" + ByteUtils.toHexString(new byte[]{
                    (byte) (cmdData.length() / 2 + 4)}) + cmdData;
        } else if ("0016".equalsIgnoreCase(fileId)) {
            String updateCmd = "" + ByteUtils.toHexString(new byte[]{
                    (byte) (cmdData.length() / 2 + 4)}) + cmdData;
        }
        params.put("data", cmdData);

        // Blocks on the network; issueCard calls this from its TaskExecutor runnable. A non-OK
        // server result arrives as a VFJException, not as a null.
        String cmd = postVfjRequest(params);
        Log.i(tag, cmd);

        // An OK result whose content is null or empty is still rejected here, before anything is
        // sent to the card.
        if (cmd == null || cmd.length() < 1) {
            throw new Exception("" + cmd);
        }

        // Only the branch tested first above expects a JSON Gx001BInfo reply; the other files get
        // a ready command hex string.
        if ("".equalsIgnoreCase(fileId)) {
            // 001b
            Gx001BInfo info = (Gx001BInfo) com.solnorix.json.JsonUtils.getInstance().fromJson(cmd,
                    new TypeToken<Gx001BInfo>() {
                    }.getType());
            // Both mac2 and fileData must be non-empty. The exception text includes the raw reply.
            if (info == null
                    || TextUtils.isEmpty(info.mac2)
                    || TextUtils.isEmpty(info.fileData)) {
                throw new Exception("\u516b\u6842\u884copen-card-cipher-suetc 001b\u6307\u4ee4\u5f02\u5e38(" + cmd + ")");
            }
            // mac2 is sent before fileData. The second command is not sent if the first one
            // throws.
            cardChannel.transmitHex(""
                    + info.mac2);
            cardChannel.transmitHex(""
                    + info.fileData);

        } else {
            // For 0015 and 0016 the server reply is already the complete command hex, and it goes
            // to the card unchanged.
            cardChannel.transmitHex(cmd);
        }
    }

    /**
     * Load step used by loadCard. It verifies, sends the load initialisation with amount and
     * terminalId, and passes the card's reply to the server for a load command. It then sends that
     * command and returns a result map. It needs a previous read for cardNetNo, cardNo and
     * cardVersion, and configure for terminalId and merchantId.
     */
    public Map<String, String> prepareCharge(int amount, String orderNo) throws Exception {
        if (!CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNetNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u516b\u6842\u884c\u5361");
        }

        // currentMode ends as MODE_TEST if anything fails before the load command, MODE_SPECIAL if
        // the load command fails, and MODE_NORMAL once the load command succeeds.
        currentMode = MODE_TEST;
        cardChannel.transmitHex("");

        String verifyPinApdu = getVerifyPinApdu(false);
        try {
            cardChannel.transmitHex(verifyPinApdu);
        } catch (ApduException e) {
            if ("false".equals(com.solnorix.etc.utils.PluginConfigHelper.getConfig("etc_4501_switch_pin", "true"))) {
                // 不忽略此异常，直接抛出
                throw e;
            }
            if ("".equals(verifyPinApdu)) {
                verifyPinApdu = "";
            } else if ("".equals(verifyPinApdu)) {
                verifyPinApdu = "";
            }
            cardChannel.transmitHex(verifyPinApdu);
        }

        ByteBuilder buffer2 = new ByteBuilder(new byte[]{});
        // Command data for the load initialisation: the amount bytes from ByteUtils.intToBytes,
        // followed by the terminalId bytes.
        buffer2.append(ByteUtils.intToBytes(amount));
        buffer2.append(ByteUtils.hexToBytes(terminalId));

        byte[] cardRspData2 = null;
        try {
            cardRspData2 = cardChannel.transmitHex(ByteUtils
                    .toHexString(buffer2.toBytes()));
        } catch (ApduException e) {
            // ISO 7816 status 61xx means response data is waiting. It is collected with a separate
            // command instead of being treated as an error.
            if (e.getMessage().startsWith("61")) {
                // 使用GET RESPONSE
                cardRspData2 = cardChannel.transmitHex("");
            } else {
                throw e;
            }
        }

        // Init4LoadData splits the initialisation response into balance, trace, version,
        // algorithm, random and MAC1, which feed the server request.
        HcbClient.Init4LoadData apduRspData = new HcbClient.Init4LoadData(cardRspData2);

        try {

            HashMap<String, Object> params = new HashMap<>();

            String cardhData = "";
            cardhData += ByteUtils.toPaddedHex(apduRspData.getBalance(), 4);
            cardhData += ByteUtils.toPaddedHex(apduRspData.getTrace(), 2);
            cardhData += ByteUtils.toPaddedHex(new byte[]{apduRspData
                    .getVersion()}, 1);
            cardhData += ByteUtils.toPaddedHex(new byte[]{apduRspData
                    .getAlgorithm()}, 1);
            cardhData += ByteUtils.toPaddedHex(apduRspData.getRandom(), 4);
            cardhData += ByteUtils.toPaddedHex(apduRspData.getMac1(), 4);

            // The server request carries the pre-load balance, random, trace and MAC1 from the
            // initialisation. It adds the order number, card number, terminal id, current time in
            // milliseconds and the charge history.
            params.put("orderNo", orderNo);
            params.put("cardNo", cardNo);
            params.put("balance", String.valueOf(apduRspData
                    .getBalanceValue()));
            params.put("randomValue", ByteUtils.toPaddedHex(apduRspData
                            .getRandom(), 4));
            params.put("serialNo", ByteUtils.toPaddedHex(apduRspData
                    .getTrace(), 2));
            params.put("tradeTime",
                    new Date().getTime());
            params.put("terminateNo",
                    terminalId);
            params.put("cardHistory", getChargeRecordJson());
            params.put("", amount);
            params.put("mac",
                    ByteUtils.toPaddedHex(apduRspData.getMac1(), 4));

            // Blocks until the deposit task finishes. A non-OK result arrives as
            // Apply4LoadException, and the OK content is the hex command for the card.
            String loadData = postLoadRequest(params);

            // Empty OK content is also turned into Apply4LoadException, so nothing is sent to the
            // card.
            if (loadData == null || loadData.length() < 1) {
                throw new HcbClient.Apply4LoadException(""
                        + loadData + "]");
            }

            byte[] buf;
            try {
                buf = cardChannel.transmitHex(loadData);
            } catch (ApduException e) {
                // Same 61xx handling as for the initialisation. Any other exception marks
                // MODE_SPECIAL before it is rethrown.
                if (e.getMessage().startsWith("61")) {
                    // 使用GET RESPONSE
                    buf = cardChannel.transmitHex("");
                } else {
                    currentMode = MODE_SPECIAL;
                    throw e;
                }
            } catch (Exception e) {
                currentMode = MODE_SPECIAL;
                throw e;
            }
            // Set only after the card has answered the load command.
            currentMode = MODE_NORMAL;

            ByteBuilder readData = new ByteBuilder(buf);

            Map<String, String> map = new HashMap<String, String>();
            map.put("NetNodeId", merchantId);
            map.put("TerminalId", terminalId);
            // The post-load balance is computed locally as the initialisation balance plus amount,
            // not read back from the card. A balance of 1000 and an amount of 500 give "1500".
            map.put("balanceAf", String
                    .valueOf(apduRspData.getBalanceValue() + amount));
            byte[] bs = readData.subBytes(0, 4);
            if (bs != null) {
                map.put("", ByteUtils.toHexString(bs));
            }

            map.put("ChargeTrace", "");
            // CardTrace is the trace from the initialisation response, taken before the load.
            map.put("CardTrace", ByteUtils
                    .toHexString(apduRspData.getTrace()));
            return map;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 提交圈存初始化数据并获取圈存指令
     */
    private String postLoadRequest(final HashMap<String, Object> postString)
            throws Exception {
        String result = "";
        boolean status = false;
        // executeSync blocks the calling thread; loadCard reaches this through prepareCharge on
        // its background runnable.
        DepositSuetcTask loginTask = new DepositSuetcTask(null);
        loginTask.setParams(postString);

        // 同步执行
        TaskResult taskResult = loginTask.executeSync();

        String errorCode = "";
        // OK keeps the content. ERROR uses the ErrorCode message when it is non-empty, otherwise
        // the status ordinal. Any other status gives its ordinal, and a null TaskResult gives the
        // UNKNOWN_ERROR ordinal.
        if (taskResult != null) {
            switch (taskResult.getStatus()) {
                case OK:
                    status = true;
                    break;
                case ERROR:
                    result = "" + taskResult.getStatus().ordinal();
                    ErrorCode error = taskResult.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = "" + taskResult.getStatus().ordinal();
                    break;
            }
        } else {
            result = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (status) {
            // The content is cast to String and returned as the load command for the card.
            errorCode = (String) taskResult.getContent();
        } else {
            // The chosen text goes both into the message and into a plain Throwable cause.
            throw new HcbClient.Apply4LoadException(""
                    + String.valueOf(result) + ")", new Throwable(result));
        }
        return errorCode;
    }

    /**
     * 获取开卡写卡指令
     */
    private String postVfjRequest(final HashMap<String, Object> postString)
            throws Exception {
        String result = "";
        boolean status = false;
        // Same synchronous status handling as postLoadRequest, but with OpenCardCipherSuetcTask
        // and a VFJException on failure. The String content is a command hex string or Gx001BInfo
        // JSON, as updateCardFile expects.
        OpenCardCipherSuetcTask loginTask = new OpenCardCipherSuetcTask(null);
        loginTask.setParams(postString);

        // 同步执行
        TaskResult taskResult = loginTask.executeSync();

        String errorCode = "";
        if (taskResult != null) {
            switch (taskResult.getStatus()) {
                case OK:
                    status = true;
                    break;
                case ERROR:
                    result = "" + taskResult.getStatus().ordinal();
                    ErrorCode error = taskResult.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = "" + taskResult.getStatus().ordinal();
                    break;
            }
        } else {
            result = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (status) {
            errorCode = (String) taskResult.getContent();
        } else {
            throw new VFJException(""
                    + String.valueOf(result) + ")", new Throwable(result));
        }
        return errorCode;
    }

    /**
     * Apart from the network check, this sends nothing to the card; for a matching card it returns
     * normally.
     */
    @Override
    public final void unblockPin() throws Exception {
        if (!CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNetNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u516b\u6842\u884c\u5361");
        }
    }

    /**
     * Performs only the network check and then reports false; the card is not queried.
     */
    @Override
    public boolean isPinBlocked() throws Exception {
        if (!CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNetNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u516b\u6842\u884c\u5361");
        }

        return false;
    }

    /**
     * Empty body: the card channel is not closed or released here.
     */
    @Override
    public void disconnect() throws Exception {

    }

    /**
     * 按卡片版本取校验指令
     */
    private String getVerifyPinApdu(boolean isRead) throws Exception {
        // Both callers in this class pass false, so the version cached by the last readUserCard
        // decides. Passing true would first re-read the card and refresh cardVersion.
        if (isRead) {

            UserCard oUserCard = readUserCard();
            cardVersion = new com.solnorix.etc.carddata.Card15File(oUserCard.getF0015()).getVersion();
        }
        String code = "";
        // As a signed byte, versions 0x00 to 0x3F and 0x80 to 0xFF (negative values) take the
        // first branch. Versions 0x40 to 0x7F take the second.
        if (cardVersion < 64) {
        } else if (cardVersion >= 64) {
        } else {
            throw new Exception("\u4e0d\u652f\u6301\u8be5\u7248\u672c\u7684\u5361\u7247:" + ByteUtils.toHexString(new byte[]{cardVersion}));
        }
        return code;
    }

    /**
     * 按卡片版本取读记录指令
     */
    private String checkCardVersionCopy(boolean isRead) throws Exception {
        // Picks the same version branches as getVerifyPinApdu. Its result becomes key02 for the
        // OBU fast record read.
        if (isRead) {
            UserCard oUserCard = readUserCard();
            cardVersion = new com.solnorix.etc.carddata.Card15File(oUserCard.getF0015()).getVersion();
        }
        String code = "";
        if (cardVersion < 64) {
        } else if (cardVersion >= 64) {
        } else {
            throw new Exception("\u4e0d\u652f\u6301\u8be5\u7248\u672c\u7684\u5361\u7247:" + ByteUtils.toHexString(new byte[]{cardVersion}));
        }
        return code;
    }

    /**
     * Level change in two flows. When isPayed, the server is asked whether the order can be
     * upgraded, and the card is written only for status 2; errors become a false result. Otherwise
     * the server is asked to start the change, the write follows, and errors are thrown. Both
     * flows first check the card's special state and report success without writing when it is
     * set.
     */
    @Override
    public GxChangeLevelResult changeLevel(String orderNo, boolean isPayed) throws Exception {
        if (!CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNetNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u516b\u6842\u884c\u5361");
        }


        GxChangeLevelResult instance = new GxChangeLevelResult();
        // Stays false unless a branch below sets it.
        instance.result = false;

        if (isPayed) {
            try {
                // A card already in the special state counts as success, without a write or any
                // server call.
                if (isSpecialCardState()) {
                    instance.result = true;
                    instance.info = "";
                } else {
                    // orderNo is sent to the server under the key cardNo. Only status "2" leads to
                    // a write, using the server's reqId. Any other status, or a null info, leaves
                    // result false without an exception.
                    GxLevelInfo info2 = queryChangeLevel(orderNo);
                    if (info2 != null
                            && "2".equals(info2.status)) {
                        instance.result = writeCardRecords(orderNo,
                                info2.reqId);
                        instance.info = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                instance.info = "";
            }
        } else {
            // The unpaid path is not wrapped in try, so a failure in postChangeLevel or
            // writeCardRecords propagates instead of giving a false result.
            if (isSpecialCardState()) {
                instance.result = true;
                instance.info = "";
            } else {
                instance.info = "";
                // postChangeLevel returns the reqId that writeCardRecords sends with each write
                // request.
                instance.result = writeCardRecords(orderNo,
                        postChangeLevel(orderNo));
                instance.info = "";
            }

        }
        return instance;
    }

    /**
     * 特殊卡
     */
    private boolean isSpecialCardState() throws Exception {
        // The network check sits outside the try and throws. Card errors inside the try are turned
        // into false.
        if (!CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(cardNetNo)) {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u516b\u6842\u884c\u5361");
        }

        try {
            cardChannel.transmitHex("");

            byte[] buf = cardChannel.transmitHex("");

            ByteBuilder bsBuilder = new ByteBuilder(buf);
            int length = buf.length;
            // True only for a response longer than 20 bytes whose byte at offset 19 is 0x02. A
            // 21-byte response with 0x02 there gives true; a 20-byte one gives false.
            if (length > 20
                    && "02".equals(ByteUtils.toHexString(bsBuilder
                    .subBytes(19, 1)))) {
                return true;
            }
        } catch (Exception e) {

            // Card errors are printed and read as not special, so changeLevel goes on to the
            // server path.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Two server round trips. First, the card's response goes to sendWrite001b and the two
     * returned commands are sent. Then a second card response goes to sendWrite0015 and the single
     * returned command is sent, and finally confirmLevel informs the server. Each step throws on
     * failure, so the card can keep the first write without the second.
     */
    private boolean writeCardRecords(String orderNo, String reqId) throws Exception {
        cardChannel.transmitHex("");

        byte[] buf = cardChannel.transmitHex("");
        String apudata = ByteUtils.toHexString(buf);
        Gx001BInfo info = sendWrite001b(orderNo, reqId, apudata);
        // An empty mac2 or fileData stops the method before either command is sent.
        if (info == null || info.mac2.length() < 1
                || info.fileData.length() < 1) {
            throw new Exception("gxWrite001b"
                    + "\u5199\u5361\u6307\u4ee4\u4e3a\u7a7a["
                    + info.mac2
                    + "&"
                    + info.fileData + "]");
        }

        // mac2 goes to the card before fileData.
        cardChannel.transmitHex(""
                + info.mac2);
        cardChannel.transmitHex(""
                + info.fileData);

        // The second card response is read only after both first-write commands have succeeded.
        byte[] buf2 = cardChannel.transmitHex("");
        String apudata2 = ByteUtils.toHexString(buf2);
        apudata2 = sendWrite0015(orderNo, reqId, apudata2);

        // A null or empty reply is rejected before the second write.
        if (apudata2 == null || apudata2.length() < 1) {
            throw new Exception("gxWrite0015"
                    + "\u5199\u5361\u6307\u4ee4\u4e3a\u7a7a["
                    + apudata2 + "]");
        }
        cardChannel.transmitHex(apudata2);

        // 确认升级等级成功
        confirmLevel(orderNo, reqId);

        // Reached only after confirmLevel has succeeded. Every failure throws, so this method
        // never returns false.
        return true;
    }

    /**
     * Sends the order number under the key cardNo through ChangeLevelTask, using the status
     * handling of postLoadRequest. It returns the String content, which changeLevel uses as reqId.
     */
    private String postChangeLevel(final String postString)
            throws Exception {
        String result = "";
        final HashMap<String, Object> params = new HashMap<>();
        params.put("cardNo", postString);
        boolean status = false;
        ChangeLevelTask loginTask = new ChangeLevelTask(null);
        loginTask.setParams(params);

        // 同步执行
        TaskResult taskResult = loginTask.executeSync();

        String errorCode = "";
        if (taskResult != null) {
            switch (taskResult.getStatus()) {
                case OK:
                    status = true;
                    break;
                case ERROR:
                    result = "" + taskResult.getStatus().ordinal();
                    ErrorCode error = taskResult.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = "" + taskResult.getStatus().ordinal();
                    break;
            }
        } else {
            result = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (status) {
            errorCode = (String) taskResult.getContent();
        } else {
            throw new Exception("gx-change-level(" + String.valueOf(result) + ")",
                    new Throwable(result));
        }
        return errorCode;
    }

    /**
     * Sends the order number under the key cardNo through CanChangeLevelTask and returns the
     * GxLevelInfo content, which may be null. changeLevel handles the null case and reads status
     * and reqId.
     */
    private GxLevelInfo queryChangeLevel(String orderNo)
            throws Exception {
        // 查询升级信息
        final HashMap<String, Object> params = new HashMap<>();
        params.put("cardNo", orderNo);
        boolean status = false;
        String result = "";
        GxLevelInfo errorCode = null;
        CanChangeLevelTask loginTask = new CanChangeLevelTask(null);
        loginTask.setParams(params);

        // 同步执行
        TaskResult taskResult = loginTask.executeSync();

        if (taskResult != null) {
            switch (taskResult.getStatus()) {
                case OK:
                    status = true;
                    break;
                case ERROR:
                    result = "" + taskResult.getStatus().ordinal();
                    ErrorCode error = taskResult.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = "" + taskResult.getStatus().ordinal();
                    break;
            }
        } else {
            result = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (status) {
            errorCode = (GxLevelInfo) taskResult.getContent();
        } else {
            throw new Exception("gx-can-change-level(" + String.valueOf(result) + ")",
                    new Throwable(result));
        }
        return errorCode;
    }

    /**
     * initStr carries the hex of the card's response. The returned Gx001BInfo supplies the mac2
     * and fileData commands that writeCardRecords sends.
     */
    private Gx001BInfo sendWrite001b(String postString,
                                     String postString2, String initString) throws Exception {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cardNo", postString);
        params.put("reqId", postString2);
        params.put("initStr", initString);
        boolean status = false;
        String result = "";
        Gx001BInfo errorCode = null;

        ChangeLevelWrite001bTask loginTask = new ChangeLevelWrite001bTask(null);
        loginTask.setParams(params);

        // 同步执行
        TaskResult taskResult = loginTask.executeSync();

        if (taskResult != null) {
            switch (taskResult.getStatus()) {
                case OK:
                    status = true;
                    break;
                case ERROR:
                    result = "" + taskResult.getStatus().ordinal();
                    ErrorCode error = taskResult.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = "" + taskResult.getStatus().ordinal();
                    break;
            }
        } else {
            result = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (status) {
            errorCode = (Gx001BInfo) taskResult.getContent();
        } else {
            throw new Exception("write-001b(" + String.valueOf(result) + ")",
                    new Throwable(result));
        }
        return errorCode;

    }

    /**
     * Returns the hex command for the second write. A null or empty reply passes through here and
     * is rejected by writeCardRecords.
     */
    private String sendWrite0015(String postString,
                                 String postString2, String initString) throws Exception {
        // 提交初始化数据并获取0015写卡指令
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cardNo", postString);
        params.put("reqId", postString2);
        params.put("initStr", initString);
        boolean status = false;
        String result = "";
        String errorCode = "";
        ChangeLevelWrite0015Task loginTask = new ChangeLevelWrite0015Task(null);
        loginTask.setParams(params);

        // 同步执行
        TaskResult taskResult = loginTask.executeSync();

        if (taskResult != null) {
            switch (taskResult.getStatus()) {
                case OK:
                    status = true;
                    break;
                case ERROR:
                    result = "" + taskResult.getStatus().ordinal();
                    ErrorCode error = taskResult.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = "" + taskResult.getStatus().ordinal();
                    break;
            }
        } else {
            result = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (status) {
            errorCode = (String) taskResult.getContent();
        } else {
            throw new Exception("write-0015(" + String.valueOf(result) + ")",
                    new Throwable(result));
        }
        return errorCode;

    }

    /**
     * Only success matters: the content is cast to Void and returned. A failure throws, so
     * writeCardRecords does not return true.
     */
    private Void confirmLevel(String postString, String postString2)
            throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cardNo", postString);
        params.put("reqId", postString2);
        boolean status = false;
        String result = "";
        Void errorCode = null;

        ChangeLevelConfirmTask loginTask = new ChangeLevelConfirmTask(null);
        loginTask.setParams(params);

        // 同步执行
        TaskResult taskResult = loginTask.executeSync();

        if (taskResult != null) {
            switch (taskResult.getStatus()) {
                case OK:
                    status = true;
                    break;
                case ERROR:
                    result = "" + taskResult.getStatus().ordinal();
                    ErrorCode error = taskResult.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = "" + taskResult.getStatus().ordinal();
                    break;
            }
        } else {
            result = "" + TaskResult.Status.UNKNOWN_ERROR.ordinal();
        }

        if (status) {
            errorCode = (Void) taskResult.getContent();
        } else {
            throw new Exception("level-confirm(" + String.valueOf(result) + ")",
                    new Throwable(result));
        }
        return errorCode;
    }
}
