/*
 * Reads, issues and tops up a smart card over a CardChannel by sending APDU command strings and
 * parsing the replies. Every read runs the same command sequence, builds a Card15File from the
 * F0015 reply, and caches the net number, short serial, combined serial and version in fields.
 * Later calls depend on those cached fields: the net-number checks, AID choice and server requests
 * all use them, so a card read must come before record, load or PIN calls. Writes and loads are
 * two-phase: the card returns random or init data, a synchronous server task returns the next
 * command, and that command is sent back to the card. The public long operations run on
 * TaskExecutor and report results or errors through the CardCallback held in a field.
 */
package com.solnorix.etc.carddata;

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
import com.solnorix.async.TaskExecutor;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.TaskResult;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ShanxiCardHandler extends CardHandleClient {
    /**
     * Tag passed to Logger and ErrorReporter; it is public, static and not final, so any code can
     * reassign it.
     */
    public static String TAG = ShanxiCardHandler.class.getSimpleName();

    /**
     * Card serial from the last read; updateCardFile sends it to the server as cardNo, so it is
     * null until a read has run.
     */
    protected String shortCardNo;
    /**
     * Hex of the net-number bytes from the last read; the SHAN_XI checks compare against it, and
     * while it is still null they always throw.
     */
    private String netNo;
    /**
     * Starts at 0x10, so getCardAid(false) picks the 0x10 AID until a read replaces this with the
     * card's real version.
     */
    private byte cardVersion = (byte) 0x10;
    /**
     * Reads of this field race with stopReading, which sets it to null from another thread, so
     * users copy it or check it just before each call.
     */
    private CardCallback callback;
    /**
     * Keeps the handle returned by TaskExecutor for the background configure run started in
     * initReader.
     */
    private AsyncTask<Void, Void, Void> task;


    /**
     * Passes the channel to the base class and then stores it again here, so initReader sees it; a
     * null cc makes initReader create a device reader instead.
     */
    public ShanxiCardHandler(Context context, CardChannel cc) throws Exception {
        super(context, cc);
        cardChannel = cc;
        initReader(context);
    }

    @Override
    protected void initReader(Context context) throws Exception {
        // With no channel supplied, the reader comes from DeviceModelChecker and the POS_NFC
        // display text is cached under "ReaderType".
        if (cardChannel == null) {
            cardChannel = DeviceModelChecker.createReader();
            CacheStore.put("ReaderType", CardHandleClient.ReaderType.POS_NFC.getDisplayText());
        }
        // configure runs in the background, so the constructor can return before terminalId and
        // merchantId are set; loadMoney uses both, so it must not run before this task ends.
        task = TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String tNo = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                String nNo = TerminalNumberModel.getDeviceInfo().getMerchantNo();
                try {
                    // Passes fields inherited from the base class together with the terminal and
                    // merchant numbers read from the device info.
                    configure(cardNo, timeout, tNo, nNo, retryCount, sequenceNo, cardChannel, operatorId);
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

    @Override
    public void stopReading() {
        // Only drops the listener: tasks already running keep going, and their callback null
        // checks then skip delivery.
        callback = null;

    }

    @Override
    public UserCard readUserCard2() throws Exception {
        // Same as readUserCard(true): it reads the card and refreshes the cached serial, net
        // number and version.
        return readUserCard(true);

    }

    @Override
    public void issueCard(final OpenCardInfo openCardInfo) {
        // Runs off the calling thread; every outcome is reported through the callback or
        // ErrorReporter, never as a thrown exception.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh read gives the current F0015, F0016 and F0019 contents to edit, and
                    // refreshes shortCardNo for the server calls in updateCardFile.
                    UserCard userCard = readUserCard(true);
                    Card15File card15File = new Card15File(userCard.getF0015());
                    card15File.setPlateNumber(openCardInfo.getMotorCard());
                    card15File.setUserType((byte) openCardInfo.getUserType());
                    card15File.setPlateColor(String.valueOf(openCardInfo.getColor()));
                    Date date = getOpenCardBeginDate();
                    card15File.setStartDate(DateFormats.dayFormat.format(date));
                    // Adds ten years to the start date in place with the deprecated Date year
                    // accessors; the start string was already formatted on the line above, so
                    // changing date here does not affect it.
                    date.setYear(date.getYear() + 10);
                    // The expiry falls 30 days before the tenth anniversary of the start. The
                    // trailing L makes the last multiply a long: 30*24*3600 = 2,592,000 as an int,
                    // times 1000L gives 2,592,000,000 ms, which is above the int maximum of
                    // 2,147,483,647.
                    Date endDate = new Date(date.getTime() - 30 * 24 * 3600 * 1000L);
                    card15File.setExpireDate(DateFormats.dayFormat.format(endDate));
                    // Cars are banded by the capacity parsed as a whole number: up to 7, 8–19,
                    // 20–39 and above 39. A value that is not an integer throws
                    // NumberFormatException, and the catch below reports it.
                    if (openCardInfo.getMotorType() == OpenCardInfo.MotorType.Car.ordinal()) {
                        String code = "";
                        int capacity = Integer.parseInt(openCardInfo.getCapacity());
                        if (capacity <= 7) {
                            code = "";
                        } else if (capacity > 7 && capacity <= 19) {
                            code = "";
                        } else if (capacity > 19 && capacity <= 39) {
                            code = "";
                        } else if (capacity > 39) {
                            code = "";
                        }
                        card15File.setVehicleClass(code);
                    } else {
                        String code = "";
                        // Other motor types divide the parsed capacity by 1000 before banding. For
                        // example, "4500" gives 4.5, which falls in the band above 2 and up to 5.
                        Double capacity = Double.parseDouble(openCardInfo.getCapacity()) / 1000;
                        if (capacity <= 2) {
                            code = "";
                        } else if (capacity > 2 && capacity <= 5) {
                            code = "";
                        } else if (capacity > 5 && capacity <= 10) {
                            code = "";
                        } else if (capacity > 10 && capacity <= 15) {
                            code = "";
                        } else if (capacity > 15) {
                            code = "";
                        }
                        card15File.setVehicleClass(code);
                    }
                    AccountRecord accountRecord = new AccountRecord(userCard.getF0016());
                    accountRecord.setHolderName(openCardInfo.getAccountName());
                    // The stored credential type is one more than the type in openCardInfo, so 0
                    // is written as 1; the byte cast wraps values above 126.
                    accountRecord.setCredentialType((byte) (openCardInfo.getCredentialType() + 1));
                    accountRecord.setCredentialNo(openCardInfo.getCredentialNo());
                    String info = ByteUtils.bytesToHex(card15File.getRawBytes());
                    Logger.info(TAG, "" + info);
                    // The 0015 contents are written before the account record. Each write is a
                    // full card-server-card round trip, so if the second one fails the first has
                    // already been written.
                    updateCardFile("", card15File.toBytes());
                    updateCardFile("", accountRecord.toBytes());
                    CardStatusRecord cardStatusRecord = new CardStatusRecord(userCard.getF0019());
                    cardStatusRecord.setStatus((byte) 0);
                    // The field is read once into cb, so the null check and the onCardRead call
                    // use the same reference even if stopReading runs in between.
                    CardCallback cb = callback;
                    if (cb != null) {
                        // Reads the card again so the callback gets the contents as they are after
                        // the writes.
                        UserCard userCard2 = readUserCard(true);
                        cb.onCardRead(userCard2);
                    }

                } catch (Exception e) {
                    // Failures go to onProgress as the exception's text, not to onFailure.
                    if (callback != null) {
                        callback.onProgress(e.toString());
                    }
                    ErrorReporter.reportShanxiException(e, "WriteCard", TAG);
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void loadCard(final int money, final String orderId) throws
            Exception {

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // readCardInfo and then readUserCard(true) refresh netNo, deviceSerial and
                    // cardVersion; loadMoney checks and uses these fields.
                    readCardInfo();
                    readUserCard(true);
                    Map<String, String> map = null;

                    try {
                        // Charge records are read again after a load that succeeded.
                        map = loadMoney(money, orderId);
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {

                        e.printStackTrace();
                        readChargeRecords();
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                    if (map != null) {
                        Set<String> keys = map.keySet();
                        for (String key : keys) {
                            Logger.debug("" + key + "" + map.get(key));
                        }
                        if (callback != null) {
                            callback.onData(map);

                        }
                    }
                } catch (Exception e) {
                    // Reading the charge records has its own try, so if that read fails the
                    // original exception is still the one passed to onFailure.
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
     * Fills properties, which updateCardFile checks before any write, and sets the channel,
     * terminal id and merchant id that loadMoney later uses. The cardNo, timeout, retryCount,
     * sequenceNo and operatorId arguments are not used in the body.
     */
    public void configure(String cardNo, int timeout, String terminateId, String netNodeId, int retryCount, int
            sequenceNo, CardChannel cardChannel, String operatorId)
            throws Exception {
        properties.put("", "");
        properties.put("", "");
        properties.put("", "");
        this.cardChannel = cardChannel;
        this.terminalId = terminateId;
        this.merchantId = netNodeId;
        Log2.logDebug("");
        Log2.logDebug("");
    }


    @Override
    public UserCard readUserCard() throws Exception {
        String hexPse = "";
        cardChannel.transmitHex(hexPse);
        String hexPPse = "";
        byte[] rtnPse = cardChannel.transmitHex(hexPPse);
        String restr = "";
        cardChannel.transmitHex(restr);
        String rstr = "";
        byte[] f0015 = cardChannel.transmitHex(rstr);
        byte[] f0016 = new byte[70];
        byte[] f0019 = new byte[12];
        byte[] getDataRtn = cardChannel.transmitHex("");
        //余额
        byte[] balanceRstr = cardChannel.transmitHex("");

        Card15File card15File = new Card15File(f0015);
        // deviceSerial is the net-number hex followed by the card serial, so it begins with the
        // same text that netNo holds.
        deviceSerial = ByteUtils.bytesToHex(card15File.getNetNoBytes()) + card15File.getCardSerial();
        shortCardNo = card15File.getCardSerial();
        netNo = ByteUtils.bytesToHex(card15File.getNetNoBytes());
        // Caching the version here is what makes getCardAid(false) match the card that was just
        // read.
        cardVersion = card15File.getVersion();
        //卡片主要信息
        UserCard userCard = new UserCard
                (f0015,
                        rtnPse,
                        f0016,
                        f0019,
                        getDataRtn,
                        ByteUtils.bytesToInt(balanceRstr));
        return userCard;
    }

    @Override
    public UserCard readUserCard(boolean update) throws Exception {
        String hexPse = "";
        cardChannel.transmitHex(hexPse);

        String hexPPse = "";
        byte[] rtnPse = cardChannel.transmitHex(hexPPse);

        String restr = "";
        cardChannel.transmitHex(restr);

        String rstr = "";
        byte[] f0015 = cardChannel.transmitHex(rstr);

        byte[] f0016 = new byte[70];

        byte[] f0019 = new byte[12];
        byte[] getDataRtn = cardChannel.transmitHex("");
        //余额
        byte[] balanceRstr = cardChannel.transmitHex("");


        Card15File card15File = new Card15File(f0015);
        deviceSerial = ByteUtils.bytesToHex(card15File.getNetNoBytes()) + card15File.getCardSerial();
        shortCardNo = card15File.getCardSerial();
        netNo = ByteUtils.bytesToHex(card15File.getNetNoBytes());
        cardVersion = card15File.getVersion();
        //卡片主要信息
        UserCard userCard = new UserCard
                (f0015,
                        rtnPse,
                        f0016,
                        f0019,
                        getDataRtn,
                        ByteUtils.bytesToInt(balanceRstr));
        if (update) {
            String cardNo = ByteUtils.bytesToHex(f0015);
            // The balance goes into the map as a decimal string of the decoded integer, for
            // example 1500 for a reply that decodes to 1500.
            String balance = String.valueOf(ByteUtils.bytesToInt(balanceRstr));
            Map<String, String> cardInfo = new HashMap<String, String>();
            cardInfo.put("CardNo", deviceSerial);
            cardInfo.put("Balance", balance);
            cardInfo.put("", cardNo);
            cardInfo.put("", ByteUtils.bytesToHex(rtnPse));
            cardInfo.put("", ByteUtils.bytesToHex(getDataRtn));

        }
        return userCard;
    }

    @Override
    public byte[] readTransactionRecords(int count) throws Exception {
        // Only the SHAN_XI net number is accepted; any other card, or no prior read, throws before
        // a command is sent.
        if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNo)) {
        } else {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u4e09\u79e6\u901a\u5361");
        }


        // Passing false uses the cached cardVersion and does not read the card again.
        String applySFB19 = getCardAid(false);
        String getRandomApdu = "";
        cardChannel.transmitHex(getRandomApdu);
        // Readers that support fast read return all records in one call and skip the select and
        // the 50-record limit below.
        if (cardChannel instanceof ObuReader) {
            ObuReader obuReader = (ObuReader) cardChannel;
            if (obuReader.supportsFastRead()) {
                return obuReader.readCardRecords(count, getCardAidAlt(false));
            }
        }
        try {
            cardChannel.transmitHex(applySFB19);
        } catch (ApduException e) {
            throw e;
        }
        // The limit applies only to the per-record loop: a count of 50 is allowed, 51 throws, and
        // 0 returns an empty array.
        if (count > 50) {
            throw new Exception("\u8bb0\u5f55\u957f\u5ea6\u4e0d\u5141\u8bb8\u8d85\u8fc750[" + count + "");
        }
        byte[] recordData;
        ByteBuilder byteBuilder = new ByteBuilder();
        // Each record reply is appended in order, so the result is the replies joined together
        // with no separators.
        for (int i = 0; i < count; i++) {
            try {
                recordData = new byte[]{};
                String apduRecord = ByteUtils.bytesToHex(recordData);
                byte[] sigCount = cardChannel.transmitHex(apduRecord);
                byteBuilder.append(sigCount);
            } catch (ApduException e) {
                Log2.logDebug(e.getMessage());
                // One specific error message ends the loop early and keeps the records gathered so
                // far; any other card error is rethrown.
                if (e.getMessage().equalsIgnoreCase("")) {
                    break;
                } else {
                    throw e;
                }
            } catch (Exception e) {
                throw e;
            }
        }
        byte[] trackRecord = byteBuilder.toByteArray();
        return trackRecord;
    }

    /**
     * The file id, uppercased, must already be a key in properties, which configure fills;
     * otherwise nothing is sent to the card. Each branch below first gets a random value from the
     * card, and the server uses it to build the write command.
     */
    public void updateCardFile(String fileId, byte[] data) throws Exception {
        if (!properties.containsKey(fileId.toUpperCase(Locale.getDefault()))) {
            throw new Exception("" + fileId +
                    "]\u4e0d\u80fd\u901a\u8fc7\u4e8c\u6b21\u53d1\u884c\u8fdb\u884c\u7ef4\u62a4");
        }
        Logger.info(TAG, "updateCardFile:" + fileId);
        byte[] random;
        String apdu;
        String hexDesc = ByteUtils.bytesToHex(data);
        if ("".equalsIgnoreCase(fileId)) {
            cardChannel.transmitHex("");
            random = cardChannel.transmitHex("");
        } else if ("".equalsIgnoreCase(fileId)) {
            cardChannel.transmitHex("");
            String sfb19Apdu = "";
            random = cardChannel.transmitHex(sfb19Apdu);
        } else {
            if ("".equalsIgnoreCase(fileId)) {
                if (!hexDesc.startsWith("")) {
                    throw new Exception("");
                }
                // On this branch the data must be exactly 43 bytes and its hex must start with the
                // expected prefix.
                if (data.length != 43) {
                    throw new Exception("");
                }
            }
            cardChannel.transmitHex("");
            apdu = "";
            random = cardChannel.transmitHex(apdu);
        }
        HashMap<String, Object> transData = new HashMap<String, Object>();
        transData.put("cardNo", shortCardNo);

        if ("".equalsIgnoreCase(fileId)) {
            // The length byte is the data length in bytes plus 4. For example, 20 bytes is 40 hex
            // characters, 40/2 + 4 = 24, written as 18; above 251 bytes the byte cast wraps, so
            // 252 gives 00.
            String desc = "" + ByteUtils.bytesToHex(new byte[]{(byte) (hexDesc.length() / 2 + 4)});
            desc += hexDesc;
            hexDesc = ByteUtils.bytesToHex(random) + desc;
        } else if ("".equalsIgnoreCase(fileId)) {
            String desc = "" + ByteUtils.bytesToHex(new byte[]{(byte) (hexDesc.length() / 2 + 4)});
            desc += hexDesc;
            hexDesc = ByteUtils.bytesToHex(random) + desc;
        } else if ("".equalsIgnoreCase(fileId)) {
            hexDesc = ByteUtils.bytesToHex(random) + "" + hexDesc;

        } else {
            hexDesc = "";
        }
        transData.put("data", hexDesc);
        // The flag sent to the server depends on which file is being written.
        if ("".equalsIgnoreCase(fileId)) {
            transData.put("flag", true);
        } else {
            transData.put("flag", false);
        }
        // Runs synchronously, so the calling thread blocks; issueCard calls it from a TaskExecutor
        // runnable.
        String accessData = postRequest(transData);
        // A null or empty reply throws before anything is sent; otherwise the reply is sent to the
        // card unchanged as the write command.
        if (accessData == null || accessData.length() < 1) {
            throw new Exception("" + accessData);

        }
        apdu = accessData.toString();
        cardChannel.transmitHex(apdu);


    }

    /**
     * Credits the card in three steps: an init-for-load command, a server request for the credit
     * command, then that command is sent to the card. It returns a map with the expected new
     * balance and the trace values.
     */
    public Map<String, String> loadMoney(int money, String orderId)
            throws
            Exception {
        if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNo)) {
        } else {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u4e09\u79e6\u901a\u5361");
        }

        // The mode stays MODE_TEST if anything fails before the credit command runs. It becomes
        // MODE_SPECIAL only when the credit command fails, and MODE_NORMAL after it succeeds.
        currentMode = MODE_TEST;
        String reqInitData = "";
        cardChannel.transmitHex(reqInitData);
        String applyLoad = getCardAid(false);
        try {
            cardChannel.transmitHex(applyLoad);
        } catch (ApduException e) {
            throw e;
        }
        byte[] rtn;
        ByteBuilder byteBuilder = new ByteBuilder(new byte[]{});
        // The init command is the amount as the bytes from intToBytes followed by the terminal id
        // decoded from hex, so it needs terminalId from configure.
        byteBuilder.append(ByteUtils.intToBytes(money));
        byteBuilder.append(ByteUtils.hexToBytes(terminalId));
        try {
            rtn = cardChannel.transmitHex(ByteUtils.bytesToHex(byteBuilder.toByteArray()));
        } catch (ApduException e) {
            // An error with the matching prefix is handled by sending a different command and
            // parsing that reply instead; any other error is rethrown.
            if (e.getMessage().startsWith("")) {
                String checkTerminal = "";
                rtn = cardChannel.transmitHex(checkTerminal);
            } else {
                throw e;
            }
        }

        // Parses the init reply into balance, trace, version, algorithm, random and MAC1, which
        // both maps below use.
        HcbClient.Init4LoadData initLoadData = new HcbClient.Init4LoadData(rtn);

        Map<String, String> msg304 = new HashMap<String, String>();
        msg304.put("CardNo", deviceSerial);
        msg304.put("Balance", String.valueOf(initLoadData.getBalanceValue()));
        msg304.put("Money", String.valueOf(money));
        msg304.put("KeyIndex", String.valueOf(1));
        msg304.put("CardTrace", ByteUtils.bytesToHex(initLoadData.getTrace()));
        msg304.put("Random", ByteUtils.bytesToHex(initLoadData.getRandom()));
        msg304.put("Mac1", ByteUtils.bytesToHex(initLoadData.getMac1()));
        msg304.put("OrderId", orderId);
        try {
            try {
                HashMap<String, Object> post304Map = new HashMap<String, Object>();
                // Each part is fixed-width hex: 4 + 2 + 1 + 1 + 4 + 4 = 16 bytes, so this value is
                // always 32 hex characters in that order.
                post304Map.put("", ByteUtils.bytesToFixedHex(initLoadData.getBalance(), 4)
                        + ByteUtils.bytesToFixedHex(initLoadData.getTrace(), 2)
                        + ByteUtils.bytesToFixedHex(new byte[]{initLoadData.getVersion()}, 1)
                        + ByteUtils.bytesToFixedHex(new byte[]{initLoadData.getAlgorithm()}, 1)
                        + ByteUtils.bytesToFixedHex(initLoadData.getRandom(), 4)
                        + ByteUtils.bytesToFixedHex(initLoadData.getMac1(), 4));
                post304Map.put("orderNo", orderId);
                post304Map.put("cardNo", deviceSerial);
                post304Map.put("terminateNo", terminalId);
                post304Map.put("", money);
                // The card's charge history is sent along with the request as JSON.
                post304Map.put("cardHistory", getChargeRecordJson());

                String hex205Rt = postApplyRequest(post304Map);

                // An empty server reply is treated as a failed apply, so nothing is sent to the
                // card.
                if (hex205Rt == null || hex205Rt.length() < 1) {
                    throw new HcbClient.Apply4LoadException("" + hex205Rt +
                            "");
                }
                try {
                    rtn = cardChannel.transmitHex(hex205Rt);

                } catch (ApduException e) {
                    // A matching error prefix is handled by sending a different command and using
                    // its reply; other errors set MODE_SPECIAL before being rethrown.
                    if (e.getMessage().startsWith("")) {
                        String fxpLoading = "";
                        rtn = cardChannel.transmitHex(fxpLoading);
                    } else {
                        currentMode = MODE_SPECIAL;
                        throw e;
                    }

                } catch (Exception e) {
                    currentMode = MODE_SPECIAL;
                    throw e;
                }
                currentMode = MODE_NORMAL;
                byteBuilder = new ByteBuilder(rtn);
                HashMap<String, String> tmpMsg305 = new HashMap<String,
                        String>();
                tmpMsg305.put("NetNodeId", merchantId);
                tmpMsg305.put("TerminalId", terminalId);
                // The new balance is computed here as the init balance plus the amount, not read
                // back from the card; for example, 1000 + 500 gives "1500". The int addition can
                // overflow.
                tmpMsg305.put("balanceAf", String.valueOf(initLoadData.getBalanceValue() + money));
                // The first 4 bytes of the credit reply are stored only when subBytes returns
                // them.
                byte[] chargeTraceBytes = byteBuilder.subBytes(0, 4);
                if (chargeTraceBytes != null) {
                    String transactionR205 = ByteUtils.bytesToHex(chargeTraceBytes);
                    tmpMsg305.put("", transactionR205);
                }
                tmpMsg305.put("ChargeTrace", "");
                // Of the values in msg304, only CardTrace is carried into the result map.
                tmpMsg305.put("CardTrace", msg304.get("CardTrace"));
                return tmpMsg305;
            } catch (TdwGenPClient2.SocketPrepareException e) {
                throw new HcbClient.Apply4LoadException("", e);
            } catch (TdwGenPClient2.PackagePrepareException e1) {
                throw new HcbClient.Apply4LoadException("", e1);
            } catch (TdwGenPClient2.SendoutException e2) {
                throw new HcbClient.Apply4LoadException("\u6570\u636e\u53d1\u9001\u9519\u8bef", e2);
            } catch (TdwGenPClient2.RecvDataException e3) {
                throw new HcbClient.Apply4LoadException("", e3);
            } catch (TdwGenPClient2.UnpackageException e4) {
                throw new HcbClient.Apply4LoadException("", e4);
            }

        } catch (Throwable e) {
            throw e;
        }

    }

    /**
     * Runs ApplyTask synchronously and returns its content as a String; any status other than OK
     * throws Apply4LoadException.
     */
    private String postApplyRequest(HashMap<String, Object> postMap) throws
            Exception {
        ApplyTask applyTask = new ApplyTask(null);
        applyTask.setParams(postMap);
        TaskResult taskResult = applyTask.executeSync();
        boolean isok = false;
        String errorMsg = "";
        // No result gives the UNKNOWN_ERROR ordinal as the error text.
        if (taskResult == null) {
            errorMsg += TaskResult.Status.UNKNOWN_ERROR.ordinal();
        } else {
            TaskResult.Status status = taskResult.getStatus();
            switch (status) {
                case OK: {
                    isok = true;
                    break;
                }
                case ERROR: {
                    errorMsg += taskResult.getStatus().ordinal();
                    ErrorCode errorCode = taskResult.getErrorCode();
                    // For ERROR, a non-empty error-code message replaces the ordinal text;
                    // otherwise the ordinal stays.
                    if (errorCode != null && !TextUtils.isEmpty
                            (errorCode.getMessage())) {
                        errorMsg = errorCode.getMessage();
                    }
                    break;
                }
                default: {
                    errorMsg += taskResult.getStatus().ordinal();
                    break;
                }
            }
        }
        if (!isok) {
            throw new HcbClient.Apply4LoadException("" + errorMsg +
                    "", new
                    Throwable(errorMsg));
        } else {
            return (String) taskResult.getContent();
        }
    }

    /**
     * Same status handling as postApplyRequest, but runs LoadTask; updateCardFile uses it to get
     * write commands.
     */
    private String postRequest(HashMap<String, Object> postMap) throws
            Exception {
        LoadTask loadTask = new LoadTask(null);
        loadTask.setParams(postMap);
        TaskResult taskResult = loadTask.executeSync();
        boolean isok = false;
        String errorMsg = "";
        if (taskResult == null) {
            errorMsg += TaskResult.Status.UNKNOWN_ERROR.ordinal();
        } else {
            TaskResult.Status status = taskResult.getStatus();
            switch (status) {
                case OK: {
                    isok = true;
                    break;
                }
                case ERROR: {
                    errorMsg += taskResult.getStatus().ordinal();
                    ErrorCode errorCode = taskResult.getErrorCode();
                    if (errorCode != null && !TextUtils.isEmpty
                            (errorCode.getMessage())) {
                        errorMsg = errorCode.getMessage();
                    }
                    break;
                }
                default: {
                    errorMsg += taskResult.getStatus().ordinal();
                    break;
                }
            }
        }
        if (!isok) {
            throw new HcbClient.Apply4LoadException("" + errorMsg +
                    "", new
                    Throwable(errorMsg));
        } else {
            return (String) taskResult.getContent();
        }
    }

    @Override
    public final void unblockPin() throws Exception {
        if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNo)) {
        } else {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u4e09\u79e6\u901a\u5361");
        }
    }

    @Override
    public boolean isPinBlocked() throws Exception {
        // Starts as true, so the matching select error below leaves the PIN reported as blocked.
        boolean result = true;
        if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(netNo)) {
        } else {
            throw new Exception("\u5361\u7247\u4e0d\u662f\u4e09\u79e6\u901a\u5361");
        }
        // Passing true reads the whole card first, which refreshes cardVersion and every other
        // cached field before the AID is chosen.
        String applySFB19 = getCardAid(true);
        String getRandomApdu = "";
        cardChannel.transmitHex(getRandomApdu);
        try {
            cardChannel.transmitHex(applySFB19);
            // A select that succeeds means the PIN is not blocked.
            result = false;
        } catch (ApduException e) {
            // Only one specific error message means blocked; every other card error is rethrown.
            if (!e.getMessage().equalsIgnoreCase("")) {
                throw e;
            }
        }
        return result;
    }

    @Override
    public void disconnect() throws Exception {
    }

    /**
     * Picks the AID command from the card version: 0x10 and 0x40 each have their own command, and
     * any other version throws with the version in hex, for example 20 for 0x20.
     */
    private String getCardAid(boolean readCard) throws Exception {
        String aid;
        if (readCard) {
            // With readCard true, this runs the full readUserCard command sequence, which also
            // updates deviceSerial, shortCardNo and netNo.
            cardVersion = new Card15File(readUserCard().getF0015()).getVersion();
        }
        byte[] cardVertionByte = new byte[]{cardVersion};
        String cardVertionString = ByteUtils.bytesToHex(cardVertionByte);
        if (cardVersion == (byte) 0x10) {
            aid = "";
        } else if (cardVersion == (byte) 0x40) {
            aid = "";
        } else {
            throw new Exception("\u4e0d\u652f\u6301\u8be5\u7248\u672c\u7684\u5361\u7247:" + cardVertionString);
        }

        return aid;
    }

    /**
     * Uses the same version rules as getCardAid but a second set of AID strings;
     * readTransactionRecords passes it to the fast-read path.
     */
    private String getCardAidAlt(boolean readCard) throws Exception {
        String aid;
        if (readCard) {
            cardVersion = new Card15File(readUserCard().getF0015()).getVersion();
        }
        byte[] cardVertionByte = new byte[]{cardVersion};
        String cardVertionString = ByteUtils.bytesToHex(cardVertionByte);
        if (cardVersion == (byte) 0x10) {
            aid = "";
        } else if (cardVersion == (byte) 0x40) {
            aid = "";
        } else {
            throw new Exception("\u4e0d\u652f\u6301\u8be5\u7248\u672c\u7684\u5361\u7247:" + cardVertionString);
        }

        return aid;
    }
}
