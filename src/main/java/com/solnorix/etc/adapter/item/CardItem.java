/*
 * List entry whose data holds a card's net number string, plus an activation flag; the
 * one-argument constructor leaves both unset.
 */
package com.solnorix.etc.adapter.item;

import com.solnorix.etc.adapter2.ListItem;

public class CardItem extends ListItem<String> {

    public boolean activated;

    public CardItem(int type) {
        super(type);
    }

    public CardItem(int type, String net, boolean activated) {
        super(type, net);
        this.activated = activated;
    }
}
