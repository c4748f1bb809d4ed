/*
 * Drives a Bluetooth LE link to one chosen device through three step machines. runConnectStep
 * scans, connects, discovers services and enables notifications; runBusinessStep builds a
 * command's frames through MessageBuilder and writes them on a timer; runResultStep splits a batch
 * of length-prefixed APDUs and runs each one through the command machine. Each machine keeps its
 * step in a field and advances only when the caller's expected step matches it or skip forces it,
 * so GATT callbacks, the scan callback and the one PollTask timer resume the right step. timerMode
 * tells PollTask whether a tick is a scan timeout, a connect timeout, the next frame or a command
 * timeout. Outcomes go through updateStatus into ObuManager flags or back into the APDU machine,
 * and setDevice and attach must be called before runConnectStep(1, 0).
 */
package com.solnorix.etcobureader.jlobu.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solnorix.etcobureader.jlobu.util.LogUtil;
import com.solnorix.etcobureader.jlobu.util.BluetoothScanner;
import com.solnorix.etcobureader.jlobu.util.HexUtils;
import com.solnorix.etcobureader.jlobu.message.MessageBean;
import com.solnorix.etcobureader.jlobu.message.MessageBuilder;
import com.solnorix.etcobureader.jlobu.message.MessageGroup;
import com.solnorix.etcobureader.jlobu.reader.ReaderResponseHandler;
import com.solnorix.etcobureader.jlobu.service.ObuManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattManager {
    private static final String TAG = GattManager.class.getSimpleName();
    /**
     * Lazily created singleton; the static writeBytes reaches the live BluetoothGatt through it,
     * so all sends use this one connection.
     */
    private static GattManager instance = null;
    // Index of the next notify characteristic whose descriptor gets written
    private static byte notifyIndex = 0;
    /**
     * Set to 1 by connect step 8 and back to 0 by connect steps 9 and 99.
     */
    public static int busyFlag = 0;
    /**
     * Current GATT client; replaced by connectGatt in connect step 2 and closed by step 0,
     * closeGatt and every disconnection callback.
     */
    private BluetoothGatt gatt = null;
    public BluetoothDevice device = null;
    /**
     * Set by onServicesDiscovered to the last writable characteristic of the service; writeBytes
     * uses it, so nothing can be written before discovery.
     */
    private static BluetoothGattCharacteristic writeCharacteristic;
    /**
     * True only after discovery found at least one notify characteristic; sendData drops data
     * while false, connect step 6 uses it to choose between starting work and reconnecting, and
     * disconnect clears it.
     */
    private boolean servicesFound = false;
    private boolean discovering = false;
    /**
     * While true, schedule-mode timers use a 500 ms delay and 800 ms period instead of the
     * requested interval; set in connect step 8, cleared in steps 9 and 99 and when connect
     * retries run out.
     */
    public boolean connecting = false;
    /**
     * When set at disconnection, the disconnect is reported as updateStatus type 5; runResultStep
     * will not start a batch while it is false, and the disconnection callback clears it.
     */
    public boolean connectRequested = false;
    public static int resultCode = 0;
    private String receivedHex = "";
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * stateConnected (3) and stateReady (5) are passed as connectStep values by the GATT
     * callbacks, so they must match the step numbers in runConnectStep.
     */
    public final int stateIdle = 0x0;
    public final int stateScanning = 0x1;
    public final int stateConnecting = 0x2;
    public final int stateConnected = 0x3;
    public final int stateDiscovering = 0x4;
    public final int stateReady = 0x5;
    public final int stateSending = 0x6;
    public final int stateReceiving = 0x7;
    public final int stateDone = 0x8;
    public final int stateError = 0x9;
    public static int scanMode = 0;
    public final int stepTimeout = 3000;
    /**
     * Current step of runBusinessStep; static, so every caller shares one command machine.
     */
    public static int bizStep;
    /**
     * Current step of runConnectStep, compared against the expected step that callbacks pass in.
     */
    public int connectStep;
    /**
     * Current step of runResultStep.
     */
    public int resultStep;
    private List<Handler> handlers = new ArrayList<>();
    private Context context;
    private int counter = 0;
    private final int maxRetry = 3;
    /**
     * Connect attempts retried after a timeout; PollTask gives up once it reaches maxRetries, and
     * connect steps 0 and 1 and closeGatt reset it.
     */
    private int retry = 0;
    private final int maxRetries = 3;
    private final int actionIdle = 0;
    private final int actionOpen = 1;
    private final int actionClose = 2;
    private final int actionSend = 3;
    /**
     * Selects what a PollTask tick does; every startTimer call sets it.
     */
    private int timerMode = 0;
    /**
     * modePoll is the scan timeout, modeNone the per-attempt connect timeout, modeSchedule the
     * frame pacing and modeRepeat the single wait after an old-protocol group runs out of frames.
     */
    private final int modeSchedule = 2;
    private final int modePoll = 1;
    private final int modeNone = 0;
    private final int modeRepeat = 3;
    public boolean connected = false;
    /**
     * Per-attempt connect timeout in milliseconds; with maxRetries 3 a device that never answers
     * is given up on the fourth tick, about 20 seconds after the first attempt.
     */
    public static int connectTimeout = 5000;
    public static long startTime = 0;
    public static long endTime = 0;
    public static long elapsedTime = 0;
    public static long stepStartTime = 0;

    /**
     * lastTime and currentTime are shared by the logging in writeBytes, onCharacteristicWrite,
     * onDataReceived and the command steps to print milliseconds between consecutive events.
     */
    public static long lastTime = 0;
    public static long currentTime = 0;

    /**
     * Notify characteristics of the current service, enabled one at a time by enableNotification
     * and enableNextNotification through the descriptor-write callback chain.
     */
    private static ArrayList<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();
    /**
     * When true, business step 0 calls MessageBuilder.advanceFrame and a group with no frames left
     * moves on to the AA pack request in step 4; when false it waits one second and ends at step
     * 10.
     */
    public static boolean newProtocol = false;
    public static String lastRequest = "";
    public static String lastResponse = "";
    /**
     * Frames of the command being sent, built in business steps 0 and 4 and walked by PollTask in
     * schedule mode.
     */
    public static MessageGroup cmdResult = null;
    /**
     * Hex text of an APDU batch: one count byte, then for each APDU a length byte followed by that
     * many bytes; read by result step 0.
     */
    public static String pendingData = "";
    /**
     * APDUs still to send, taken from the front one at a time by result step 1.
     */
    public List<String> pendingApdus;
    /**
     * Concatenated responses of the APDUs answered so far in the batch.
     */
    public StringBuilder resultBuilder;
    /**
     * Built in a field initializer with no Looper given, so it uses the Looper of the thread that
     * first creates the singleton; message 1 resumes connect step 1 after the scan found the
     * device.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("tag", "handleMessage");
            switch (msg.what) {
                case 1:
                    Log.e("tag", "1111111111111111111111");
                    runConnectStep(0, 1);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Stops the scan and posts message 1 when an advertising device equals the one given to
     * setDevice (BluetoothDevice equality compares the hardware address); devices reporting no
     * name are skipped even if they match.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice deviceTmp, int rssi, byte[] scanRecord) {
            if (deviceTmp.getName() != null) {
                Log.e("test", "连接设备 : deviceTmp.getName() = " + deviceTmp.getName());
                if (deviceTmp.equals(device)) {
                    BluetoothScanner.stopScan(scanCallback);
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        }
    };
    /**
     * Outcome handed from updateStatus to result step 2: 0 means the command succeeded, 1 means it
     * failed.
     */
    private int pendingAction = 0;
    /**
     * These hold the same numbers as the literal type codes that updateStatus switches on.
     */
    private final int typeResult = 1;
    private final int typeOpened = 2;
    private final int typeTimeout = 3;
    private final int typeConnectFailed = 4;
    private final int typeDisconnected = 5;
    private final int typeError = 6;

    private GattManager() {
        super();

    }

    /**
     * Creates the instance on first call; that first call also creates the handler on the calling
     * thread.
     */
    public static GattManager getInstance() {
        if (instance == null) {
            instance = new GattManager();
        }
        return instance;
    }

    /**
     * Keeps the first context given and ignores later ones; connectGatt in connect step 2 uses it.
     */
    public void attach(Context ctx) {
        if (getInstance().context == null) {
            getInstance().context = ctx;
        }

    }

    /**
     * Replaces any running timer with a fresh PollTask and records the mode it will act on. In
     * schedule mode the first tick is immediate and repeats every interval, except while
     * connecting, when it comes after 500 ms and then every 800 ms; other modes wait one interval
     * before the first tick and then repeat. Example: startTimer(3000, modePoll) first fires after
     * 3 s. Returns 1 without scheduling only when the new task already reports a scheduled time of
     * 1 or more, else 0.
     */
    public int startTimer(int interval, int timerMode) {
        // Stopping first keeps at most one timer alive, so the newest mode always wins; this is
        // how business step 1 replaces the connect timeout with the frame timer.
        stopTimer();
        timerTask = new PollTask();
        timer = new Timer();
        int result = 0;
        this.timerMode = timerMode;
        if (timerTask.scheduledExecutionTime() < 1) {

            if (timerMode == modeSchedule) {
                if (connecting)
                    timer.schedule(timerTask, 500, 800);
                else
                    timer.schedule(timerTask, 0, interval);
            } else
                timer.schedule(timerTask, interval, interval);
        } else
            result = 1;
        return result;
    }

    /**
     * Handles a null task and timer, so it can be called whether or not a timer exists; when
     * called from PollTask.run on the timer's own thread, Timer.cancel lets the running task
     * finish.
     */
    private int stopTimer() {

        if (timerTask != null)
            timerTask.cancel();
        timerTask = null;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
        return 0;
    }

    /**
     * Resets the connect retry count and closes the client but keeps the reference.
     */
    public void closeGatt() {
        this.retry = 0;
        if (gatt != null) { gatt.close(); }
    }

    // Connection state machine: scan, connect, discover services, then start the first command
    public void runConnectStep(int skip, int expectedStep) {
        // skip forces the machine to expectedStep; with skip 0 a call acts only when the machine
        // already waits at expectedStep, so a late or repeated callback is ignored.
        if (skip != 0) connectStep = expectedStep;
        if (expectedStep == connectStep) {
            boolean repeat = true;
            // Steps that set repeat true fall straight into the next step in the same call; steps
            // that set it false wait for a callback, the handler or a timer tick.
            while (repeat) {
                switch (connectStep) {
                    // Step 0 closes any old client, starts scanning and arms the 3 s scan timeout
                    // (mode 1 is modePoll); the scan callback resumes at step 1 through the
                    // handler.
                    case 0:
                        retry = 0;
                        if (gatt != null) {
                            gatt.close();
                        }
                        BluetoothScanner.startScan(scanCallback);
                        startTimer(3000, 1);
                        connectStep = 1;
                        repeat = false;
                        break;
                    // Step 1: the device was seen, so clear retries and go on to connect.
                    case 1:
                        connectStep = 2;
                        retry = 0;
                        repeat = true;
                        break;
                    case 2:
                        // Arms the per-attempt connect timeout; each tick either re-enters this
                        // step or ends at step 99.
                        startTimer(connectTimeout, modeNone);
                        LogUtil.error(TAG, "" + device.getName() + " [" + device.toString() + "]");
                        // ObuManager.connecting picks how to connect: 1 makes a new client and
                        // marks it 2, 3 (set after an earlier connection) calls connect() on the
                        // existing client, and any other value makes a new client.
                        if (ObuManager.connecting == 1) {
                            retry = 0;
                            ObuManager.connecting = 2;
                            gatt = device.connectGatt(context, false, gattCallback);
                            LogUtil.error(TAG,"");
                        } else if (ObuManager.connecting == 3) {
                            gatt.connect();
                            LogUtil.error(TAG,"连接connect()");
                        } else {
                            gatt = device.connectGatt(context, false, gattCallback);
                            LogUtil.error(TAG,"连接connectGatt() ");
                        }
                        // Waits here until onConnectionStateChange passes stateConnected (3).
                        connectStep = 3;
                        repeat = false;
                        break;
                    // Step 3: connected; clear MessageBuilder's last header and mark
                    // ObuManager.connecting 3 so later attempts reuse this client.
                    case 3:
                        MessageBuilder.lastHeader = "";
                        ObuManager.connecting = 3;

                        connectStep = 4;
                        repeat = true;
                        break;
                    case 4:
                        // Step 4: discovery is asynchronous, and onServicesDiscovered resumes at
                        // stateReady (5).
                        gatt.discoverServices();
                        connectStep = 5;
                        repeat = false;
                        break;
                    case 5:
                        connectStep = 6;
                        repeat = true;
                        break;
                    // Step 6 starts work when the service was usable, otherwise goes back to step
                    // 2 to connect again.
                    case 6:
                        if (servicesFound) {
                            connectStep = 8;
                            LogUtil.error(TAG,"");
                        } else {
                            connectStep = 2;
                            LogUtil.error(TAG,"");
                        }
                        repeat = true;
                        break;
                    // Step 8 sends the first command, FF with an empty type, through the business
                    // machine; with connecting set true its frames go after 500 ms and then every
                    // 800 ms.
                    case 8:
                        try {
                            connecting = true;
                            busyFlag = 1;
                            ObuManager.commandType = "";
                            ObuManager.lastCommand = "FF";
                            // This also drops the connect timeout, because the frame timer started
                            // in business step 1 stops the old timer.
                            runBusinessStep(1, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        connectStep = 9;
                        repeat = false;
                        break;
                    // Step 9 clears the busy flags and starts a command with an empty lastCommand.
                    case 9:
                        stopTimer();
                        connecting = false;
                        busyFlag = 0;
                        ObuManager.commandType = "";
                        if (newProtocol)
                            ObuManager.lastCommand = "";
                        else
                            ObuManager.lastCommand = "";
                        runBusinessStep(1, 0);
                        repeat = false;
                        break;
                    // Step 99 is the failure end for a scan timeout or exhausted connect retries;
                    // type 4 sets ObuManager.responseReceived false and scanResult 2.
                    case 99:
                        stopTimer();
                        connecting = false;
                        busyFlag = 0;
                        if (ObuManager.connectState == 2) {
                            Log.i(TAG, "" + device.getName() + "[" + device.getAddress() + "]");
                        }
                        updateStatus(0, 4, "", "");
                        repeat = false;
                        break;
                    default:
                        repeat = false;
                        break;
                }
            }
        }
    }

    // Command state machine: build the frames, send them on a timer and report the outcome
    public void runBusinessStep(int skip, int expectedStep) {
        // Works like runConnectStep: skip forces the step, otherwise only a matching expected step
        // resumes the machine.
        if (skip != 0) bizStep = expectedStep;
        if (expectedStep == bizStep) {
            boolean repeat = true;
            while (repeat) {
                switch (bizStep) {
                    // Step 0 builds the command's frames from ObuManager.commandType and
                    // lastCommand and starts timing the command.
                    case 0:
                        currentTime = System.currentTimeMillis();
                        Log.i(TAG, "业务开始时间" + currentTime);
                        lastTime = currentTime;
                        try {
                            if (newProtocol) {
                                MessageBuilder.advanceFrame();
                            }
                            cmdResult = MessageBuilder.buildMessages(ObuManager.commandType, ObuManager.lastCommand);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nothing can be sent: end as a send whose retries ran out
                            bizStep = 9;
                            // break leaves only the switch; repeat is still true, so the loop runs
                            // step 9 at once and reports type 3.
                            break;
                        }
                        bizStep = 1;
                        repeat = true;
                        break;
                    // Step 1: each schedule tick sends the current frame until PollTask sees its
                    // retries exhausted and jumps to step 9.
                    case 1:
                        startTimer(300, modeSchedule);
                        bizStep = 2;
                        repeat = false;
                        break;
                    // Step 2 moves to the next frame if the group has more, restarting the frame
                    // timer so the new frame goes out.
                    case 2:
                        if (cmdResult.hasMessages()) {
                            cmdResult.advance();
                            stopTimer();
                            startTimer(300, modeSchedule);
                            repeat = false;
                        } else if (!newProtocol) {
                            // Old protocol with no frames left: wait one 1 s modeRepeat tick,
                            // which PollTask turns into step 10.
                            stopTimer();
                            startTimer(1000, modeRepeat);
                            repeat = false;
                        } else {
                            // New protocol with no frames left: request the pack in step 4.
                            bizStep = 4;
                            repeat = true;
                        }
                        break;
                    // Step 3 is success and reports type 1 with ObuManager's commandStage,
                    // commandType and response.
                    case 3:
                        Log.i(TAG, "STEP_CMD_4");
                        currentTime = System.currentTimeMillis();
                        Log.i(TAG, "业务结束时间" + (currentTime - lastTime));
                        lastTime = currentTime;
                        stopTimer();
                        updateStatus(ObuManager.commandStage, 1, ObuManager.commandType, ObuManager.response);
                        repeat = false;
                        break;
                    case 4:
                        Log.i(TAG, "STEP_CMD_5");
                        stopTimer();
                        try {
                            // Builds a request of AA followed by MessageBuilder.currentPack; a
                            // build failure ends at step 9 as in step 0.
                            cmdResult = MessageBuilder.buildMessages("AA" + MessageBuilder.currentPack, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            bizStep = 9;
                            break;
                        }
                        startTimer(300, modeSchedule);
                        repeat = false;
                        break;
                    // Step 5 only stops the timer.
                    case 5:
                        Log.i(TAG, "STEP_CMD_6");
                        stopTimer();
                        repeat = false;
                        break;
                    // Step 8 is the error end and reports type 6.
                    case 8:
                        Log.i(TAG, "STEP_CMD_ERROR");
                        stopTimer();
                        updateStatus(ObuManager.commandStage, 6, "", "");
                        repeat = false;
                        break;
                    // Steps 9 and 10 report type 3, which stops an APDU batch as failed when
                    // commandStage is 1.
                    case 9:
                        Log.i(TAG, "STEP_CMD_9");
                        stopTimer();
                        updateStatus(ObuManager.commandStage, 3, "", "");

                        repeat = false;
                        break;
                    case 10:
                        Log.i(TAG, "STEP_CMD_10");
                        stopTimer();
                        updateStatus(ObuManager.commandStage, 3, "", "");

                        repeat = false;
                        break;
                    default:
                        repeat = false;
                        break;
                }
            }
        }
    }

    /**
     * Maps a stage and type code onto ObuManager's responseReceived, scanResult and connectState
     * flags. For stage 1, success and failure go back to the APDU batch instead: type 1 sets
     * pendingAction 0 and type 3 sets 1 before resuming result step 2. Example: result step 2
     * finishes a batch with stage 2 and type 1, which only sets responseReceived true and
     * scanResult 1, so the batch does not re-enter itself.
     */
    public void updateStatus(int stage, int type, String commandType, String result) {
        Log.i("test", stage + "," + "type=" + type);
        switch (type) {
            case 1:
                if (stage == 0) {
                    ObuManager.responseReceived = true;
                    ObuManager.scanResult = 1;
                    ObuManager.connectState = 1;
                } else if (stage == 1) {
                    pendingAction = 0;
                    runResultStep(1, 2);
                } else {
                    ObuManager.responseReceived = true;
                    ObuManager.scanResult = 1;
                }
                break;
            case 2:
                ObuManager.responseReceived = true;
                ObuManager.scanResult = 1;
                ObuManager.connectState = 1;
                break;
            // Type 3 splits on stage like type 1 but sets failure flags or pendingAction 1.
            case 3:
                if (stage == 0) {
                    ObuManager.responseReceived = false;
                    ObuManager.scanResult = 2;
                } else if (stage == 1) {
                    pendingAction = 1;
                    runResultStep(1, 2);
                } else {
                    ObuManager.responseReceived = false;
                    ObuManager.scanResult = 2;
                }
                break;
            // Types 4 and 5 set fixed flags whatever the stage: 4 the failure pair, 5 the success
            // pair.
            case 4:
                ObuManager.responseReceived = false;
                ObuManager.scanResult = 2;
                break;
            case 5:
                ObuManager.responseReceived = true;
                ObuManager.scanResult = 1;
                break;
            // Type 6 counts stage 0 as success with connectState 1 and any other stage as failure.
            case 6:
                if (stage == 0) {
                    ObuManager.responseReceived = true;
                    ObuManager.scanResult = 1;
                    ObuManager.connectState = 1;
                } else {
                    ObuManager.responseReceived = false;
                    ObuManager.scanResult = 2;
                }
                break;
        }
    }

    /**
     * Requests a disconnect and clears the discovery flags even if disconnect throws; the
     * disconnection callback later closes the client.
     */
    public void disconnect() {
        try {
            if (gatt != null)
                gatt.disconnect();
            LogUtil.error(TAG, "Connnect closed.");
        } catch (Exception e) {
            LogUtil.error(TAG, "Close failed -> " + e.getMessage());
        } finally {
            servicesFound = false;
            discovering = false;
        }
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void release() {

    }

    /**
     * Writes only after discovery succeeded; otherwise, or for null data, the bytes are dropped
     * with no error.
     */
    public void sendData(byte[] data) {
        if (!servicesFound) {
        } else {
            if (data != null) {
                writeBytes(data);
            }
        }
    }

    /**
     * Static, so it writes through the singleton's client and the shared writeCharacteristic; the
     * write completes asynchronously in onCharacteristicWrite.
     */
    private static void writeBytes(byte[] bytes) {
        if (bytes == null) {
            Log.e(TAG, "Send failed. The content is null.");
        } else {
            Log.e(TAG, "" + HexUtils.bytesToHex(bytes));

            currentTime = System.currentTimeMillis();
            Log.i(TAG, (currentTime -lastTime) + "");
            lastTime = currentTime;
            writeCharacteristic.setValue(bytes);
            getInstance().gatt.writeCharacteristic(writeCharacteristic);
        }

    }

    /**
     * Feeds GATT events back into the connect machine and passes incoming notification bytes to
     * onDataReceived.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt1, int status, int newState) {
            LogUtil.debug(TAG, "onConnectionStateChange : " + status + "  newState : " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Advances only if the connect machine waits at step 3; at any other time a
                // connection event changes just the connected flag.
                runConnectStep(0, GattManager.this.stateConnected);
                connected = true;
                LogUtil.error(TAG, "onConnectionStateChange: STATE_CONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.error(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
                connected = false;
                // A disconnect while connectRequested is set is reported as type 5 with stage 2.
                if (connectRequested) {
                    updateStatus(2, 5, "", "");
                }
                // gatt here is the field, not the gatt1 parameter; it is closed on every
                // disconnection.
                gatt.close();
                connectRequested = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt1, int status) {
            LogUtil.error(TAG, "onServicesDiscovered");
            List<BluetoothGattService> services = gatt1.getServices();
            BluetoothGattService service = gatt1.getService(
                    UUID.fromString(""));
            // Without the expected service servicesFound stays false and the connect machine is
            // not resumed, so it waits at step 5 until the connect timeout ticks.
            if (services == null || service == null) {
                Log.e(TAG, "Qpp service not found");
                servicesFound = false;
                return;
            } else {
                // only this connection's characteristics, enabled from the first
                notifyCharacteristics.clear();
                notifyIndex = 0;
                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                // Sorts each characteristic by its property bits; one can be both notify and
                // write, and among several writable ones the last wins.
                for (BluetoothGattCharacteristic c : chars) {
                    int prop = c.getProperties();
                    if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        Log.e(TAG, c.getUuid() + "");
                        notifyCharacteristics.add(c);
                    }
                    if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        writeCharacteristic = c;
                        Log.e(TAG, c.getUuid() + "");
                    }
                }
            }
            // With no notify characteristic the connect machine is likewise left at step 5.
            if (notifyCharacteristics.size() < 1) {
                servicesFound = false;
            } else {
                servicesFound = true;
                // Enabling the first one starts the descriptor-write chain that onDescriptorWrite
                // continues; Android runs one GATT operation at a time, so the descriptors are
                // written one after another.
                enableNotification(gatt1, notifyCharacteristics.get(notifyIndex++), true);
                // Resumes connect step 5 while descriptor writes may still be pending; step 8 then
                // starts the first command.
                runConnectStep(0, stateReady);
                discovering = false;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogUtil.debug(TAG, "onCharacteristicChanged");
            byte[] value = characteristic.getValue();
            onDataReceived(gatt, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtil.debug(TAG, "onDescriptorWrite");
            // Each finished descriptor write, whatever its status, enables the next notify
            // characteristic until the list is done.
            enableNextNotification(gatt, true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.debug(TAG, "onCharacteristicWrite");
            currentTime = System.currentTimeMillis();
            Log.i(TAG, "发送成功时间t1=" + (currentTime - lastTime) );
            lastTime = currentTime;
            // A failed write is only logged here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtil.debug(TAG, "Send failed!!!!");
            }
        }

    };
    /**
     * Parsing cursor, declared APDU count and number of APDUs answered in the current batch.
     */
    public int apduIndex;
    public int apduCount;
    public int apduSent;

    // APDU batch state machine: split pendingData into length-prefixed APDUs and send them one by one
    public void runResultStep(int skip, int expectedStep) {
        // Runs an APDU batch: each APDU is sent as lastCommand through the command machine, and
        // updateStatus with stage 1 brings each outcome back into step 2.
        if (skip != 0) resultStep = expectedStep;
        if (expectedStep == resultStep) {
            boolean repeat = true;
            while (repeat) {
                switch (resultStep) {
                    case 0:
                        Log.i(TAG, "");
                        // Without connectRequested the batch is not started and type 5 is reported
                        // at once.
                        if (!connectRequested) {
                            updateStatus(ObuManager.commandStage, 5, "", "");
                            return;
                        }
                        byte[] data = HexUtils.parseHex(pendingData);
                        boolean malformed = data == null || data.length < 1;
                        apduIndex = 0;
                        // The first byte is the unsigned APDU count; malformed input gives count
                        // 0, so the loop below never reads data.
                        apduCount = malformed ? 0 : data[0] & 0xFF;
                        apduSent = 0;
                        resultBuilder = new StringBuilder();
                        pendingApdus = new ArrayList<String>();
                        apduIndex = 0;
                        // i walks the bytes after the count. Example: bytes 02 02 AA BB 01 CC give
                        // count 2, then length 2 takes AA BB and length 1 takes CC, leaving i at
                        // 6.
                        for (int i = 1; apduIndex < apduCount; ) {
                            if (i >= data.length) {
                                malformed = true;
                                break;
                            }
                            int length = data[i] & 0xFF;
                            i++;
                            // Rejects a length longer than the bytes left; for example 01 05 AA
                            // declares 5 bytes but only 1 follows, so the batch is malformed.
                            if (length < 0 || length > data.length - i) {
                                malformed = true;
                                break;
                            }
                            pendingApdus.add(HexUtils.rangeToHex(data, i, length));
                            i += length;
                            apduIndex++;
                        }
                        // A malformed batch sends nothing and reports failure through step 2 with
                        // pendingAction 1.
                        if (malformed) {
                            pendingApdus.clear();
                            pendingAction = 1;
                            resultStep = 2;
                            repeat = true;
                            break;
                        }
                        resultStep = 1;
                        repeat = true;

                        break;
                    case 1:
                        // Step 1 takes the next APDU and starts it as a fresh command; the step is
                        // set to 2 first so the outcome lands there.
                        if (!pendingApdus.isEmpty()) {
                            Log.i(TAG, "");
                            resultStep = 2;
                            ObuManager.lastCommand = pendingApdus.get(0);
                            runBusinessStep(1, 0);
                            // Removed only after the command starts, so the list still holds it
                            // during any outcome reported synchronously from runBusinessStep.
                            pendingApdus.remove(0);
                            repeat = false;
                        } else {
                            // With no APDUs left, step 2 acts on pendingAction as it was last set.
                            Log.i(TAG, "");
                            resultStep = 2;
                            repeat = true;
                        }
                        break;
                    case 2:
                        // Step 2, success: count the reply and append ObuManager.response to the
                        // collected text.
                        if (pendingAction == 0) {
                            apduSent++;
                            resultBuilder.append(ObuManager.response);
                            Log.e(TAG, "strResult=" + resultBuilder.toString());
                            if (pendingApdus.isEmpty()) {
                                // The reported string is the answered count in hex, passed through
                                // HexUtils.padHex, followed by all responses, while
                                // ObuManager.response gets the responses alone; after two answers
                                // the count text starts from Integer.toHexString(2), which is 2.
                                String stn = HexUtils.padHex(Integer.toHexString(apduSent), 1);
                                String response = stn + resultBuilder.toString();
                                // Stage 2 makes updateStatus only set flags, ending the batch
                                // instead of re-entering it.
                                ObuManager.commandStage = 2;
                                Log.i(TAG, "STEP_APDU_3 接收结束 nGoon=" + 0);
                                ObuManager.response = resultBuilder.toString();
                                updateStatus(ObuManager.commandStage, 1, ObuManager.commandType, response);
                                repeat = false;
                            } else {
                                Log.i(TAG, "");
                                resultStep = 1;
                                repeat = true;
                            }
                        } else {
                            // Failure: no further APDU is started, and type 3 with stage 2 sets
                            // the failure flags.
                            ObuManager.commandStage = 2;
                            Log.i(TAG, "");
                            updateStatus(ObuManager.commandStage, 3, "", "");
                            repeat = false;
                        }
                        break;
                    default:
                        repeat = false;
                        break;
                }
            }
        }
    }



    /**
     * Turns on local notification for c and writes the enable value to its descriptor, returning
     * the writeDescriptor result; a missing client or descriptor gives false. The completed write
     * calls onDescriptorWrite, which enables the next characteristic.
     */
    private static boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic c, boolean enabled) {

        boolean success = false;
        if (gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else {
            gatt.setCharacteristicNotification(c, enabled);
            try {

                BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString(""));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return gatt.writeDescriptor(descriptor);
                } else {
                    Log.e(TAG, "descriptor is null");
                    return success;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            success = true;
        }
        return success;

    }

    /**
     * Returns true once notifyIndex has reached the end of the list, otherwise enables the
     * characteristic at notifyIndex and advances it.
     */
    public static boolean enableNextNotification(BluetoothGatt gatt, boolean enabled) {
        return notifyIndex == notifyCharacteristics.size() ? true : enableNotification(gatt, notifyCharacteristics.get(notifyIndex++), enabled);

    }

    /**
     * Turns each notification into hex, parses it with MessageBuilder.parseMessage and hands a
     * single message's data or a group's joined data to ReaderResponseHandler; data that fails to
     * parse is logged and dropped.
     */
    public void onDataReceived(BluetoothGatt gatt, byte[] data) {

        receivedHex = HexUtils.bytesToHex(data);
        Log.e(TAG, "" + receivedHex);

        currentTime = System.currentTimeMillis();
        LogUtil.info("MessageBuilder", (currentTime -lastTime) + "" );
        lastTime = currentTime;

        Object result;
        try {
            result = MessageBuilder.parseMessage(receivedHex);
        } catch (Exception e) {
            Log.e(TAG, "解析异常，收到的数据不正确" + receivedHex);
            e.printStackTrace();
            return;
        }
        // A null result hands nothing on for this notification.
        if (result == null) {
            Log.e(TAG, "disable failed. result == null");
        } else {

            Log.e(TAG, "obj=" + result);
            if (result instanceof MessageBean) {
                MessageBean mb = (MessageBean) result;
                try {
                    ReaderResponseHandler.getInstance().handleResponse(mb.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result instanceof MessageGroup) {
                MessageGroup group = (MessageGroup) result;
                try {
                    ReaderResponseHandler.getInstance().handleResponse(group.joinData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the handler call even when it threw.
                MessageBuilder.resetGroup();
            }

        }
    }

    // Timer task whose action depends on timerMode: scan timeout, connect timeout, frame sending or command timeout
    private class PollTask extends TimerTask {

        /**
         * Runs on the Timer thread, so the step machines it resumes run there too.
         */
        @Override
        public void run() {
            if (timerMode == modePoll) {
                // Scan timeout: the device was not seen within the scan interval.
                BluetoothScanner.stopScan(scanCallback);
                stopTimer();
                ObuManager.connectState = 2;

                runConnectStep(1, 99);
            } else if (timerMode == modeNone) {

                // Connect timeout: after maxRetries retries give up at step 99, otherwise count a
                // retry and connect again from step 2, which restarts this timer.
                if (retry >= maxRetries) {
                    LogUtil.error(TAG, "");
                    stopTimer();
                    connecting = false;
                    // A timeout while step 3 still waits for the first connection callback of a
                    // new client sets connectState 2; other connect timeouts set 3.
                    if (GattManager.this.connectStep == GattManager.this.stateConnected && ObuManager.connecting == 2) {
                        ObuManager.connectState = 2;

                    } else {
                        ObuManager.connectState = 3;
                    }
                    runConnectStep(1, 99);
                } else {
                    LogUtil.error(TAG, "连接超时，重试！ ");
                    retry += 1;
                    runConnectStep(1, 2);
                }
            } else if (timerMode == modeSchedule) {
                // Schedule mode: each tick writes the frame at the group's current position, logs
                // its kind with FrameTracker and counts a retry; once the group reports its
                // retries exhausted the command ends at step 9.
                if (cmdResult.isRetryExhausted()) {
                    Log.e(TAG, "");
                    stopTimer();
                    runBusinessStep(1, 9);
                } else {

                    Log.e(TAG, "" + cmdResult.getRetryCount() + "");
                    GattManager.getInstance().sendData(HexUtils.hexToBytes(cmdResult.getMessageString(cmdResult.getPosition())));
                    FrameTracker.getInstance();
                    FrameTracker.record(cmdResult.getMessage(cmdResult.getPosition()).getKind());
                    FrameTracker.getInstance().track(cmdResult.getMessage(cmdResult.getPosition()).getKind());
                    cmdResult.incrementRetry();
                    cmdResult.wrapIfComplete();
                }
            } else if (timerMode == modeRepeat) {
                // Repeat mode acts once: it stops its own timer and ends the command at step 10.
                stopTimer();

                runBusinessStep(1, 10);
            }
        }
    }

}
