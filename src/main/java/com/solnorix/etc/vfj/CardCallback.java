/*
 * Receives a card handler's results: the read card, a failure, a data map or progress text.
 */
package com.solnorix.etc.vfj;

import com.elvelin.gz.hcb.UserCard;

import java.util.Map;

public interface CardCallback {
    void onCardRead(UserCard card);

    void onFailure(Exception e);

    void onData(Map data);

    void onProgress(String info);
}
