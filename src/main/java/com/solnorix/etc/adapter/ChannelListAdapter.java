/*
 * Turns a raw list of channel codes into card rows for ItemListAdapter, giving the JIANG_SU
 * channel an extra row unless an enterprise keyword is set.
 */
package com.solnorix.etc.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.solnorix.etc.adapter2.ItemListAdapter;
import com.solnorix.etc.adapter.item.CardItem;
import com.solnorix.etc.vfj.CardHandleClient;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Card List Adapter
 */
public class ChannelListAdapter extends ItemListAdapter<CardItem> {
    /**
     * Read during each conversion, so setKeyword must run before the items are converted to take
     * effect.
     */
    private String keyword;

    public ChannelListAdapter(Context context) {
        super(context);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public List<CardItem> convertItems(List list, int layoutId) {
        // Stays null for a null or empty input, and that null is what the method returns.
        List<CardItem> items = null;
        if (list != null && list.size() > 0) {
            items = new ArrayList<CardItem>();
            for (ListIterator iterator = list.listIterator(); iterator.hasNext(); ) {
                iterator.nextIndex();
                String channel = (String) iterator.next();


                // Every element is cast to String. For example, input of another code plus the
                // JIANG_SU code gives three rows (false, false, true) with no keyword, and two
                // rows with either enterprise keyword.
                if (channel.equals(CardHandleClient.EtcChannel.JIANG_SU.getNetNo())) {
                    items.add(new CardItem(layoutId, channel, false));

                    if (!TextUtils.isEmpty(keyword) && (keyword.equals("ENTERPRISE_OPEN_CARD")
                            || keyword.equals("enterprise_card_type_action"))) {
                        //企业开卡时只添加一项
                    } else {
                        items.add(new CardItem(layoutId, channel, true));
                    }

                } else {
                    items.add(new CardItem(layoutId, channel, false));
                }


            }
        }
        return items;
    }
}
