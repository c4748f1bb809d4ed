// Stand-in for the UMS uAPI service's card reader: reports the simulated card, if present, to the search listener.
package com.ums.upos.uapi.device.reader.a;

import android.os.Bundle;

import com.solnorix.simcard.SimulatedCard;

public class IccReader implements a {
    private volatile boolean searching;

    @Override
    public int a(final b listener, int timeoutSeconds, String[] cardTypes) {
        searching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (searching && SimulatedCard.get().isPresent()) {
                    searching = false;
                    try {
                        listener.a(0, new Bundle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        return 0;
    }

    @Override
    public void a() {
        searching = false;
    }
}
