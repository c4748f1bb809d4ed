package com.solnorix.etc.model;

import android.app.Activity;

import com.storage.cache.CacheStore;
import com.elvelin.gz.hcb.UserCard;

/**
 * Keeps the card last read under "UserCard", where the charge and record screens look it up.
 */
public class CardStorage extends BaseModel {

    public void saveUserCard(Activity activity, UserCard card) {
        CacheStore.put("UserCard", card);
    }
}
