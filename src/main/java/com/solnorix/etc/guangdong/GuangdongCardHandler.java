/*
 * Handles cards of a single ETC card network: it reads the card's files over a CardChannel, issues
 * (opens) cards through a token and cipher exchange with the server on a JinYNewObuReader, and
 * loads money on other readers. Loading starts with a limit query whose code picks a charge path,
 * and each path is authenticated by a three-step device handshake. The public issueCard and
 * loadCard work runs on TaskExecutor threads and reports through the CardCallback listener.
 * readUserCard sets deviceSerial and cardNetNo, which the open, charge and PIN methods read, so a
 * card read has to come first. Server steps are BaseTask subclasses run synchronously; their
 * TaskResult is turned into data or an exception, and raiseError may skip throwing when a plugin
 * config flag is set.
 */
package com.solnorix.etc.guangdong;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.bean.ResultInfo;
import com.lannovio.bluetooth.manage.AuthApi;
import com.lannovio.bluetooth.manage.InstructionParser;
import com.lannovio.bluetooth.manage.InstructionSender;
import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.VFJException;
import com.synevik.gpc.TdwGenPClient2;
import com.synevik.log.Log2;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.async.TaskExecutor;
import com.solnorix.etc.carddata.AccountRecord;
import com.solnorix.etc.carddata.Card15File;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.guangxi.bean.AuthResult;
import com.solnorix.etc.guangxi.bean.ChargeBill;
import com.solnorix.etc.guangxi.bean.ChargeLimit;
import com.solnorix.etc.guangxi.bean.ResponseInstruction;
import com.solnorix.etc.guangxi.bean.StepOne;
import com.solnorix.etc.guangxi.bean.StepThree;
import com.solnorix.etc.guangxi.bean.StepTwo;
import com.solnorix.etc.guangxi.bean.UploadCheckResult;
import com.solnorix.etc.guangxi.steps.CheckInsTask;
import com.solnorix.etc.guangxi.steps.CipherTask;
import com.solnorix.etc.guangxi.steps.ConfirmTask;
import com.solnorix.etc.guangxi.steps.Get15Task;
import com.solnorix.etc.guangxi.steps.GetBillTask;
import com.solnorix.etc.guangxi.steps.GetLimitTask;
import com.solnorix.etc.guangxi.steps.InitTask;
import com.solnorix.etc.guangxi.steps.Step1Task;
import com.solnorix.etc.guangxi.steps.Step2Task;
import com.solnorix.etc.guangxi.steps.Step3Task;
import com.solnorix.etc.guangxi.steps.UploadTask;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.vfj.VehicleTypeInfo;
import com.solnorix.etcobureader.reader.JinYNewObuReader;
import com.solnorix.etcobureader.reader.JinYiObuReader;
import com.solnorix.etcobureader.reader.PiccReader;
import com.solnorix.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the callback listener, the network number from the last card read and the handle of the
 * background init, on top of the channel and ids kept by CardHandleClient.
 */
public class GuangdongCardHandler extends CardHandleClient {
    public static final String TAG = GuangdongCardHandler.class.getSimpleName();
    /**
     * Codes compared with ChargeLimit.code in chargeMoney: 00 and 73 both go to doCharge, 51 goes
     * to doRecharge with the server's bill number, 61 goes to authentication and then
     * processRecharge, and 41 and 70 throw.
     */
    private final String CODE_00 = "00";
    private final String CODE_01 = "01";
    private final String CODE_41 = "41";
    private final String CODE_51 = "51";
    //充值宝认证未通过
    private final String CODE_61 = "61";
    private final String CODE_70 = "70";
    private final String CODE_73 = "73";

    /**
     * Set by setCallback and cleared by stopReading. Every callback call checks it for null
     * because a background task may finish after stopReading.
     */
    private CardCallback listener;
    /**
     * Hex network number taken from file 0015 by readUserCard. openCard, chargeMoney, unblockPin
     * and isPinBlocked compare it with the GUANG_DONG network number, so before any read it is
     * null and those checks throw.
     */
    private String cardNetNo;
    private AsyncTask<Void, Void, Void> initTask;

    public GuangdongCardHandler(Context context, CardChannel cardChannel) throws Exception {
        super(context, cardChannel);
        // Assigned before initReader because initReader replaces a null channel with a PiccReader
        // and hands the channel to the background init.
        this.cardChannel = cardChannel;
        initReader(context);
    }

    @Override
    protected void initReader(Context context) throws Exception {
        // 未指定读卡器时默认使用 PiccReader
        if (cardChannel == null) {
            // A null channel means no reader was chosen. The PiccReader is used, and its reader
            // type is recorded in CacheStore as the POS NFC display text.
            cardChannel = new PiccReader();
            CacheStore.put("ReaderType", ReaderType.POS_NFC.getDisplayText());
        }
        // The init runs asynchronously, so the constructor returns before initSdk has stored the
        // terminal and merchant ids. Failures are reported and printed, never thrown to the
        // caller.
        initTask = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String terminalNo = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String merchantNo = TerminalNumberModel.getDeviceInfo().getMerchantNo();
                try {
                    // Of these arguments initSdk stores only the channel, the terminal number and
                    // the merchant number.
                    initSdk(cardNo, timeout, terminalNo, merchantNo, retryCount, sequenceNo, cardChannel, operatorId);
                    // Reached only when initSdk returns without throwing.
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
        this.listener = callback;
    }

    @Override
    public void stopReading() {
        // Only detaches the callback. Work already running on TaskExecutor continues, and its
        // results are then dropped by the null checks.
        listener = null;
    }

    @Override
    public UserCard readUserCard2() throws Exception {
        return readUserCard(true);
    }

    @Override
    public void issueCard(final OpenCardInfo openCardInfo) {
        // The whole open flow runs on a background thread. Its outcome reaches the caller only
        // through onCardRead on success or onProgress on failure, never through onFailure.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 读取卡片信息
                    UserCard userCard = readUserCard(true);
                    Card15File c15Orig = new Card15File(userCard.getF0015());
                    String deviceSN = c15Orig.getSerialNo();
                    // Card number = hex of the 0015 network number followed by the card serial
                    // string. The same value becomes the cardNo sent to the server in openCard.
                    String cardSN = ByteUtils.toHex(c15Orig.getNetworkNo()) + c15Orig.getCardSerial();
                    Map<String, Object> cruParam = new HashMap<>();
                    cruParam.put("cardNo", cardSN);
                    cruParam.put("licenseTag", openCardInfo.getMotorCard());
                    cruParam.put("licenseColor", openCardInfo.getColor());
                    int motorType = openCardInfo.getMotorType();
                    c15Orig.setPlateNumber(openCardInfo.getMotorCard());
                    c15Orig.setUserType((byte) openCardInfo.getUserType());
                    c15Orig.setPlateColor(String.valueOf(openCardInfo.getColor()));
                    // The vehicle type comes from motor type and capacity: its string form goes
                    // into the local 0015 file object and its integer form into the parameter map.
                    VehicleTypeInfo vehicleTypeInfo = getVehicleTypeInfo(motorType, openCardInfo.getCapacity());
                    c15Orig.setVehicleType(vehicleTypeInfo.veTypeString);
                    cruParam.put("vehicleClass", vehicleTypeInfo.veTypeInt);
                    Date openDate = new Date();
                    //先归零时分秒
                    openDate.setHours(0);
                    openDate.setMinutes(0);
                    openDate.setSeconds(0);
                    cruParam.put("", openDate.getTime());
                    // The start date written into the 0015 object is the day of opening, formatted
                    // by DateFormats.dayFormat.
                    c15Orig.setStartDate(DateFormats.dayFormat.format(openDate));
                    //加10年
                    openDate.setYear(openDate.getYear() + 10);
                    //减30天
                    Date endDate = new Date(openDate.getTime() - (30L * 24 * 3600 * 1000));
                    cruParam.put("dateEnd", endDate.getTime());
                    c15Orig.setEndDate(DateFormats.dayFormat.format(endDate));
                    cruParam.put("cardNo", cardSN);
                    cruParam.put("customName", openCardInfo.getAccountName());
                    cruParam.put("idType", 0);
                    cruParam.put("idCard", openCardInfo.getCredentialNo());
                    // Holder name, id type 0 and id number are set on a local AccountRecord built
                    // from file 0016. Only the OpenCardInfo values and the file bytes read above
                    // are passed on to openCard.
                    AccountRecord a16 = new AccountRecord(userCard.getF0016());
                    a16.setName(openCardInfo.getAccountName());
                    a16.setIdType(0);
                    a16.setIdNumber(openCardInfo.getCredentialNo());
                    // Arguments: the card number built above, the original 0015 bytes as hex (sent
                    // as the card's pre-open content), and the 0015 serial number, which openCard
                    // puts into its error text when the card turns out to be already opened.
                    openCard(openCardInfo, cardSN, ByteUtils.toHex(userCard.getF0015()), deviceSN);
                    if (listener != null) {
                        // The card is read again so the callback receives the contents after the
                        // server-driven write, not the pre-open ones.
                        listener.onCardRead(readUserCard(true));
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        // Failure is passed as the exception's toString text through onProgress,
                        // then reported under the WriteCard tag.
                        listener.onProgress(e.toString());
                    }
                    ErrorReporter.reportShanxiException(e, "WriteCard", TAG);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void loadCard(int money, String orderNo) throws Exception {
        // Charging runs on a background thread, so the declared exception is never raised from
        // this method. Results arrive through onData or onFailure.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The card is read before charging so cardNetNo and deviceSerial describe the
                    // card now on the reader.
                    readCardInfo();
                    readUserCard(true);
                    Map<String, String> data = null;
                    try {
                        // On success chargeMoney returns an empty map, so onData below receives an
                        // empty map and the logging loop logs nothing.
                        data = chargeMoney(money, orderNo);
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {
                        e.printStackTrace();
                        readChargeRecords();
                        if (listener != null) {
                            listener.onFailure(e);
                        }
                    }

                    if (data != null) {
                        for (String key : data.keySet()) {
                            Logger.log("[" + key + "]:" + data.get(key));
                        }
                        if (listener != null) {
                            listener.onData(data);
                        }
                    }

                } catch (Exception e) {
                    // Any other failure still tries to read the charge records. An error in that
                    // read is only printed, so the original exception still reaches onFailure.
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

    public void initSdk(String cardNo, int timeout, String tNo, String nNo, int retryCount, int sequenceNumber
            , CardChannel cardChannel, String operatorId) throws Exception {
        // Registers file ids 0015, 0016 and 0019 in the inherited properties map under their own
        // names.
        properties.put("0015", "0015");
        properties.put("0016", "0016");
        properties.put("0019", "0019");
        this.cardChannel = cardChannel;
        this.terminalId = tNo;
        this.merchantId = nNo;
        Log2.logDebug("");
        Log2.logDebug("");
    }

    @Override
    public UserCard readUserCard() throws Exception {
        // A JinYNewObuReader gets one transmit() call before the command sequence; other channels
        // start directly with the hex commands.
        if (cardChannel instanceof JinYNewObuReader) {
            cardChannel.transmit();
        }
        // The commands run in a fixed order on the card. The responses kept are the second, the
        // fourth (the 0015 file), the fifth and the sixth; the first and third responses are
        // discarded.
        cardChannel.transmitHex("");
        byte[] bytePse1 = cardChannel.transmitHex("");
        cardChannel.transmitHex("");
        byte[] bytePse3 = cardChannel.transmitHex("");
        // 以空缓冲占位
        byte[] bytePse4 = new byte[70];
        byte[] bytePse5 = new byte[12];
        byte[] bytePse6 = cardChannel.transmitHex("");
        byte[] bytePse7 = cardChannel.transmitHex("");
        // Parsing the 0015 response sets both fields the network checks depend on. deviceSerial =
        // hex network number + card serial, the same form issueCard builds.
        Card15File card15File = new Card15File(bytePse3);
        this.deviceSerial = ByteUtils.toHex(card15File.getNetworkNo()) + card15File.getCardSerial();
        this.cardNetNo = ByteUtils.toHex(card15File.getNetworkNo());
        // The 0015 bytes go first and the second response second. The two zero-filled buffers fill
        // the next slots, and the last response is converted by ByteUtils.toRecord.
        UserCard userCard = new UserCard(bytePse3, bytePse1, bytePse4, bytePse5, bytePse6, ByteUtils.toRecord(bytePse7));
        return userCard;
    }

    /**
     * Runs the same command sequence as readUserCard() and builds the UserCard and both card
     * fields the same way.
     */
    @Override
    public UserCard readUserCard(boolean logicSecna) throws Exception {
        if (cardChannel instanceof JinYNewObuReader) {
            cardChannel.transmit();
        }
        cardChannel.transmitHex("");
        byte[] bytePse1 = cardChannel.transmitHex("");
        cardChannel.transmitHex("");
        byte[] bytePse3 = cardChannel.transmitHex("");
        // 以空缓冲占位
        byte[] bytePse4 = new byte[70];
        byte[] bytePse5 = new byte[12];
        byte[] bytePse6 = cardChannel.transmitHex("");
        byte[] bytePse7 = cardChannel.transmitHex("");
        Card15File card15File = new Card15File(bytePse3);
        this.deviceSerial = ByteUtils.toHex(card15File.getNetworkNo()) + card15File.getCardSerial();
        this.cardNetNo = ByteUtils.toHex(card15File.getNetworkNo());
        UserCard userCard = new UserCard(bytePse3, bytePse1, bytePse4, bytePse5, bytePse6, ByteUtils.toRecord(bytePse7));
        return userCard;
    }

    @Override
    public byte[] readTransactionRecords(int count) throws Exception {
        // Returns the bytes of a newly created ByteBuilder with nothing appended, without reading
        // the card.
        return new ByteBuilder().toByteArray();
    }

    private void openCard(OpenCardInfo openCardInfo, String deviceSerial, String emptyCsn, String preDSerial) throws Exception {
        // The card must belong to the GUANG_DONG network according to the last read, and the
        // channel must be the JinYNewObuReader used for opening; otherwise the method throws
        // before any server call.
        if (!CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是粤通卡");
        }
        if (!(cardChannel instanceof JinYNewObuReader)) {
            throw new Exception("请选择粤通开卡专用设备");
        }
        final JinYNewObuReader jinYReader = (JinYNewObuReader) cardChannel;

        HashMap<String, Object> params = new HashMap<>();
        params.put("cardNo", deviceSerial);
        params.put("deviceType", "0201");
        params.put("chipType", "01");
        params.put("vanNumber", openCardInfo.getMotorCard());
        params.put("vanColor", openCardInfo.getColor());
        // The card's original 0015 hex is sent with 9000 appended, the ISO 7816 success status
        // word, then lower-cased.
        params.put("cardInfo", (emptyCsn + "9000").toLowerCase());
        // The device serial must be non-null and longer than 10 characters. String concatenation
        // turns a null serial into the text "null" in the message.
        if (jinYReader.getSn() == null || jinYReader.getSn().length() <= 10) {
            String sn = "" + jinYReader.getSn();
            throw new Exception("" + sn
                    + "");
        }
        params.put("deviceSerial", jinYReader.getSn());
        long l = System.currentTimeMillis();
        String dealMillis = new SimpleDateFormat("").format(new Date(l));
        // The server receives dealTime as raw milliseconds, while authStep1 receives the same
        // instant as a formatted string.
        params.put("dealTime", l);
        params.put("", openCardInfo.getCredentialNo());
        String[] data = new String[1];
        // authStep1 returns its output through the one-element array. Both a code of 0 and at
        // least 68 characters are required before the substrings below are taken.
        ResultInfo read = jinYReader.authStep1(dealMillis, data);
        if (read.getCode() != 0 || data[0].length() < 68) {
            throw new Exception("" + read.getMessage() + "data:" + data[0]);
        }
        // Worked positions in the raw response: characters 10–25 become seSerial (16 chars), 26–57
        // become deviceRandom (32 chars), and 58–59 become algorithmId (2 chars). The cut needs
        // only 60 characters, so the 68-character check covers it.
        String r = data[0].substring(10);

        String r1 = r.substring(0, 16);
        String r2 = r.substring(16, 48);
        String codeId = r.substring(48, 50);
        params.put("deviceRandom", r2);
        params.put("seSerial", r1);
        params.put("algorithmId", codeId);
        // check0314 is set only when the token request failed with an error text matching the
        // configured filter. Otherwise a token failure has already thrown.
        GdTokenInfo openCard = requestGdToken(params);
        if (!openCard.check0314) {
            // 写密钥
            ResultInfo result = jinYReader.authStep2(openCard.workKey, openCard.workKeyMac, openCard.macKey, openCard.macKeyMac, openCard.serverRandom, openCard.signData);
            if (result.getCode() != 0) {
                throw new Exception("" + result.getCode() + "msg:" + result.getMessage() + "data:" + result.getData());
            }
            HashMap<String, Object> openCardParams = new HashMap<>();
            openCardParams.put("cardNo", deviceSerial);
            // This JSON object starts with listNo and is changed in place each round, then
            // re-serialized into unEncryptDomain.
            JSONObject j = new JSONObject();
            j.put("listNo", openCard.listNo);
            openCardParams.put("unEncryptDomain", j.toString());
            openCardParams.put("tokenCode", openCard.tokenCode);

            openCardParams.put("vanNumber", openCardInfo.getMotorCard());
            openCardParams.put("vanColor", openCardInfo.getColor());
            openCardParams.put("deviceSerial", jinYReader.getSn());
            openCardParams.put("msgType", "0312");
            int writeCardCount = getWriteRetryCount();
            int wCount = 0;
            // Each round asks the server for the next cipher step and runs any instructions on the
            // device. An empty nextOrder ends the open successfully, and a null or non-0000 answer
            // throws at once. At least six rounds are allowed.
            for (int i = 0; i < writeCardCount; i++) {
                wCount ++;
                GdYueOpenCipherInfo gdOpenCipherInfo = requestOpenCipher(openCardParams);
                if (gdOpenCipherInfo == null) {
                    throw new Exception("gdetc-open-cipher 返回为:null");
                } else if (!"0000".equals(gdOpenCipherInfo.respCode)) {
                    throw new Exception("gdetc-open-cipher 返回为:respCode=" + gdOpenCipherInfo.respCode + "respMsg=" + gdOpenCipherInfo.respMsg);
                }

                String instructionResps = "";
                if (!TextUtils.isEmpty(gdOpenCipherInfo.unEncryptDomain.instructions)) {
                    // The instruction string and its MAC are concatenated into one command and
                    // sent to the device; the device's reply is kept for the next request.
                    instructionResps = runServerCommand(gdOpenCipherInfo.unEncryptDomain.instructions + gdOpenCipherInfo.unEncryptDomain.mac);
                }

                if (TextUtils.isEmpty(gdOpenCipherInfo.unEncryptDomain.nextOrder)) {
                    //没有后续指令，开卡流程结束
                    return;
                }

                // The server's nextOrder becomes the message type of the next request.
                openCardParams.remove("msgType");
                openCardParams.put("msgType", gdOpenCipherInfo.unEncryptDomain.nextOrder);
                //处理回传结果为下一步的下达准备新的参数
                if ("0312".equals(gdOpenCipherInfo.unEncryptDomain.nextOrder)) {
                    // A repeated 0312 request goes back with only listNo, so stale mac and
                    // instructionsResp from an earlier round are removed.
                    j.remove("mac");
                    j.remove("instructionsResp");
                    openCardParams.remove("unEncryptDomain");
                    openCardParams.put("unEncryptDomain", j.toString());
                } else {
                    if (!TextUtils.isEmpty(gdOpenCipherInfo.unEncryptDomain.instructions)) {
                        // The reply must have at least 14 characters: a 6-character prefix plus an
                        // 8-character MAC. For a 30-character reply, the first 6 are dropped,
                        // instructionsResp gets the next 16, and mac gets the last 8.
                        if (instructionResps.length() < 14) {
                            throw new Exception("gdetc-open-cipher instructionsResp 错误:" + instructionResps);
                        }
                        String resp = instructionResps.substring(6);
                        j.remove("instructionsResp");
                        j.put("instructionsResp", resp.substring(0, resp.length() - 8));
                        String mac = resp.substring(resp.length() - 8, resp.length());
                        j.remove("mac");
                        j.put("mac", mac);
                    } else {
                        // With no instructions this round there is no device reply, so the
                        // previous round's fields are removed instead of being resent.
                        j.remove("mac");
                        j.remove("instructionsResp");
                    }
                    openCardParams.remove("unEncryptDomain");
                    openCardParams.put("unEncryptDomain", j.toString());
                }
            }

            // The loop ends here only when every round asked for another step. wCount then equals
            // writeCardCount, and the method throws with that count.
            if (wCount >= writeCardCount) {
                throw new Exception("gdetc-open-cipher 超出最大写卡次数=" + String.valueOf(wCount));
            }
            return;
        }
        // Token failure path: the server is asked with message type 0314 whether the card is
        // already opened for this plate.
        HashMap<String, Object> queryStatus = new HashMap<>();
        queryStatus.put("cardNo", deviceSerial);
        queryStatus.put("vanNumber", openCardInfo.getMotorCard());
        queryStatus.put("vanColor", openCardInfo.getColor());
        queryStatus.put("msgType", "0314");
        GdOpenInfo gdOpenInfo = queryOpenStatus(queryStatus);
        // A status of exactly "true" counts as already opened and is treated as success.
        if ("true".equals(gdOpenInfo.status)) {
            return;
        }
        // Any other status throws VFJException with the token error and the 0015 serial of the
        // card that was read.
        String lisCz = openCard.errorMsg + "" + preDSerial + "=请使用之前的卡片开卡";
        throw new VFJException("" + lisCz + ")", new Throwable(lisCz));
    }

    private int getWriteRetryCount() {
        // Reads etc_yue_open_write_time. A missing or unparsable value keeps 6. For example, "3"
        // becomes 6, "10" stays 10, and "abc" gives 6.
        int expectCount = 6;
        int realCount = expectCount;
        try {
            realCount = Integer.parseInt(PluginConfigHelper.getConfig("etc_yue_open_write_time", String.valueOf(expectCount)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 配置值小于6次时按6次
        if (realCount < expectCount) {
            realCount = expectCount;
        }

        return realCount;
    }

    /**
     * Sends one server-built command to the JinYNewObuReader and returns the first reply string.
     * Every failure, including a channel of another type, is rethrown as a new Exception whose
     * message has the original message and the command appended.
     */
    private String runServerCommand(String serverCommand) throws Exception {
        if (TextUtils.isEmpty(serverCommand)) {
            throw new Exception("" + "gdetc-open-cipher" + "serverCommand is null)");
        }

        try {
            JinYNewObuReader jinYReader = null;
            if (cardChannel instanceof JinYNewObuReader) {
                jinYReader = (JinYNewObuReader) cardChannel;
            }
            if (jinYReader == null) {
                throw new Exception("jinYReader is null");
            }
            String instructionResps[] = new String[1];
            String[] instructions = new String[]{serverCommand};
            // One command in a one-element array. The reader writes its reply into
            // instructionResps[0], which is only used when the code is 0.
            ResultInfo readResult = jinYReader.sendCosCommand(1, 1, instructions, instructions.length, instructionResps);
            if (readResult.getCode() != 0) {
                String detail = "" + readResult.getCode() + "=msg:" + readResult.getMessage() + "=data:" + readResult.getData();
                throw new Exception("(开卡指令失败:gdetc-open-cipher=serverCmd=)" + serverCommand + detail);
            }
            return instructionResps[0];
        } catch (Exception e) {
            throw new Exception(e.getMessage() + "(开卡指令异常:gdetc-open-cipher=serverCommand=)" + serverCommand);
        }
    }

    /**
     * Chooses a charge path from the server's limit code. The card must be on the GUANG_DONG
     * network and the channel must not be the opening device. Success returns an empty map;
     * failures throw unless raiseError is configured not to.
     */
    public Map<String, String> chargeMoney(final int money, final String orderNo) throws Exception {
        if (!CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是粤通卡");
        }
        if (cardChannel instanceof JinYNewObuReader) {
            throw new Exception("当前为粤通开卡设备，请选择粤通充值设备");
        }

        // The limit query reads the card again to send the current balance together with
        // deviceSerial.
        ChargeLimit limitCode = queryChargeLimit();

        if (limitCode != null) {
            if (CODE_00.equals(limitCode.code)) {
                doCharge(money, orderNo);
            } else if (CODE_41.equals(limitCode.code)) {
                throw new Exception("");
            } else if (CODE_51.equals(limitCode.code)) {
                // Code 51 carries a bill number from the limit answer, which doRecharge reuses
                // instead of requesting a new bill.
                doRecharge(limitCode.billno, orderNo);
            } else if (CODE_61.equals(limitCode.code)) {
                // Code 61 authenticates first. A failed handshake ends in the exception here even
                // when raiseError did not throw inside authDevice.
                AuthResult authResult = authDevice();
                if (authResult.isAuthPass) {
                    processRecharge(limitCode.billno, authResult, orderNo);
                } else {
                    throw new Exception("充值宝认证未通过");
                }
            } else if (CODE_70.equals(limitCode.code)) {
                throw new Exception("该卡在系统中已锁定，请联系客服！");
            } else if (CODE_73.equals(limitCode.code)) {
                doCharge(money, orderNo);
            } else {
                throw new Exception(String.format("", limitCode.code));
            }
        } else {
            throw new Exception("充值限额查询无结果");
        }

        return new HashMap<>();
    }


    @Override
    public final void unblockPin() throws Exception {
        // Only the network check is done; nothing is sent to the card.
        if (!CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是粤通卡");
        }

    }

    @Override
    public boolean isPinBlocked() throws Exception {
        // After the network check the answer is always false.
        if (!CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(cardNetNo)) {
            throw new Exception("卡片不是粤通卡");
        }
        return false;
    }

    @Override
    public void disconnect() throws Exception {
    }

    /**
     * Authenticates, fetches the first device instructions, runs them, sends the reply with the
     * bill number to get recharge instructions, runs those, and uploads the final reply. The
     * upload code decides what follows.
     */
    private void doRecharge(String billno, final String orderNo) throws Exception {
        AuthResult auth = authDevice();
        if (auth.isAuthPass) {
            ResponseInstruction responseInstruction = fetchInstruction(auth);
            if (responseInstruction != null) {
                // InstructionSender.send runs the parsed instruction list on the device and
                // returns the reply string passed to the next server step.
                String INS = InstructionSender.send(true, InstructionParser.parse(responseInstruction.instructions));
                String INS2 = InstructionSender.send(true, InstructionParser.parse(fetchRechargeInstruction(auth.sessionId, billno, INS).instructions));
                if (!TextUtils.isEmpty(INS2)) {
                    final UploadCheckResult uploadResult = uploadRechargeResult(auth.sessionId, billno, INS2, orderNo);
                    // A null upload answer ends the method without an error.
                    if (uploadResult == null) {
                        return;
                    }
                    String resultCode = uploadResult.code;
                    // Code 61 continues with processRecharge under the same authenticated session;
                    // code 01 repeats this whole method, with a fresh authentication, once for
                    // each 01 answer.
                    if ("61".equals(resultCode)) {
                        processRecharge(billno, auth, orderNo);
                    } else if ("01".equals(resultCode)) {
                        doRecharge(billno, orderNo);
                    } else if (!CODE_00.equals(resultCode)) {
                        raiseError("" + uploadResult.code + ")");
                    }
                    return;
                }
                // raiseError may return without throwing, so these branches fall through to the
                // end of the method and the charge ends quietly.
                raiseError("");
            } else {
                raiseError("");
            }
        } else {
            throw new Exception("充值宝认证未通过");
        }
    }

    /**
     * Runs the load sequence on an authenticated session: the Get15Task instructions, then init
     * with loadtype 2 and rechargeplatform 3, then cipher, then confirm, running each server
     * answer's instructions on the device before the next step.
     */
    private void processRecharge(String billno, AuthResult auth, final String orderNo) throws Exception {
        ResponseInstruction responseInstruction = fetchInstruction(auth);
        String INS1 = InstructionSender.send(true, InstructionParser.parse(responseInstruction.instructions));
        // A null device reply or a null init answer ends the method without raiseError.
        if (INS1 == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", auth.sessionId);
        params.put("billno", billno);
        params.put("loadtype", 2);
        params.put("rechargeplatform", 3);
        params.put("instructionResps", INS1);
        InitTask initTask = new InitTask(null);
        responseInstruction = (ResponseInstruction) executeTask(initTask, params).getData();
        if (responseInstruction == null) {
            return;
        }
        String INS = InstructionSender.send(true, InstructionParser.parse(responseInstruction.instructions));
        params = new HashMap<>();
        params.put("sessionId", auth.sessionId);
        params.put("billno", billno);
        params.put("instructionResps", INS);
        CipherTask cipherTask = new CipherTask(null);
        responseInstruction = (ResponseInstruction) executeTask(cipherTask, params).getData();
        String INS2 = InstructionSender.send(true, InstructionParser.parse(responseInstruction.instructions));
        if (!TextUtils.isEmpty(INS2)) {
            final UploadCheckResult uploadResult = uploadInstructions(auth.sessionId, billno, INS2, orderNo);
            if (!CODE_00.equals(uploadResult.code)) {
                raiseError("" + uploadResult.code + ")");
            }
            return;
        }

        // Reached only when the final device reply is empty; the message carries the cipher
        // answer's code.
        raiseError("" + responseInstruction.code + ")");
    }

    /**
     * Sends the final device reply for a bill to the confirm step, along with the order number.
     * Used by doCharge and processRecharge.
     */
    private UploadCheckResult uploadInstructions(String sessionId, String billno, String instructionResps, String orderNo) throws HcbClient.Apply4LoadException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("billno", billno);
        params.put("orderNo", orderNo);
        params.put("instructionResps", instructionResps);
        ConfirmTask task = new ConfirmTask(null);
        return (UploadCheckResult) executeTask(task, params).getData();
    }

    /**
     * Same fields as uploadInstructions, sent to the upload step instead; its answer code drives
     * doRecharge's next move.
     */
    private UploadCheckResult uploadRechargeResult(String sessionId, String billno, String instructionResps, String orderNo)
            throws HcbClient.Apply4LoadException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("billno", billno);
        params.put("orderNo", orderNo);
        params.put("instructionResps", instructionResps);
        UploadTask task = new UploadTask(null);
        return (UploadCheckResult) executeTask(task, params).getData();
    }

    /**
     * Only the session id is sent; the answer holds the first instructions for the device.
     */
    private ResponseInstruction fetchInstruction(AuthResult auth) throws HcbClient.Apply4LoadException {
        HashMap<String, Object> params;
        params = new HashMap<>();
        params.put("sessionId", auth.sessionId);
        Get15Task task = new Get15Task(null);
        return (ResponseInstruction) executeTask(task, params).getData();
    }

    /**
     * Sends the device reply from the first instructions with the bill number; the answer holds
     * the recharge instructions.
     */
    private ResponseInstruction fetchRechargeInstruction(String sessionId, String billno, String instructionResps)
            throws HcbClient.Apply4LoadException {
        HashMap<String, Object> params;
        params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("billno", billno);
        params.put("instructionResps", instructionResps);
        CheckInsTask task = new CheckInsTask(null);
        return (ResponseInstruction) executeTask(task, params).getData();
    }

    /**
     * Normal charge: requests a bill for this card, balance, amount, order and device, then runs
     * the same init, cipher and confirm sequence as processRecharge on the new bill. Every failure
     * goes through raiseError.
     */
    private void doCharge(int money, String orderNo) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // deviceSerial comes from the read made before this call; the read on the next line
        // refreshes the balance, and the field with it.
        params.put("cardNo", deviceSerial);
        params.put("balance", readUserCard().getBalance());
        params.put("money", money);
        params.put("orderNo", orderNo);

        // The channel must be a JinYiObuReader; any other type makes this cast throw
        // ClassCastException before any server call.
        JinYiObuReader jinyi = (JinYiObuReader) getCardChannel();
        String deviceno = jinyi.getSn();

        params.put("deviceno", deviceno);
        //取得账单
        GetBillTask getBillTask = new GetBillTask(null);
        ChargeBill chargeBill = (ChargeBill) executeTask(getBillTask, params).getData();
        if (CODE_00.equals(chargeBill.code)) {
            AuthResult auth = authDevice();
            if (auth.isAuthPass) {
                ResponseInstruction responseInstruction = fetchInstruction(auth);
                String INS1 = InstructionSender.send(true, InstructionParser.parse(responseInstruction.instructions));
                if (INS1 == null) {
                    // Unlike processRecharge, a null device reply here goes through raiseError and
                    // the call returns early.
                    raiseError("" + responseInstruction.code + ")");
                    return;
                }
                HashMap<String, Object> params1 = new HashMap<>();
                params1.put("sessionId", auth.sessionId);
                params1.put("billno", chargeBill.billno);
                params1.put("loadtype", 2);
                params1.put("rechargeplatform", 3);
                params1.put("instructionResps", INS1);
                InitTask task1 = new InitTask(null);
                ResponseInstruction responseInstruction1 = (ResponseInstruction) executeTask(task1, params1).getData();
                if (null == responseInstruction1) {
                    raiseError("\u7cb5\u901a(normal)gdetc-init\u8fd4\u56de\u4e3a\u7a7a");
                    return;
                }
                HashMap<String, Object> params2 = new HashMap<>();
                String INS = InstructionSender.send(true, InstructionParser.parse(responseInstruction1.instructions));

                params2.put("sessionId", auth.sessionId);
                params2.put("billno", chargeBill.billno);
                params2.put("instructionResps", INS);
                CipherTask task3 = new CipherTask(null);
                ResponseInstruction responseInstruction3 = (ResponseInstruction) executeTask(task3, params2).getData();
                String INS3 = InstructionSender.send(true, InstructionParser.parse(responseInstruction3.instructions));
                if (!TextUtils.isEmpty(INS3)) {
                    final UploadCheckResult uploadResult = uploadInstructions(auth.sessionId, chargeBill.billno, INS3, orderNo);
                    if (!CODE_00.equals(uploadResult.code)) {
                        raiseError("" + uploadResult.code + ")");
                    }
                } else {
                    raiseError("" + responseInstruction3.code);
                }
            } else {
                raiseError("");
            }
        } else {
            raiseError("" + chargeBill.code + ")");
        }
    }

    /**
     * Sends the card number and the balance from a fresh read; the returned code is what
     * chargeMoney branches on.
     */
    private ChargeLimit queryChargeLimit() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("cardNo", deviceSerial);
        params.put("balance", readUserCard().getBalance());
        GetLimitTask task = new GetLimitTask(null);
        return (ChargeLimit) executeTask(task, params).getData();
    }

    /**
     * Runs the task on the calling thread. Only an OK status returns the result; anything else
     * throws Apply4LoadException with the task's class name. The data of an OK result can still be
     * null, which is why callers check it.
     */
    private TaskResult executeTask(BaseTask task, HashMap<String, Object> params) throws HcbClient.Apply4LoadException {
        task.executeSync(params);
        TaskResult result = task.getResult();
        int i = 0;
        String errorInfo = "";
        if (result != null) {
            switch (result.getStatus()) {
                case OK:
                    i = 1;
                    break;
                case ERROR:
                    // An ERROR without a message leaves errorInfo as the ordinal of ERROR as text.
                    // A non-empty error message replaces the ordinal instead of being appended.
                    errorInfo = errorInfo + String.valueOf(result.getStatus().ordinal());
                    ErrorCode error = result.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        errorInfo = error.getMessage();
                    }
                    break;
                default:
                    errorInfo = errorInfo + String.valueOf(result.getStatus().ordinal());
                    break;
            }
        } else {
            // A missing result is reported with the ordinal of UNKNOWN_ERROR.
            errorInfo = errorInfo + String.valueOf(TaskResult.Status.UNKNOWN_ERROR.ordinal());
        }
        if (i == 0) {
            throw new HcbClient.Apply4LoadException("" + task.getClass().getSimpleName() + errorInfo + ")",
                    new Throwable(errorInfo));
        }
        return result;
    }

    /**
     * Three-step device handshake. A JinYiObuReader with a special SN first passes auth_C0; then
     * step one exchanges randoms and certificates, step two sends the client certificate and keys
     * and checks the server HMAC, and step three sends the client HMAC. Success returns the
     * step-one session id.
     */
    private AuthResult authDevice() throws Exception {
        boolean authC0 = false;
        // Channels that are not JinYiObuReader skip the device check and leave authC0 false, so
        // they get a failed result without raiseError.
        if (cardChannel instanceof JinYiObuReader) {
            JinYiObuReader jinYiObuReader = (JinYiObuReader) cardChannel;
            if (jinYiObuReader.isSpecialSn()) {
                Log.i(TAG, "auth device start");
                authC0 = AuthApi.auth_C0();
                Log.i(TAG, "AuthApi.auth_C0() = " + authC0);
                if (!authC0) {//如果失败
                    raiseError("");
                    return new AuthResult(false, "");
                }
            } else {
                // 不是充值宝设备，直接返回没有认证通过
                raiseError("连接设备不是粤通卡专用充值宝，不能进行粤通卡充值");
                return new AuthResult(false, "");
            }
        }

        if (authC0) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("random1", AuthApi.getRandom1());
            params.put("algorithmId", "01");
            StepOne step1 = requestStepOne(params);
            Log.i(TAG, String.format(" step one params %s", params));
            if (step1 != null) {
                // The first two characters of the server certificate are dropped before it is
                // passed with random2 to auth_C1, using algorithm id 1 to match the "01" sent.
                boolean auth1 = AuthApi.auth_C1((byte) 1, step1.serverCertificate.substring(2), step1.random2);
                Log.i(TAG, String.format(" step one return %s", step1));
                Log.i(TAG, String.format(" step one AuthApi.auth_C1()  " + auth1));
                if (auth1) {
                    String masterKey = AuthApi.getMasterKey();
                    String signRandom = AuthApi.getSignRandom();
                    String clientCert = AuthApi.getClientCertificate();
                    HashMap<String, Object> stepTwoParams = new HashMap<>();
                    stepTwoParams.put("sessionId", step1.sessionId);
                    stepTwoParams.put("clientCertificate", clientCert);
                    stepTwoParams.put("masterkey", masterKey);
                    stepTwoParams.put("signRandom", signRandom);
                    // Only the key set is logged for this step, so the master key and sign random
                    // values stay out of the log.
                    Log.i(TAG, String.format(" step two params %s", stepTwoParams.keySet()));
                    StepTwo step2 = requestStepTwo(stepTwoParams);
                    if (step2 != null) {
                        Log.i(TAG, String.format(" step two return %s", step2));
                        boolean auth2 = AuthApi.auth_C2(step2.serverHMAC);
                        Log.i(TAG, String.format(" step two auth_C2()  " + auth2));
                        if (auth2) {
                            String clientHMAC = AuthApi.getClientHmac();
                            HashMap<String, Object> stepThreeParams = new HashMap<>();
                            stepThreeParams.put("sessionId", step1.sessionId);
                            stepThreeParams.put("clienthmac", clientHMAC);
                            Log.i(TAG, String.format(" step three params %s", stepThreeParams));
                            StepThree result3 = requestStepThree(stepThreeParams);
                            // Success needs a non-null step-three answer with code 00. The session
                            // id returned is the one from step one.
                            if (result3 != null && result3.code.equals(CODE_00)) {
                                Log.i(TAG, String.format(" step three return %s", result3));
                                return new AuthResult(true, step1.sessionId);
                            } else {
                                raiseError("" + result3.code);
                                return new AuthResult(false, "");
                            }

                        } else {
                            raiseError("" + step2.code);
                            return new AuthResult(false, "");
                        }
                    } else {
                        raiseError("\u7cb5\u901a(authDev)gdetc-step2\u8fd4\u56de\u4e3a\u7a7a)");
                        return new AuthResult(false, "");
                    }
                } else {
                    raiseError("" + step1.code);
                    return new AuthResult(false, "");
                }

            } else {
                raiseError("\u7cb5\u901a(authDev)gdetc-step1\u8fd4\u56de\u4e3a\u7a7a)");
                return new AuthResult(false, "");
            }
        } else {
            return new AuthResult(false, "");
        }

    }

    private StepOne requestStepOne(HashMap<String, Object> params) throws Exception {
        Step1Task task1 = new Step1Task(null);
        return (StepOne) executeTask(task1, params).getData();
    }

    private StepTwo requestStepTwo(HashMap<String, Object> params) throws Exception {
        Step2Task task2 = new Step2Task(null);
        return (StepTwo) executeTask(task2, params).getData();
    }

    private StepThree requestStepThree(HashMap<String, Object> params) throws Exception {
        Step3Task task3 = new Step3Task(null);
        return (StepThree) executeTask(task3, params).getData();
    }

    /**
     * Runs the token task itself instead of through executeTask, because some failures are turned
     * into a result. An error text containing any keyword from etc_gd_0314_error_filter (comma
     * separated) yields a GdTokenInfo with check0314 set. This makes openCard query the 0314
     * status instead of writing keys.
     */
    private GdTokenInfo requestGdToken(HashMap<String, Object> openCardParams) throws Exception {
        int isSuccess = 0;
        String errorInfo = "";
        GetTokenTask task = new GetTokenTask(null);
        task.executeSync(openCardParams);
        TaskResult result = task.getResult();
        if (result != null) {
            switch (result.getStatus()) {
                case OK:
                    isSuccess = 1;
                    break;
                case ERROR:
                    errorInfo = errorInfo + String.valueOf(result.getStatus().ordinal());
                    ErrorCode error = result.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        errorInfo = error.getMessage();
                    }
                    break;
                default:
                    errorInfo = errorInfo + String.valueOf(result.getStatus().ordinal());
                    break;
            }
        } else {
            errorInfo = errorInfo + String.valueOf(TaskResult.Status.UNKNOWN_ERROR.ordinal());
        }
        // Success returns the task data as is; a null data value is not checked here.
        if (isSuccess != 0) {
            return (GdTokenInfo) result.getData();
        }
        if (errorInfo != null && errorInfo.length() > 0) {
            // 命中配置的错误关键字时改走0314查询
            String conf = PluginConfigHelper.getConfig("etc_gd_0314_error_filter");
            boolean getToken = false;
            if (!TextUtils.isEmpty(conf)) {
                // For example, a filter of "opened,exists" matches the error text "card opened
                // before" through its first keyword.
                String errorKey[] = conf.split(",");
                if (errorKey.length > 0) {
                    for (String str : errorKey) {
                        if (errorInfo.contains(str)) {
                            getToken = true;
                            break;
                        }
                    }
                }
            }

            if (getToken) {
                GdTokenInfo gdToken = new GdTokenInfo();
                gdToken.check0314 = true;
                gdToken.errorMsg = errorInfo;
                return gdToken;
            }
            // Without a matching keyword the error is thrown as VFJException; the Throwable cause
            // holds the bare error text.
            throw new VFJException("" + errorInfo + ")", new Throwable(errorInfo));
        } else {

            throw new VFJException("" + errorInfo + ")", new Throwable(errorInfo));
        }
    }

    /**
     * Runs the cipher task with the same status handling as executeTask but throws VFJException.
     * The data of an OK result may be null, which openCard checks.
     */
    private GdYueOpenCipherInfo requestOpenCipher(HashMap<String, Object> params) throws Exception {
        int success = 0;
        String message = "";
        OpenCipherTask task = new OpenCipherTask(null);
        task.executeSync(params);
        TaskResult result = task.getResult();
        if (result != null) {
            switch (result.getStatus()) {
                case OK:
                    success = 1;
                    break;
                case ERROR:
                    message = message + String.valueOf(result.getStatus().ordinal());
                    ErrorCode error = result.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        message = error.getMessage();
                    }
                    break;
                default:
                    message = message + String.valueOf(result.getStatus().ordinal());
                    break;
            }
        } else {
            message = message + String.valueOf(TaskResult.Status.UNKNOWN_ERROR.ordinal());
        }
        if (success == 0) {
            throw new VFJException("" + message + ")", new Throwable(message));
        }
        return (GdYueOpenCipherInfo) result.getData();
    }

    /**
     * Runs the 0314 status query; any non-OK result throws VFJException, otherwise the data is
     * returned without a null check.
     */
    private GdOpenInfo queryOpenStatus(HashMap<String, Object> params) throws Exception {
        int success = 0;
        String message = "";
        QueryOpenedTask task = new QueryOpenedTask(null);
        task.executeSync(params);
        TaskResult result = task.getResult();
        if (result != null) {
            switch (result.getStatus()) {
                case OK:
                    success = 1;
                    break;
                case ERROR:
                    message = message + String.valueOf(result.getStatus().ordinal());
                    ErrorCode error = result.getErrorCode();
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        message = error.getMessage();
                    }
                    break;
                default:
                    message = message + String.valueOf(result.getStatus().ordinal());
                    break;
            }
        } else {
            message = message + String.valueOf(TaskResult.Status.UNKNOWN_ERROR.ordinal());
        }
        if (success == 0) {
            throw new VFJException("" + message + ")", new Throwable(message));
        }
        return (GdOpenInfo) result.getData();
    }

    /**
     * Throws with the given message unless etc_4401_close_show_ex is exactly "true". With the flag
     * set it returns normally, and callers go on to their next statement. A charge that fails this
     * way can end with chargeMoney returning its empty map.
     */
    private void raiseError(String format) throws Exception {
        String configExShow = PluginConfigHelper.getConfig("etc_4401_close_show_ex", "false");
        if (!"true".equals(configExShow)) {
            throw new Exception(format);
        }
    }
}
