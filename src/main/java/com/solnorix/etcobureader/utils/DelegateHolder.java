package com.solnorix.etcobureader.utils;

import com.elvelin.gz.hcb.CardChannel;

/**
 * Process-wide holder for one Delegate that receives logging, card-channel handoff and key
 * lookups. Until setDelegate gets a non-null value, or after it is given null, every forwarding
 * call does nothing.
 */
public class DelegateHolder {
    private static DelegateHolder instance;

    private Delegate delegate;

    /**
     * The first call creates the instance, and every later call returns that same one.
     */
    public static DelegateHolder getInstance() {
        if (instance == null) {
            instance = new DelegateHolder();
        }

        return instance;
    }

    private DelegateHolder() {
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void logWithInt(String title, String func, String tag, int i) {
        if (delegate != null) {
            delegate.logWithInt(title, func, tag, i);
        }
    }

    public void logWithObject(String title, String func, String tag, Object o) {
        if (delegate != null) {
            delegate.logWithObject(title, func, tag, o);
        }
    }

    public void setCardChannel(CardChannel channel) {
        if (delegate != null) {
            delegate.setCardChannel(channel);
        }
    }

    /**
     * With no delegate the result is an empty string, never null; with one, whatever it returns is
     * passed through.
     */
    public String lookup(String key) {
        if (delegate != null) {
            return delegate.lookup(key);
        } else {
            return "";
        }
    }

    public interface Delegate {
        void logWithInt(String title, String func, String tag, int i);
        void logWithObject(String title, String func, String tag, Object o);
        void setCardChannel(CardChannel channel);
        String lookup(String key);
    }
}
