/*
 * Drives an ETC stored-value card through a CardChannel. It reads the card's 0015, 0016 and
 * balance data, rewrites the 0015 and 0016 files when a card is issued, performs loads (top-ups)
 * and reads trip records. Each write and each load is a round trip: the card supplies a random
 * value or a load-init response, a server task turns that and the request data into cipher bytes,
 * and the handler sends the resulting command back to the card. readUserCard sets cardNo, netNo
 * and cardVersion, and the PIN, load and record methods depend on them, so a card read must come
 * first. issueCard and loadCard run in the background and report through the CardCallback given to
 * setCallback.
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
import java.util.Set;

/**
 * 江苏etc读卡器
 */
public class JiangsuCardHandler extends CardHandleClient {

    /**
     * Tag used in log output and in ErrorReporter calls when background work fails.
     */
    public static final String TAG = JiangsuCardHandler.class.getSimpleName();

    /**
     * Handle of the asynchronous configuration started in initReader; that configuration may still
     * be running after the constructor returns.
     */
    private AsyncTask<Void, Void, Void> initTask;

    /**
     * Receives results from issueCard and loadCard. It is null after stopReading, and every
     * callback site checks for null, so a stopped handler drops its results.
     */
    private CardCallback listener;
    /**
     * Card structure version taken from the 0015 file and refreshed by each readUserCard. The
     * default 0x10 is below 0x40, so until a card is read the version checks take their first
     * branch.
     */
    private byte cardVersion = 0x10;
    /**
     * Stays null until readUserCard runs, so before any card read every JIANG_SU network check
     * fails and throws.
     */
    private String netNo; // 15file 中的网络编号
    /**
     * Operation type sent as "type" with the 0015 write. It is reset to 0 for each issue, set to 2
     * after a passing card check and to 3 for a supplementary issue; the 0016 write always uses 1.
     */
    private int writeFlag = 0;

    /**
     * The channel is stored before initReader runs, so a null channel can be replaced there with
     * an NFC reader.
     */
    public JiangsuCardHandler(Context context, CardChannel channel) throws Exception {
        super(context, channel);
        this.cardChannel = channel;
        initReader(context);
    }

    /**
     * Replaces a missing channel with a PiccReader and records the reader type in CacheStore. It
     * then configures the handler on a background thread from the device's terminal and merchant
     * numbers. Configuration errors are reported and printed, not thrown, so the caller gets no
     * signal that setup failed.
     */
    @Override
    protected void initReader(Context context) throws Exception {
        // 未指定通道时默认使用 NFC
        if (cardChannel == null) {
            this.cardChannel = new PiccReader();
            CacheStore.put("ReaderType", ReaderType.POS_NFC.getDisplayText());
        }
        initTask = WlqqResources.runAsync(new Runnable() {

            @Override
            public void run() {
                String terminalNumber = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String shopNumber = TerminalNumberModel.getDeviceInfo().getMerchantNo();
                try {
                    // configure stores these numbers in terminalId and merchantId; applyLoad later
                    // hex-decodes terminalId into the load-init command and returns both values in
                    // its result map.
                    configure(host, port, terminalNumber, shopNumber,
                            retryCount, sequenceNo, cardChannel, operatorId);
                    ErrorReporter.reportMessage(terminalNumber);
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
     * Dropping the listener stops callbacks but does not cancel background work that is already
     * running.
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
     * Issues a card on a background thread. It reads the card, builds new 0015 and 0016 contents
     * from cardInfo, optionally checks the card with the server, writes both files through
     * updateCardFile, then reads the card again and passes it to onCardRead. Any failure is sent
     * to onProgress as text and reported.
     */
    @Override
    public void issueCard(final OpenCardInfo cardInfo) {
        WlqqResources.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    UserCard userCard = readUserCard(true);
                    //卡片文件
                    Card15File card15File = new Card15File(userCard.getF0015());
                    //卡号
                    String cardNo = ByteUtils.toHex(card15File.getCardNoPrefix()) + card15File.getCardNoSuffix();


                    // params collects the fields the write-cipher task needs. updateCardFile adds
                    // randomValue, type and data to the map on each call, so the 0016 write
                    // overwrites the values that the 0015 write added.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("cardNo", cardNo);
                    params.put("licenseTag", cardInfo.getMotorCard());
                    params.put("licenseColor", cardInfo.getColor());
                    //卡类型
                    int cardType = cardInfo.getMotorType();
                    // 写卡操作类型
                    writeFlag = 0;
                    // Cards that isSuTongCard accepts are first checked with the server using
                    // card, plate and phone. A result of "4" or "1" raises writeFlag to 2, and any
                    // other result leaves it at 0. A failed request throws and ends the issue
                    // before anything is written.
                    if (JiangsuCardHandler.isSuTongCard(cardNo)) {
                        HashMap<String, Object> verfyParams = new HashMap<>();
                        verfyParams.put("vanNumber", cardInfo.getMotorCard());
                        verfyParams.put("vanPlateColor", cardInfo.getColor());
                        verfyParams.put("cardNo", cardNo);

                        verfyParams.put("phone", cardInfo.getPhone());
                        String verifyResult = submitCardTask(verfyParams);
                        if ("4".equals(verifyResult) || "1".equals(verifyResult)) {
                            writeFlag = 2;
                        }
                    }

                    // 基本卡文件
                    card15File.setPlateNumber(cardInfo.getMotorCard());
                    // The cast to byte keeps only the low 8 bits of the user type.
                    card15File.setUserType((byte) cardInfo.getUserType());
                    card15File.setPlateColor(String.valueOf(cardInfo.getColor()));

                    // getVehicleTypeInfo maps the type and capacity to a name, which is written
                    // into the file, and a numeric class, which is sent to the server.
                    VehicleTypeInfo vehicleInfo = getVehicleTypeInfo(cardType, cardInfo.getCapacity());
                    card15File.setVehicleTypeName(vehicleInfo.veTypeString);
                    params.put("vehicleClass", vehicleInfo.veTypeInt);
                    if (card15File.getVersion() == 0x40) {
                        // 设置车辆型号
                        card15File.setVehicleTypeName(vehicleInfo.veTypeString + "");
                    }

                    // The start day has its hour, minute and second fields zeroed through Date's
                    // local-time setters, and its millisecond value is sent to the server.
                    Date date = getOpenCardBeginDate();
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    params.put("", date.getTime());

                    // Formatted before the next line mutates the same Date object; reversing the
                    // order would write the shifted year as the open date.
                    card15File.setOpenDate(DateFormats.compactDayFormat.format(date));
                    // The end date is ten years after the start day, minus 30 days. setYear moves
                    // the Date ahead ten years, then 30L * 24 * 3600 * 1000 = 2,592,000,000 ms is
                    // subtracted. The long literal keeps that product from overflowing int.
                    date.setYear(date.getYear() + 10);
                    Date dayAfterAYear = new Date(date.getTime() - 30L * 24 * 3600 * 1000);

                    params.put("dateEnd", dayAfterAYear.getTime());

                    card15File.setEndDate(DateFormats.compactDayFormat.format(dayAfterAYear));

                    // 用户卡文件
                    params.put("cardNo", cardNo);
                    params.put("customName", cardInfo.getAccountName());
                    params.put("idType", 0);
                    params.put("idCard", cardInfo.getCredentialNo());

                    // The 0016 account record is parsed from the bytes read off the card, and only
                    // the name, id type 0 and credential number are replaced.
                    AccountRecord cardf0016 = new AccountRecord(userCard.getF0016());
                    cardf0016.setCustomName(cardInfo.getAccountName());
                    cardf0016.setIdType(0);
                    cardf0016.setIdCard(cardInfo.getCredentialNo());

                    // A supplementary issue writes 0015 with a copy of params in which cardNo
                    // holds the old card number, newCardNo holds the number just read, and type is
                    // 3. Because a copy is used, params keeps the new card number for the 0016
                    // write.
                    if (cardInfo.mIsSuTongSupplementary) {
                        // 苏通卡补签
                        HashMap<String, Object> changeP = new HashMap<>();
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            changeP.put(entry.getKey(), entry.getValue());
                        }

                        changeP.remove("cardNo");
                        changeP.put("cardNo", cardInfo.oldCardNo);
                        changeP.put("newCardNo", cardNo);
                        writeFlag = 3;

                        updateCardFile("0015", changeP, card15File.toBytes(), writeFlag);
                    } else {
                        // 写基本文件
                        updateCardFile("0015", params, card15File.toBytes(), writeFlag);
                    }

                    // 写用户卡文件
                    updateCardFile("0016", params, cardf0016.toBytes(), 1);

                    // The card is read again so the listener receives the data as written.
                    if (listener != null) {
                        listener.onCardRead(readUserCard(true));
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onProgress(e.toString());
                    }
                    ErrorReporter.reportShanxiException(e, "WriteCard", TAG);
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Loads the card on a background thread. It refreshes the card data, runs applyLoad, then
     * reads charge records, and ends in onData with the result map or in onFailure.
     */
    @Override
    public void loadCard(final int amount, final String orderNo) throws Exception {
        WlqqResources.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    readCardInfo();
                    readUserCard(true);
                    Map<String, String> result = null;
                    try {
                        result = applyLoad(amount, orderNo);
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {
                        // On a SocketPrepareException, charge records are read and onFailure is
                        // called. result stays null, so onData is skipped.
                        e.printStackTrace();
                        readChargeRecords();
                        if (listener != null) {
                            listener.onFailure(e);
                        }
                    }
                    if (result != null) {
                        Set<String> keys = result.keySet();
                        for (String key : keys) {
                            Logger.log("[" + key + "]:" + (String) result.get(key));
                        }
                        if (listener != null) {
                            listener.onData(result);
                        }
                    }
                } catch (Exception e1) {
                    // Any other failure, including card or server errors inside applyLoad,
                    // triggers a best-effort charge record read whose own failure is only printed,
                    // then onFailure.
                    try {
                        readChargeRecords();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    e1.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(e1);
                    }
                }
            }
        });
    }

    /**
     * Registers the file numbers that updateCardFile may write and keeps the terminal and merchant
     * numbers used by load requests.
     */
    public void configure(String ssIP, int port, String terminalNo,
            String netNodeNo, int retryTimes, int hcbSequenceNo, CardChannel cardChannel,
            String operatorID)
            throws Exception {

        // The keys of properties act as the allow-list checked in updateCardFile, so a file number
        // such as 0017 is rejected there.
        properties.put("0015", "0015");
        properties.put("0016", "0016");
        properties.put("0019", "0019");

        this.cardChannel = cardChannel;
        // 初始化調用時，儲存變數為終端節點編號和網路節點編號
        this.terminalId = terminalNo;
        this.merchantId = netNodeNo;

        Log2.logDebug("");
        Log2.logDebug("");
    }

    /**
     * Reads the card with a fixed command sequence. The 2nd response is kept as the trace, the 4th
     * as the 0015 file, and later responses as the 0016 file and the balance bytes. f0017 and
     * f0019 are zero-filled arrays of 70 and 12 bytes, not card data. The method also sets cardNo,
     * netNo and cardVersion.
     */
    @Override
    public UserCard readUserCard() throws Exception {
        cardChannel.transmitHex("");
        byte[] trace = cardChannel.transmitHex("");
        cardChannel.transmitHex("");
        byte[] f0015 = cardChannel.transmitHex("");
        byte[] f0017 = new byte[70];
        byte[] f0019 = new byte[12];
        // 讀0016file
        byte[] f0016 = cardChannel.transmitHex("");
        byte[] maxlimit = cardChannel.transmitHex("");
        Card15File card15File = new Card15File(f0015);
        // cardNo is the hex of the prefix bytes followed by the suffix. netNo is the prefix alone,
        // and the JIANG_SU checks compare against it.
        cardNo = ByteUtils.toHex(card15File.getCardNoPrefix()) + card15File.getCardNoSuffix();
        netNo = ByteUtils.toHex(card15File.getCardNoPrefix());
        cardVersion = card15File.getVersion();
        UserCard userCard = new UserCard(f0015, trace, f0017, f0019,
                f0016, ByteUtils.toBalance(maxlimit));
        return userCard;
    }

    /**
     * Performs the same reads and field updates as readUserCard(). With needLog true it also
     * gathers the card number, balance and hex file contents into a local map.
     */
    @Override
    public UserCard readUserCard(boolean needLog) throws Exception {
        cardChannel.transmitHex("");
        byte[] trace = cardChannel.transmitHex("");
        cardChannel.transmitHex("");
        byte[] f0015 = cardChannel.transmitHex("");
        byte[] f0017 = new byte[70];
        byte[] f0019 = new byte[12];
        // 讀0016file
        byte[] f0016 = cardChannel.transmitHex("");
        byte[] maxlimit = cardChannel.transmitHex("");
        Card15File card15File = new Card15File(f0015);
        cardNo = ByteUtils.toHex(card15File.getCardNoPrefix()) + card15File.getCardNoSuffix();
        netNo = ByteUtils.toHex(card15File.getCardNoPrefix());
        cardVersion = card15File.getVersion();
        UserCard userCard = new UserCard(f0015, trace, f0017, f0019,
                f0016, ByteUtils.toBalance(maxlimit));
        if (needLog) {
            String f15 = ByteUtils.toHex(f0015);

            String balanceStr = String.valueOf(ByteUtils.toBalance(maxlimit));
            HashMap<String, String> eventValues = new HashMap<>();
            eventValues.put("CardNo", cardNo);
            eventValues.put("Balance", balanceStr);
            eventValues.put("", f15);
            eventValues.put("", ByteUtils.toHex(trace));
            eventValues.put("", ByteUtils.toHex(f0016));

        }
        return userCard;
    }

    /**
     * Returns up to records trip records joined into one array, after checking that netNo matches
     * the JIANG_SU channel.
     */
    @Override
    public byte[] readTransactionRecords(int records) throws Exception {
        if (!CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是苏通卡");
        }

        String verifyPinApdu = getVerifyPinApdu(false);

        cardChannel.transmitHex("");

        // An ObuReader that supports fast reads returns its records directly, using the version
        // code from getCardVersion. That path skips the PIN command below and the 50-record limit.
        if (cardChannel instanceof ObuReader) {
            ObuReader reader = (ObuReader) cardChannel;
            if (reader.supportsFastRead()) {
                // This reader supports reading commands
                return reader.readCardRecords(records,getCardVersion(false));
            }
        }

        // ApduException is rethrown unchanged, so a failed PIN verification ends the read.
        try {
            cardChannel.transmitHex(verifyPinApdu);
        } catch (ApduException e) {
            throw e;
        }

        // The limit is checked after PIN verification, so a count above 50 still sends the PIN
        // command first.
        if (records > 50) {
            throw new Exception("记录长度不允许超过50[" + records + "]");
        }

        ByteBuilder builder = new ByteBuilder();

        // Sends one command per record and appends each response. An ApduException whose message
        // matches the compared value ends the loop with the records read so far, and any other
        // error is rethrown. With records 0 or below nothing is appended.
        for (int i = 0; i < records; i++) {

            try {
                // 读行程记录
                byte[] readRecord = {};
                byte[] result = cardChannel.transmitHex(ByteUtils.toHex(readRecord));
                builder.append(result);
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
        return builder.toByteArray();
    }

    /**
     * Writes one card file using a server-computed cipher. It checks that fileNo was registered by
     * configure, gets a random value from the card, asks the server for the cipher with params,
     * and sends header, file data and cipher to the card as one command.
     */
    private void updateCardFile(String fileNo, HashMap<String, Object> params,
            byte[] fileInfo, int writeType) throws Exception {


        if (!properties.containsKey(fileNo.toUpperCase(Locale.getDefault()))) {
            throw new Exception("" + fileNo + "]不能通过二次发行进行维护");
        }
        Logger.debug(TAG, "updateCardFile:" + fileNo);

        // Each branch sends two commands and keeps the second response as the random value. The
        // branches differ only in the command strings sent.
        byte[] f0015;
        if ("".equalsIgnoreCase(fileNo)) {
            cardChannel.transmitHex("");
            f0015 = cardChannel.transmitHex("");
        } else {
            if ("0016".equalsIgnoreCase(fileNo)) {
                cardChannel.transmitHex("");
                f0015 = cardChannel.transmitHex("");
            } else {
                cardChannel.transmitHex("");
                f0015 = cardChannel.transmitHex("");
            }
        }
        // randomValue and type are written into the caller's map, so they remain there after the
        // call.
        params.put("randomValue", ByteUtils.toHex(f0015));
        params.put("type", writeType);

        String hexFileInfo = ByteUtils.toHex(fileInfo);

        // 更新文件
        String head = "";
        // The header ends with one length byte equal to the file's byte count plus 4, derived by
        // halving the hex length. For example, a 43-byte file gives 86 hex characters, and 43 + 4
        // = 47, written as 2F. The byte cast keeps only the low 8 bits, so counts above 251 wrap.
        // For 0019, which passes the check, head stays empty and only the cipher is sent.
        if ("0015".equalsIgnoreCase(fileNo)) {
            // 写 0x15
            head = "" + ByteUtils.toHex(new byte[] {
                    (byte) (hexFileInfo.length() / 2 + 4)
            });
            head += hexFileInfo;
        } else if ("0016".equalsIgnoreCase(fileNo)) {
            // 写 0x16
            head = "" + ByteUtils.toHex(new byte[] {
                    (byte) (hexFileInfo.length() / 2 + 4)
            });
            head += hexFileInfo;
        }

        params.put("data", hexFileInfo);

        // A null or empty cipher throws before anything is sent to the card, although the combined
        // command string is logged first.
        String cipher = submitWriteTask(params);
        String apdu = head + cipher;
        Log.i(TAG, apdu);
        if (cipher == null || cipher.length() < 1) {
            throw new Exception("" + cipher);
        }
        cardChannel.transmitHex(apdu);
    }

    /**
     * 圈存
     *
     * @param amount 圈存金额
     * @param orderNo 订单编号
     */
    public Map<String, String> applyLoad(int amount, String orderNo) throws Exception {
        // Performs a load. It checks the card network, verifies the PIN, sends a load-init command
        // built from amount and terminalId, asks the server for the load command, sends it to the
        // card, and returns a result map.
        if (!CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是苏通卡");
        }
        // currentMode stays MODE_TEST while the load is in progress and after any failure before
        // the server's command is sent. It becomes MODE_SPECIAL if the card fails on that command
        // and MODE_NORMAL once the command succeeds.
        this.currentMode = MODE_TEST;
        cardChannel.transmitHex("");

        String verifyPinApdu = getVerifyPinApdu(false);

        try {
            cardChannel.transmitHex(verifyPinApdu);
        } catch (ApduException e) {
            throw e;
        }

        // The command starts from the bytes of the initial array, then the intToBytes(amount)
        // bytes, then terminalId decoded from hex.
        ByteBuilder comman = new ByteBuilder(new byte[] {});

        comman.append(ByteUtils.intToBytes(amount));

        comman.append(ByteUtils.hexToBytes(terminalId));

        byte[] result = null;
        // 圈存初始化

        try {
            result = cardChannel.transmitHex(ByteUtils.toHex(comman.toByteArray()));
        } catch (ApduException e) {
            // A status starting with 61 means response data is waiting under ISO 7816. It is
            // answered with a follow-up command whose reply replaces result, and other card errors
            // propagate.
            if (e.getMessage().startsWith("61")) {
                result = cardChannel.transmitHex("");
            } else {
                throw e;
            }
        }

        // Init4LoadData parses the init response into the balance before loading, the card random
        // and the trace, all of which the server request carries.
        HcbClient.Init4LoadData resCmd = new HcbClient.Init4LoadData(result);

        try {

            HashMap<String, Object> params = new HashMap<>();
            params.put("orderNo", orderNo);
            params.put("cardNo", cardNo);
            params.put("balance", String.valueOf(resCmd.getBalanceValue()));
            // toHexFixed formats the random with a width of 4 bytes and the trace with a width of
            // 2 bytes.
            params.put("randomValue", ByteUtils.toHexFixed(resCmd.getRandom(), 4));
            params.put("serialNo", ByteUtils.toHexFixed(resCmd.getTrace(), 2));
            params.put("tradeTime", new Date().getTime());
            params.put("terminateNo", terminalId);

            // getChargeRecordJson adds the card's charge history to the request.
            params.put("cardHistory", getChargeRecordJson());
            params.put("", amount);

            String hexStr = submitLoadTask(params);

            // A null or empty command from the server aborts with Apply4LoadException before the
            // card is contacted again.
            if (hexStr == null || hexStr.length() < 1) {
                throw new HcbClient.Apply4LoadException(
                        "" + hexStr + "]");
            }

            try {
                result = cardChannel.transmitHex(hexStr);
            } catch (ApduException e) {
                if (e.getMessage().startsWith("61")) {
                    result = cardChannel.transmitHex("");
                } else {
                    this.currentMode = MODE_SPECIAL;
                    throw e;
                }
            } catch (Exception e) {
                this.currentMode = MODE_SPECIAL;
                throw e;
            }
            this.currentMode = MODE_NORMAL;
            ByteBuilder res = new ByteBuilder(result);

            HashMap<String, String> resultMap = new HashMap<>();
            resultMap.put("NetNodeId", merchantId);
            resultMap.put("TerminalId", terminalId);
            // balanceAf is computed locally as the balance before loading plus amount, not read
            // back from the card. For example, 5000 + 10000 gives "15000".
            resultMap.put("balanceAf", String.valueOf(resCmd.getBalanceValue().intValue() + amount));
            // When slice returns them, the first 4 bytes of the card's final response are added to
            // the map as hex.
            byte[] ps = res.slice(0, 4);
            if (ps != null) {
                resultMap.put("", ByteUtils.toHex(ps));
            }
            resultMap.put("ChargeTrace", "");
            resultMap.put("CardTrace", ByteUtils.toHex(resCmd.getTrace()));

            return resultMap;

        } catch (Exception e1) {
            throw e1;
        }
    }

    /**
     * 请求校验卡片
     *
     * @param data 请求参数
     * @return 校验结果
     */
    private String submitCardTask(HashMap<String, Object> data) throws Exception {

        // Runs the card-check task synchronously and returns its content as a String. A null
        // result or any status other than OK throws. The message is the status ordinal, replaced
        // for ERROR by the error code's message when one is present.
        CheckSuyzCardTask task = new CheckSuyzCardTask(null);
        task.setParams(data);
        TaskResult resultInfo = task.executeSync();
        String msg = "";
        boolean isOk;

        if (resultInfo == null) {
            msg = ""
                    + TaskResult.Status.UNKNOWN_ERROR.ordinal();
            isOk = false;
        } else {
            switch (resultInfo.getStatus()) {
                case OK:
                    isOk = true;
                    break;
                case ERROR:
                    msg = ""
                            + resultInfo.getStatus().ordinal();
                    ErrorCode errorCode = resultInfo.getErrorCode();
                    if ((errorCode != null) && !TextUtils.isEmpty(errorCode.getMessage())) {
                        msg = errorCode.getMessage();
                    }
                    isOk = false;
                    break;
                default:
                    msg = ""
                            + resultInfo.getStatus().ordinal();
                    isOk = false;
            }
        }

        if (!isOk) {
            throw new Exception(msg,
                    new Throwable(msg));
        }
        return (String) resultInfo.getContent();

    }

    /**
     * 请求圈存处理接口
     *
     * @param data 请求参数
     * @return 圈存指令
     */
    private String submitLoadTask(HashMap<String, Object> data) throws Exception {

        // Uses the same status handling as submitCardTask, but failures throw
        // HcbClient.Apply4LoadException. The returned content is the hex load command that
        // applyLoad sends to the card.
        DepositSuetcTask task = new DepositSuetcTask(null);
        task.setParams(data);
        TaskResult resultInfo = task.executeSync();
        String msg = "";
        boolean isOk;

        if (resultInfo == null) {
            msg = ""
                    + TaskResult.Status.UNKNOWN_ERROR.ordinal();
            isOk = false;
        } else {
            switch (resultInfo.getStatus()) {
                case OK:
                    isOk = true;
                    break;
                case ERROR:
                    msg = ""
                            + resultInfo.getStatus().ordinal();
                    ErrorCode errorCode = resultInfo.getErrorCode();
                    if ((errorCode != null) && !TextUtils.isEmpty(errorCode.getMessage())) {
                        msg = errorCode.getMessage();
                    }
                    isOk = false;
                    break;
                default:
                    msg = ""
                            + resultInfo.getStatus().ordinal();
                    isOk = false;
            }
        }

        if (!isOk) {
            throw new HcbClient.Apply4LoadException("" + msg
                    + ")", new Throwable(msg));
        }
        return (String) resultInfo.getContent();

    }

    /**
     * 请求写卡数据
     *
     * @param data 请求参数
     * @return 写卡指令
     */
    private String submitWriteTask(HashMap<String, Object> data) throws Exception {

        // Uses the same status handling, with failures thrown as VFJException. The returned
        // content is the cipher appended to the write command in updateCardFile.
        OpenCardCipherSuetcTask task = new OpenCardCipherSuetcTask(null);
        task.setParams(data);
        TaskResult resultInfo = task.executeSync();
        String msg = "";
        boolean isOk;

        if (resultInfo == null) {
            msg = ""
                    + TaskResult.Status.UNKNOWN_ERROR.ordinal();
            isOk = false;
        } else {
            switch (resultInfo.getStatus()) {
                case OK:
                    isOk = true;
                    break;
                case ERROR:
                    msg = ""
                            + resultInfo.getStatus().ordinal();
                    ErrorCode errorCode = resultInfo.getErrorCode();
                    if ((errorCode != null) && !TextUtils.isEmpty(errorCode.getMessage())) {
                        msg = errorCode.getMessage();
                    }
                    isOk = false;
                    break;
                default:
                    msg = ""
                            + resultInfo.getStatus().ordinal();
                    isOk = false;
            }
        }

        if (!isOk) {
            throw new VFJException("" + msg
                    + ")", new Throwable(msg));
        }
        return (String) resultInfo.getContent();

    }

    /**
     * Only checks the network number; no command is sent to the card.
     */
    @Override
    public final void unblockPin() throws Exception {
        if (!CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是苏通卡");
        }
    }

    /**
     * Returns false for any card matching the JIANG_SU network and throws for all others.
     */
    @Override
    public boolean isPinBlocked() throws Exception {

        if (!CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是苏通卡");
        }
        return false;
    }

    @Override
    public void disconnect() throws Exception {
    }

    /**
     * Picks the PIN command by cardVersion: below 0x40 gives one command, exactly 0x40 another,
     * and anything higher throws. cardVersion is a signed byte, so values 0x80 to 0xFF are
     * negative and take the first branch. With refresh true the card is read again first; the
     * callers shown pass false and rely on the last read.
     */
    private String getVerifyPinApdu(boolean refresh) throws Exception {
        if (refresh) {
            UserCard uc = readUserCard();
            Card15File cardFile = new Card15File(uc.getF0015());
            cardVersion = cardFile.getVersion();
        }
        String verifyPinApdu;
        if (cardVersion < 0x40) {
            verifyPinApdu = "";
        } else if (cardVersion == 0x40) {
            verifyPinApdu = "";
        } else {
            throw new Exception("不支持该版本的卡片:"
                    + ByteUtils.toHex(new byte[]{cardVersion}));
        }
        return verifyPinApdu;
    }

    /**
     * Follows the same version rules as getVerifyPinApdu but returns the version code that
     * ObuReader.readCardRecords receives.
     */
    private String getCardVersion(boolean refresh) throws Exception {
        if (refresh) {
            UserCard uc = readUserCard();
            Card15File cardFile = new Card15File(uc.getF0015());
            cardVersion = cardFile.getVersion();
        }
        String cardVersionHex;
        if (cardVersion < 0x40) {
            cardVersionHex = "";
        } else if (cardVersion == 0x40) {
            cardVersionHex = "";
        } else {
            throw new Exception("不支持该版本的卡片:"
                    + ByteUtils.toHex(new byte[]{cardVersion}));
        }
        return cardVersionHex;
    }
}
