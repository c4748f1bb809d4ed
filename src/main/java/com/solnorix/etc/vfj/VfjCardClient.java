/*
 * Drives a contact or NFC card through APDU hex commands on a CardChannel, and works with a remote
 * server through a TdwGenPClient2 session for reading, second issuance, top-up and PIN unblocking.
 * initReader runs initClient on a background task, which registers the updatable files and logs
 * on. A readUserCard variant sets cardNo and netNo; the later operations check netNo against the
 * GUI_ZHOU net number and send cardNo to the server. updateFile, topUpCard and unblockPin each
 * take data from the card (a challenge or load-initialisation data), send it to the server, then
 * send the APDUs the server returns back to the card. Work started by issueCard and loadCard runs
 * on TaskExecutor and reports through the listener.
 */
package com.solnorix.etc.vfj;

import android.content.Context;
import android.os.AsyncTask;

import com.storage.cache.CacheStore;
import com.elvelin.card.gz.CardData;
import com.elvelin.card.gz.CardHolder;
import com.elvelin.card.gz.CardRecord;
import com.elvelin.card.gz.TerminalInfo;
import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.synevik.gpc.Packet;
import com.synevik.gpc.TdwGenPClient2;
import com.synevik.log.Log2;
import com.synevik.util.ByteBuilder;
import com.synevik.util.ByteUtils;
import com.solnorix.async.TaskExecutor;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.PropertyReader;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shares inherited state (cardChannel, gpcClient, properties, cardNo, the connection fields and
 * currentMode) across its methods and background tasks without any locking of its own.
 */
public class VfjCardClient extends CardHandleClient {

    /**
     * Hex of the network-number bytes from EF 0015, set only by the readUserCard variants. It
     * stays null until one of them runs, so the GUI_ZHOU checks fail and throw.
     */
    private String netNo;
    /**
     * The background tasks read this when they report. After stopReading clears it, their results
     * are dropped, but their card and server work still runs.
     */
    private CardCallback listener;
    private AsyncTask<Void, Void, Void> initTask;
    public static final String TAG = VfjCardClient.class.getSimpleName();

    /**
     * Returns as soon as the task is queued, before logon finishes. Work that needs the server
     * session or the file list from initClient depends on that task having completed.
     */
    @Override
    public void initReader(final Context context) throws Exception {
        // A reader passed to the constructor is kept. Only a null one is replaced by
        // DeviceModelChecker.createReader, and only then is the reader type cached.
        if (cardChannel==null) {
            cardChannel = DeviceModelChecker.createReader();
            //埋点上报
            CacheStore.put("ReaderType", ReaderType.POS_NFC.getDisplayText());
        }
        initTask = TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each setting falls back to its default when absent; for example, a missing
                    // vfj.port gives 12345. These parses run before the try below, so a
                    // non-numeric value throws NumberFormatException without reaching
                    // ErrorReporter.
                    String ip = PropertyReader.readProperty(context, "vfj.host", "localhost");
                    int port = Integer.parseInt(PropertyReader.readProperty(context, "vfj.port", "12345"));
                    String devCode = TerminalNumberModel.getDeviceInfo().getTerminalNo();
                    String merchantId = TerminalNumberModel.getDeviceInfo().getMerchantNo();
                    PropertyReader.readProperty(context, "vfj.terminalId", "12345");
                    int timeout = Integer.parseInt(PropertyReader.readProperty(context, "vfj.timeout", "30000"));
                    Date now = new Date(System.currentTimeMillis());
                    // The sequence number comes from day, hour, minute and second. The 15th at
                    // 09:05:07 gives "15090507", which is 15090507, and the largest possible
                    // value, 31235959, fits in an int.
                    int sequNo = Integer.parseInt(new SimpleDateFormat("ddHHmmss").format(now));
                    // Passed unchanged through initClient to gpcClient.configure as the public
                    // key.
                    String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCEFEntoL00ApwiF43htQIok4FqbCvE5esrT5g07A6mXEF3GT7dAWCS2Ba77XnjsKFIgqe1qsC7F2mjY4wdAwU081qiEP2pQhSvBJUfFjjKWTeQKE49glvQB/2zhljS1FyjSKIrqQzvfrXDg8ksnPqQASXVG92ks2qYTSQYTzv0qwIDAQAB";

                    try {
                        // A failure here, including a failed logon, is only reported and printed.
                        // The caller of initReader never sees it.
                        initClient(ip, port, devCode, merchantId, timeout,sequNo, cardChannel, key);
                        //上送检查信息
                        ErrorReporter.reportMessage(devCode);
                    } catch (Exception e) {
                        ErrorReporter.reportVfjException(e, "InitVfjSDK", TAG);
                        e.printStackTrace();
                    }

                }
            }
        );




    }

    @Override
    public void setCallback(CardCallback callback) {
        this.listener = callback;
    }

    /**
     * Only detaches the listener. It does not cancel initTask or any task already queued.
     */
    @Override
    public void stopReading() {
        this.listener = null;
    }

    /**
     * cardChannel must be assigned before initReader runs so that a supplied reader is not
     * replaced by one from DeviceModelChecker.
     */
    public VfjCardClient(Context context, CardChannel cardReader) throws Exception {
        cardChannel = cardReader;
        initReader(context);
    }

    /**
     * Same as readUserCard(true), so it also uploads the card's current state to the server.
     */
    @Override
    public UserCard readUserCard2() throws Exception {
        return readUserCard(true);
    }

    /**
     * Runs on a background task. It reads the card, rebuilds EF 0015, 0016, 000E and 0019 from
     * their current bytes and cardInfo, writes them in that order through updateFile, then rereads
     * the card for the listener. A failure stops the remaining writes but leaves earlier ones on
     * the card, and its text goes to onProgress.
     */
    @Override
    public void issueCard(final OpenCardInfo cardInfo) {
       TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The synced read also refreshes cardNo, which every updateFile request below
                // sends.
                try {
                    //读0015
                    UserCard uc = readUserCard(true);
                    //写0015

                    TerminalInfo ti = new TerminalInfo(uc.getF0015());

                    ti.setPlateNumber(cardInfo.getMotorCard());
                    // User type and, below, credential type are stored one above the cardInfo
                    // value, so 0 becomes byte 1.
                    ti.setUserType((byte) (cardInfo.getUserType() + 1));
                    ti.setPlateColor((byte) cardInfo.getColor());


                    // The start date must be formatted before setYear changes the same Date object
                    // in place on the next line.
                    Date startDate = getOpenCardBeginDate();
                    ti.setStartDate(DateFormats.compactDayFormat.format(startDate));
                    startDate.setYear(startDate.getYear() + 10);
                    // The end date is ten calendar years after the start, less 30 days counted in
                    // milliseconds.
                    startDate = new Date(startDate.getTime() - 30L * 24 * 60 * 60 * 1000);//提前一个月过期
                    ti.setEndDate(DateFormats.compactDayFormat.format(startDate));
                    // For cars the class comes from seat count: up to 7 is 0b, 8–19 is 0c, 20–39
                    // is 0d, and 40 or more is 0e, so 9 seats gives 0c. A capacity that does not
                    // parse as an int throws before any card write.
                    if (cardInfo.getMotorType() == OpenCardInfo.MotorType.Car.ordinal()) {
                        String vehicleClass = "0b";
                        int seats = Integer.parseInt(cardInfo.getCapacity()); //座位
                        if (seats <= 7) {
                            vehicleClass = "0b";
                        } else if (seats > 7 && seats <= 19) {
                            vehicleClass = "0c";
                        } else if (seats > 19 && seats <= 39) {
                            vehicleClass = "0d";
                        } else if (seats > 39) {
                            vehicleClass = "0e";
                        }
                        ti.setVehicleClass(vehicleClass);
                    } else {
                        String vehicleClass = "0b";
                        // Capacity is taken as kilograms and converted to tonnes. 4500 becomes
                        // 4.5, which gives 0c. The bands are up to 2 for 0b, 5 for 0c, 10 for 0d
                        // and 15 for 0e; anything above 15 is 0f.
                        Double tonnes = Double.parseDouble(cardInfo.getCapacity()) / 1000; //千克
                        if (tonnes <= 2) {
                            vehicleClass = "0b";
                        } else if (tonnes > 2 && tonnes <= 5) {
                            vehicleClass = "0c";
                        } else if (tonnes > 5 && tonnes <= 10) {
                            vehicleClass = "0d";
                        } else if (tonnes > 10 && tonnes <= 15) {
                            vehicleClass = "0e";
                        } else if (tonnes > 15) {
                            vehicleClass = "0f";
                        }
                        ti.setVehicleClass(vehicleClass);
                    }


                    //写0016
                    CardHolder ch = new CardHolder(uc.getF0016());
                    ch.setName(cardInfo.getAccountName());
                    ch.setLevel((byte) (cardInfo.getCredentialType() + 1));
                    ch.setIdNumber(cardInfo.getCredentialNo());


                    //写000E

                    CardRecord cr = new CardRecord(uc.getF000E());

                    // Status and version are zeroed, the flag is motor type plus one, and the
                    // sequence field takes the plate colour value.
                    cr.setStatus((byte) 0);
                    cr.setVersion((byte) 0);
                    cr.setCardName(cardInfo.getAccountName());
                    cr.setFlag((byte) (cardInfo.getMotorType() + 1));
                    cr.setSequenceNo(cardInfo.getColor());

                    if (cardInfo.getMotorType() == OpenCardInfo.MotorType.Car.ordinal()) {
                        // Cars keep the capacity text as given. Other vehicles have it reformatted
                        // with two decimals, so "4500" becomes "4500.00".
                        cr.setReserved(String.valueOf(cardInfo.getCapacity()).getBytes());
                    } else {
                        cr.setReserved(String.format("%.2f", Double.parseDouble(cardInfo.getCapacity())).getBytes());
                    }

                    String hexData = ByteUtils.toHex(ti.toBytes());
                    Logger.info(TAG, "f0015 " + hexData);
                    // All three objects are fully built before the first write, so a parse error
                    // above leaves the card unchanged.
                    updateFile("0015", ti.toBytes());
                    updateFile("0016", ch.toBytes());
                    updateFile("000E", cr.toBytes());


                    //写0019
                    CardData cd = new CardData(uc.getF0019());
                    // updateFile accepts 0019 data only if it is 43 bytes starting AA29, so
                    // CardData.toBytes must produce that or this write throws after 0015, 0016 and
                    // 000E are already written.
                    cd.setRecordFlag((byte) 0);
                    updateFile("0019", cd.toBytes());


                    // The listener is read once into a local, so a stopReading between the check
                    // and the call cannot leave a null.
                    CardCallback cb = VfjCardClient.this.listener;
                    if (null != cb) {
                        UserCard userCard =readUserCard(true);
                        cb.onCardRead(userCard);
                    }

                } catch (Exception e) {
                    if (null != VfjCardClient.this.listener) {
                        VfjCardClient.this.listener.onProgress(e.toString());
                    }
                    ErrorReporter.reportVfjException(e, "WriteCard", TAG);
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Returns once the task is queued. The task refreshes card info, uploads the card state, tops
     * up, reads charge records, and reports either onData with the top-up result map or onFailure.
     */
    @Override
    public void loadCard(final int amount, final String orderNo) throws Exception {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    readCardInfo();
                    // The read sets cardNo and netNo, which topUpCard needs for its GUI_ZHOU check
                    // and its requests.
                    readUserCard(true);
                    Map<String, String> transData = null;
                    try {
                        // If a SocketPrepareException reaches this catch, transData stays null, so
                        // onData is skipped and only onFailure is sent.
                        transData = topUpCard(amount, orderNo);
                        readChargeRecordsAfterLoad();
                    } catch (TdwGenPClient2.SocketPrepareException e) {
                        e.printStackTrace();
                        readChargeRecords();
                        if (null != listener) {
                            listener.onFailure(e);

                        }
                    }
                    if (transData != null) {
                        for (String s : transData.keySet()
                                ) {
                            Logger.debug("[" + s + "]:" + transData.get(s));
                        }
                        if (null != listener) {
                            listener.onData(transData);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // Charge records are reread even after a failure. Errors from that reread
                        // are only printed, so the listener still gets the original exception.
                        readChargeRecords();
                    } catch (Exception se) {
                        se.printStackTrace();
                    }
                    if (null != listener) {
                        listener.onFailure(e);
                    }
                }

            }
        });

    }

    /**
     * Each call builds and logs on a new TdwGenPClient2, replacing the previous gpcClient. A logon
     * failure propagates to the caller.
     */
    public void initClient(final String ip, int port, String devCode, String merchant, int timeout,
                                  int transSequence, CardChannel device, String secretKey) throws Exception {
        // Only files registered here can be written by updateFile. Keys and values are the same
        // uppercase names.
        this.properties.put("0015", "0015");
        this.properties.put("0016", "0016");
        this.properties.put("0019", "0019");
        this.properties.put("000E", "000E");
        this.properties.put("000F", "000F");
        // devCode is stored as terminalId and merchant as terminalCode. configure takes them in
        // the order terminalCode, then terminalId. topUpCard hex-decodes terminalId into an APDU,
        // so devCode must be hex digits.
        this.cardChannel = device;
        this.host = ip;
        this.port = port;
        this.terminalId = devCode;
        this.terminalCode = merchant;
        this.timeoutMs = timeout;
        this.sequenceNo = transSequence;
        this.publicKey = secretKey;
        gpcClient = new TdwGenPClient2();
        gpcClient.configure(host, port, terminalCode, terminalId, timeoutMs, sequenceNo, publicKey);

        Log2.logDebug("客户端初始化参数完毕。。。");
        Log2.logDebug("开始签到...");
        gpcClient.logon();
        Log2.logDebug("客户端初始化完毕!");

    }

    @Override
    public UserCard readUserCard() throws Exception {

        // EF 0016 is read while the MF is selected, before 1001 is chosen, because the reads
        // address files by short identifier inside the current DF. A P1 of 0x96 has the high bit
        // set and names file 0x16.
        cardChannel.transmitHex("00A40000023F00");//choose mf
        byte[] f0016 = cardChannel.transmitHex("00B0960000");//read ef 0016
        cardChannel.transmitHex("00A40000021001");//choose 1001
        byte[] f0015 = cardChannel.transmitHex("00B0950000");//read ef 0015
        byte[] f000E = cardChannel.transmitHex("00B08E0000");//read ef 000e
        byte[] f000F = cardChannel.transmitHex("00B08F0000");//read ef 000f
        // READ RECORD of record 1. P2 0xCC is 0x19 shifted left three bits (0xC8) plus 4, which
        // addresses file 0x19.
        byte[] f0019 = cardChannel.transmitHex("00B201CC00");//read ef 0019
        byte[] balance = cardChannel.transmitHex("805C000204");// get balance

        //更新cardNo缓存
        TerminalInfo ti = new TerminalInfo(f0015);

        // cardNo and netNo are set only here and in readUserCard(boolean). The netNo checks in
        // readTransactionRecords, topUpCard, unblockPin and isPinBlocked need one of these reads
        // to have run first.
        cardNo = ByteUtils.toHex(ti.getNetNoBytes()) + ti.getCardNumber();
        // cardNo is the network bytes as hex followed by the card number text. Net bytes {0x52,
        // 0x01} with card number "X" give "5201X".
        netNo = ByteUtils.toHex(ti.getNetNoBytes());
        return new UserCard(f0015, f0016, f000E, f000F, f0019, ByteUtils.toInt(balance));
    }

    /**
     * Performs the same APDU sequence and sets the same state as readUserCard(). When sync is true
     * it also uploads every file as hex, plus the balance and cardNo.
     */
    @Override
    public UserCard readUserCard(boolean sync) throws Exception {
        cardChannel.transmitHex("00A40000023F00"); //choose mf
        byte[] f0016 = cardChannel.transmitHex("00B0960000");//read ef 0016
        cardChannel.transmitHex("00A40000021001");//choose 1001
        byte[] f0015 = cardChannel.transmitHex("00B0950000");//read ef 0015
        byte[] f000E = cardChannel.transmitHex("00B08E0000");//read ef 000e
        byte[] f000F = cardChannel.transmitHex("00B08F0000");//read ef 000f
        byte[] f0019 = cardChannel.transmitHex("00B201CC00");//read ef 0019
        byte[] balance = cardChannel.transmitHex("805C000204");// get balance

        TerminalInfo ti = new TerminalInfo(f0015);

        //更新cardNo缓存
        cardNo = ByteUtils.toHex(ti.getNetNoBytes()) + ti.getCardNumber();
        netNo = ByteUtils.toHex(ti.getNetNoBytes());
        UserCard uc = new UserCard(f0015, f0016, f000E, f000F, f0019, ByteUtils.toInt(balance));

        if (sync) {
            String f0015Str = ByteUtils.toHex(f0015);
            String balanceStr = String.valueOf(ByteUtils.toInt(balance));
            HashMap<String, String> transData = new HashMap<String, String>();
            transData.put("CardNo", cardNo);
            transData.put("Balance", balanceStr);
            transData.put("F0015", f0015Str);
            transData.put("F0016", ByteUtils.toHex(f0016));
            transData.put("F000E", ByteUtils.toHex(f000E));
            transData.put("F0019", ByteUtils.toHex(f0019));
            transData.put("F000F", ByteUtils.toHex(f000F));
            // The server reply is only logged and its code is not checked. An exception from the
            // send propagates even though the card was read.
            Packet rspPkg = gpcClient.sendTransaction("BUZZ_CARD_PER", "TRANS_READ_CARD", transData);
            Log2.logDebug("上送卡片当前情况[" + rspPkg.getTerminalId() + "|" + rspPkg.getTerminalCode() + "|" + rspPkg.getSequence() + "]:" + cardNo + "|" + f0015Str + "|" + balanceStr);
        }


        return uc;
    }

    /**
     * Requires the GUI_ZHOU net number and a verified PIN. It then reads records either through an
     * ObuReader fast read or one record at a time, returning them concatenated in record order.
     */
    @Override
    public byte[] readTransactionRecords(int count) throws Exception {
        if (!CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是黔通卡");
        }

        cardChannel.transmitHex("00A40000021001");//choose 1001
        String pinBig = "313233343536";
        String pinSmall = "123456";
        //尝试使用小的密码
        String pin;
        try {
            // The Lc byte matches the PIN length: 03 for six hex digits, 06 for twelve. If the
            // second verify also fails, its ApduException propagates.
            cardChannel.transmitHex("0020000003" + pinSmall); // Verify Pin
            pin = pinSmall;
        } catch (ApduException e) {
            cardChannel.transmitHex("0020000006" + pinBig); // Verify Pin
            pin = pinBig;
        }

        if (cardChannel instanceof ObuReader) {
            ObuReader r = (ObuReader) cardChannel;
            // The fast-read path receives the verified PIN and is not subject to the 50-record
            // limit below.
            if (true == r.supportsFastRead()) {
                return r.readCardRecords(count, pin);
            }
        }
//没有飞读就用普通方式
        if (count > 50) {
            throw new Exception("记录长度不允许超过50[" + count + "]");
        }
        ByteBuilder records = new ByteBuilder();
        for (int i = 0; i < count; i++) {
            try {
                //00 B2 01 C4 00
                byte[] readApdu = new byte[5];
                readApdu[0] = 0x00;//CLA
                readApdu[1] = (byte) 0xB2;//INS
                readApdu[2] = (byte) (i + 1);//
                // P2 0xC4 is 0x18 shifted left three bits (0xC0) plus 4, so records come from file
                // 0x18. P1 is the record number, starting at 1.
                readApdu[3] = (byte) 0xC4;//
                readApdu[4] = 0x00;//
                byte[] record = cardChannel.transmitHex(ByteUtils.toHex(readApdu));
                records.append(record);
            } catch (final ApduException apduException) {
                Log2.logDebug(apduException.getMessage());
                // 6A83 is the ISO 7816 record-not-found status. It ends the loop with the records
                // read so far: asking for 10 on a card holding 4 returns 4 records. Any other
                // status propagates.
                if (apduException.getMessage().equalsIgnoreCase("6A83")) {
                    break;
                } else {
                    throw apduException;
                }
            } catch (final Exception e) {
                throw e;
            }
        }
        byte[] result = records.toBytes();
        return result;

    }


    /**
     * Writes one card file through the server: it takes a card challenge, sends the new data with
     * that challenge, and sends the server's APDU(s) to the card. The returned APDUs go out
     * without reselecting, so no other card command may run in between.
     */
    public void updateFile(String fileName, byte[] data) throws Exception {


        // Names are compared in uppercase, so "000e" is accepted. Anything initClient did not
        // register throws before any card command.
        if (!this.properties.containsKey(fileName.toUpperCase(Locale.getDefault()))) {
            throw new Exception("文件[" + fileName + "]不能通过二次发行进行维护");
        }
        // "000e" gives the transaction name TRANS_UPDATE_F000E.
        String transName = "TRANS_UPDATE_F" + fileName.toUpperCase(Locale.getDefault());
        String fileData = ByteUtils.toHex(data);
        byte[] randomBytes;
        // 000F is written under DF 1001 with an 8-byte challenge, and 0016 under the MF with a
        // 4-byte one. All other registered files use DF 1001 with a 4-byte challenge.
        if ("000F".equalsIgnoreCase(fileName)) {

            cardChannel.transmitHex("00A40000021001"); // Select
            randomBytes = cardChannel.transmitHex("0084000008");// 取随机数
        } else if ("0016".equalsIgnoreCase(fileName)) {
            cardChannel.transmitHex("00A40000023F00"); // Select
            randomBytes = cardChannel.transmitHex("0084000004");// 取随机数
        } else {
            if ("0019".equalsIgnoreCase(fileName)) {
                if (!fileData.startsWith("AA29")) {
                    throw new Exception("标签不对");
                }
                // The length follows from the tag: AA, then 0x29 (41) bytes of content, plus the
                // two header bytes, is 43.
                if (data.length != 43) {
                    throw new Exception("长度不对");
                }
            }

            cardChannel.transmitHex("00A40000021001"); // Select
            randomBytes = cardChannel.transmitHex("0084000004");// 取随机数

        }
        HashMap<String, String> transData = new HashMap<>();
        transData.put("CardNo", cardNo);
        transData.put("FileData", fileData);
        transData.put("Random", ByteUtils.toHex(randomBytes));


        Packet rsp = gpcClient.sendTransaction("BUZZ_CARD_PER", transName, transData);


        // Accepts any response code made only of zeros and no longer than 17 characters. "0000"
        // passes, "0001" throws.
        if (!"00000000000000000".startsWith(rsp.getTransCode())) {
            throw new Exception("交易失败-" + rsp.getTransCode());
        } else {
            if ("000F".equalsIgnoreCase(fileName)) {
                Map<String, String> payload = (Map<String, String>) rsp.getPayload();
                String apdu1 = payload.get("APDU1");
                String apdu2 = payload.get("APDU2");

                // 000F gets two APDUs, sent in the order APDU1 then APDU2. Other files get a
                // single "APDU" entry.
                cardChannel.transmitHex(apdu1);
                cardChannel.transmitHex(apdu2);
            } else {
                Map<String, String> payload = (Map<String, String>) rsp.getPayload();
                cardChannel.transmitHex(payload.get("APDU"));
            }
        }


    }

    /**
     * Requires the GUI_ZHOU net number. currentMode moves from MODE_TEST to MODE_SPECIAL if the
     * server's card APDU fails, or to MODE_NORMAL if it succeeds, and the confirm in the finally
     * block reports that mode.
     */
    public Map<String, String> topUpCard(int amount, String orderId) throws Exception {
        boolean needConfirm = true;
        //校验vfj卡
        if (!CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是黔通卡");
        }
        byte[] tac = null;
        String chargeTrace = "";
        this.currentMode = MODE_TEST;

        cardChannel.transmitHex("00A40000021001");//choose 1001
        String pinBig = "313233343536";
        String pinSmall = "123456";
        //尝试使用小的密码
        try {
            cardChannel.transmitHex("0020000003" + pinSmall); // Verify Pin
        } catch (ApduException e) {
            cardChannel.transmitHex("0020000006" + pinBig); // Verify Pin
        }

        //初始化
        ByteBuilder initACapduBuilder = new ByteBuilder(new byte[]{(byte) 0x80, 0x50, 0x00, 0x02, 0x0B, 0x01});//80 50 00 02 0B 01
        // The header's Lc of 0x0B is 11 bytes: key index 01, then the amount and terminal-id bytes
        // appended here, so those two must total 10 bytes.
        initACapduBuilder.append(ByteUtils.intToBytes(amount));
        initACapduBuilder.append(ByteUtils.hexToBytes(terminalId));

        byte[] ac = null;
        try {
            ac = cardChannel.transmitHex(ByteUtils.toHex(initACapduBuilder.toBytes()));
        } catch (ApduException apduException) {

            // A 61xx status means response data is waiting. GET RESPONSE with Le 0x10 fetches 16
            // bytes.
            if (apduException.getMessage().startsWith("61")) {

                ac = cardChannel.transmitHex("00C0000010");
            } else {
                throw apduException;
            }
        }

        // Any failure before this point throws before the try block below, so no confirm
        // transaction is sent for it.
        HcbClient.Init4LoadData initLoadData = new HcbClient.Init4LoadData(ac);
        HashMap<String, String> application = new HashMap<String, String>();
        application.put("CardNo", cardNo);
        application.put("Balance", String.valueOf(initLoadData.getBalanceValue()));
        application.put("Money", String.valueOf(amount));
        application.put("KeyIndex", String.valueOf(1));//默认密钥1
        application.put("CardTrace", ByteUtils.toHex(initLoadData.getTrace()));
        application.put("Random", ByteUtils.toHex(initLoadData.getRandom()));
        application.put("Mac1", ByteUtils.toHex(initLoadData.getMac1()));
        application.put("OrderId", orderId);


        try {
            Packet rspPkg;
            try {
                // RecvDataException and UnpackageException leave needConfirm true, because the
                // request may have reached the server. Every other throwable from the send clears
                // it.
                rspPkg = gpcClient.sendTransaction("BUZZ_CARD_LOAD", "TRANS_LOAD_APP", application);
            } catch (TdwGenPClient2.RecvDataException e) {
                //请求可能已经送达，仍需确认
                throw e;
            } catch (TdwGenPClient2.UnpackageException e) {
                throw e;
            } catch (Throwable e) {
                //请求未送达，不需要确认
                needConfirm = false;
                throw e;
            }
            // Accepts a code of zeros only, at most 8 characters long. A non-zero code clears
            // needConfirm and throws Apply4LoadException, which passes through the catches below
            // unchanged.
            if ("00000000".startsWith(rspPkg.getTransCode())) {
                Map<String, String> payload = (Map<String, String>) rspPkg.getPayload();
                String apdu = payload.get("Apdu");
                byte[] tacBytes = null;
                try {
                    tacBytes = cardChannel.transmitHex(apdu);
                } catch (ApduException apduException) {
                    if (!apduException.getMessage().startsWith("61")) {
                        // A card failure here after the server approved leaves MODE_SPECIAL, so
                        // the confirm reports the old balance and an empty Tac.
                        currentMode = MODE_SPECIAL;
                        throw apduException;
                    } else {
                        tacBytes = cardChannel.transmitHex("00C0000010");
                    }
                } catch (Exception e) {
                    currentMode = MODE_SPECIAL;
                    throw e;
                }
                //进入常规模式
                currentMode = MODE_NORMAL;
                ByteBuilder tacBuilder = new ByteBuilder(tacBytes);
                HashMap<String, String> topupResult = new HashMap<String, String>();
                topupResult.put("NetNodeId", terminalCode);
                topupResult.put("TerminalId", terminalId);
                topupResult.put("ResponseCode", rspPkg.getTransCode());
                topupResult.put("TerminalTime", rspPkg.getTransDateTime());
                topupResult.put("TerminalTrace", String.valueOf(rspPkg.getSequence()));
                // The balance after top-up is computed, not read back: a balance of 1000 with
                // amount 500 gives 1500. The TAC is the first 4 bytes of the card's reply.
                topupResult.put("balanceAf", String.valueOf(initLoadData.getBalanceValue() + amount));
                tac = tacBuilder.subBytes(0, 4);
                topupResult.put("TAC", ByteUtils.toHex(tac));
                chargeTrace = payload.get("ChargeTrace");
                topupResult.put("ChargeTrace", chargeTrace);
                topupResult.put("SystemTrace", payload.get("SystemTrace"));
                topupResult.put("CardTrace", application.get("CardTrace"));
                return topupResult;
            } else {
                needConfirm = false;
                throw new HcbClient.Apply4LoadException("圈存请求错误[" + rspPkg.getTransCode() + "]");
            }
        } catch (TdwGenPClient2.PackagePrepareException e) {
            // Client-stage exceptions are rethrown as Apply4LoadException with the cause attached.
            // The finally block still runs first, using whatever needConfirm holds at that point.
            throw new HcbClient.Apply4LoadException("数据打包错误", e);
        } catch (TdwGenPClient2.SendoutException e) {
            throw new HcbClient.Apply4LoadException("数据发送错误", e);
        } catch (TdwGenPClient2.RecvDataException e) {
            throw new HcbClient.Apply4LoadException("数据接收错误", e);
        } catch (TdwGenPClient2.UnpackageException e) {
            throw new HcbClient.Apply4LoadException("数据解包错误", e);
        } catch (TdwGenPClient2.SocketPrepareException e) {
            throw new HcbClient.Apply4LoadException("网络连接错误", e);
        } finally {
            if (needConfirm) {
                try {
                    Log2.logDebug("交易已经发出，且确认需要发起确定交易");
                    HashMap<String, String> payment = new HashMap<String, String>();
                    payment.put("CardNo", cardNo);
                    payment.put("Money", String.valueOf(amount));
                    // The confirm's Balance is initial balance plus amount only in MODE_NORMAL. In
                    // MODE_TEST or MODE_SPECIAL it is the initial balance (1000 in the example
                    // above).
                    if (currentMode == MODE_NORMAL) {
                        payment.put("Balance", String.valueOf(initLoadData.getBalanceValue() + amount));
                    } else {
                        payment.put("Balance", String.valueOf(initLoadData.getBalanceValue()));
                    }
                    payment.put("Money", String.valueOf(amount));
                    if (tac == null) {
                        payment.put("Tac", "");
                    }else{
                        payment.put("Tac", ByteUtils.toHex(tac));
                    }
                    payment.put("ChargeTrace", chargeTrace);


                    payment.put("OperFlag", String.valueOf(currentMode));
                    // OriTrace is taken from gpcClient.currentSerial() when the confirm is built.
                    // A confirm failure is only logged and never replaces the load result or
                    // exception.
                    payment.put("OriTrace", gpcClient.currentSerial());
                    gpcClient.sendTransaction("BUZZ_CARD_LOAD", "TRANS_LOAD_CFM", payment);
                    Log2.logDebug("确认交易发送完毕");
                } catch (Throwable throwable) {
                    Log2.logDebugWithThrowable("确认交易发送失败", throwable);
                }
            }
        }


    }

    /**
     * Requires the GUI_ZHOU net number. The unsynced readUserCard also refreshes cardNo before the
     * request.
     */
    @Override
    public final void unblockPin() throws Exception {
        //校验vfj卡
        if (!CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是黔通卡");
        }
        //读取0015，按其版本选择PIN
        UserCard uc = readUserCard();
        TerminalInfo ti = new TerminalInfo(uc.getF0015());
        String pinBig = "313233343536";
        String pinSmall = "123456";
        String operPin;
        // A card version above 32 selects the 6-byte PIN first; otherwise the 3-byte PIN is tried
        // first.
        if (ti.getCardVersion() > 32) {
            operPin = pinBig;
        } else {
            operPin = pinSmall;
        }

        cardChannel.transmitHex("00A40000021001"); //choose 1001
        // The challenge is taken after selecting 1001, and the returned APDU is sent under that
        // same selection.
        byte[] random = cardChannel.transmitHex("0084000004");// 取随机数


        HashMap<String, String> transData = new HashMap<String, String>();
        transData.put("CardNo", cardNo);
        transData.put("Random", ByteUtils.toHex(random));
        // The server is asked for an unblock APDU using the chosen PIN. If that APDU fails on the
        // card, the request is repeated once with the other PIN.
        transData.put("OrgId", "02");
        transData.put("Pin", operPin);
        Packet pkg = gpcClient.sendTransaction("BUZZ_MGR", "TRANS_CARD_PIN_UNBLOCK", transData);
        if ("00000000000000000".startsWith(pkg.getTransCode())) {
            Map<String, String> payload = (Map<String, String>) pkg.getPayload();
            String apdu = payload.get("Apdu");
            try {
                cardChannel.transmitHex(apdu);
            } catch (Exception e) {
                //尝试使用另外一个PIN
                String operPinNew;
                if (pinBig.equals(operPin)) {
                    operPinNew = pinSmall;
                } else {
                    operPinNew = pinBig;
                }
                // The retry takes a new challenge and sends a new request. A non-zero code or a
                // failing second APDU propagates.
                random = cardChannel.transmitHex("0084000004");// 取随机数
                transData = new HashMap<String, String>();
                transData.put("CardNo", cardNo);
                transData.put("Random", ByteUtils.toHex(random));
                transData.put("OrgId", "02");
                transData.put("Pin", operPinNew);
                pkg = gpcClient.sendTransaction("BUZZ_MGR", "TRANS_CARD_PIN_UNBLOCK", transData);
                if ("00000000000000000".startsWith(pkg.getTransCode())) {
                    payload = (Map<String, String>) pkg.getPayload();
                    apdu = payload.get("Apdu");
                    cardChannel.transmitHex(apdu);
                } else {
                    throw new Exception("交易失败-" + pkg.getTransCode());
                }
            }

        } else {
            throw new Exception("交易失败-" + pkg.getTransCode());
        }

    }

    /**
     * Returns true only when the 3-byte PIN verify fails with 6983, the ISO 7816 blocked status.
     * If another failure is followed by a successful 6-byte verify, it returns false; if that
     * 6-byte verify fails, its exception propagates.
     */
    @Override
    public boolean isPinBlocked() throws Exception {
        if (!CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(netNo)) {
            throw new Exception("卡片不是黔通卡");
        }

        cardChannel.transmitHex("00A40000021001");//choose 1001
        String pinSmall = "123456";
        //尝试使用小的密码
        try {
            cardChannel.transmitHex("0020000003" + pinSmall); // Verify Pin
        }catch (Exception e){
            if(e.getMessage().equalsIgnoreCase("6983")){
                // Exceptions whose message differs from 6983 only in letter case also count as
                // blocked.
                return true;
            }else{
                //尝试大的
                String pinBig = "313233343536";
                cardChannel.transmitHex("0020000006" + pinBig); // Verify Pin
            }
        }


        return false;
    }
}
