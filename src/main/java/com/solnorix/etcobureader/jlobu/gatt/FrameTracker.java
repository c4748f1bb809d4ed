package com.solnorix.etcobureader.jlobu.gatt;

import com.solnorix.etcobureader.jlobu.util.LogUtil;

/**
 * Keeps the session id of the last frame sent, so the next message continues from it.
 */
public class FrameTracker {
    private static FrameTracker instance = null;

    private String lastKind = "";
    private int sendCount = 0;

    public static FrameTracker getInstance() {
        if (instance == null) {
            instance = new FrameTracker();
        }
        return instance;
    }

    /**
     * Stores a kind such as "A3" in SessionManager; the next built message starts at A4.
     */
    public static void record(String kind) {
        SessionManager.getInstance().setCounter(kind);
    }

    /**
     * Counts sends of the same kind, so a resent frame shows in the log with its try number.
     */
    public void track(String kind) {
        sendCount = kind.equals(lastKind) ? sendCount + 1 : 1;
        lastKind = kind;
        LogUtil.debug("FrameTracker", kind + " send " + sendCount);
    }
}
