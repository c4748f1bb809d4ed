// Stand-in for the UMS uAPI service's card reader of one slot: reports the simulated card, which sits in the
// contact slot (7), to that slot's search listener.
package com.ums.upos.uapi.device.reader.a;

import android.os.Bundle;

import com.solnorix.simcard.SimulatedCard;

public class IccReader implements a {
    private final int slot;

    public IccReader(int slot) {
        this.slot = slot;
    }

    /** A card already in the field is found at once: the listener hears of it before the search returns. */
    @Override
    public int a(b listener, int timeoutSeconds, String[] cardTypes) {
        if (slot == 7 && SimulatedCard.get().isPresent()) {
            try {
                listener.a(0, new Bundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void a() {
    }
}
