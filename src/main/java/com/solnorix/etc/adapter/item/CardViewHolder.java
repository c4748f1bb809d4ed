/*
 * Card row holder that picks an icon by comparing the bound item's net number with each
 * CardHandleClient.EtcChannel's net number in turn.
 */
package com.solnorix.etc.adapter.item;

import android.view.View;
import android.widget.ImageView;

import com.solnorix.etc.adapter2.ItemViewHolder;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.phantom.plugin.etcmanager.R;

public class CardViewHolder extends ItemViewHolder<CardItem> {

    ImageView icon;

    public CardViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.iv_open_card_item);
    }

    @Override
    public void bindContent() {
        // Nothing is drawn until bind supplies an item. A net that matches no channel, null
        // included, leaves the image the view already holds, which on a recycled row is the
        // previous card's icon.
        if (item != null) {
            String net= item.data;
            // Calling equals on the channel's value means a null net does not throw.
            if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(net)) {
                icon.setImageResource(R.drawable.ic_open_guizhou);
            } else if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(net)) {
                icon.setImageResource(R.drawable.ic_open_shanxi);
            } else if (CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(net)) {
                // Jiang Su is the only channel whose icon depends on the activated flag.
                if (item.activated) {
                    icon.setImageResource(R.drawable.ic_open_sutong_activation);
                } else {
                    icon.setImageResource(R.drawable.ic_open_sutong);
                }
            } else if (CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(net)) {
                icon.setImageResource(R.drawable.ic_open_guangxi);
            } else if (CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(net)) {
                icon.setImageResource(R.drawable.ic_open_shandong);
            } else if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(net)) {
                icon.setImageResource(R.drawable.ic_open_guangdong);
            } else if (CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(net)) {
                icon.setImageResource(R.drawable.ic_open_longtong);
            } else if (CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(net)) {
                icon.setImageResource(R.drawable.ic_open_liaotong);
            }
        }
    }
}
