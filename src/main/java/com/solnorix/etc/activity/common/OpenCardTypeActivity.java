/*
 * Shows the ETC card-issuing channels passed in by the caller as a two-column grid and, when one
 * is tapped, stores that channel's network number in CacheStore and through EtcUtils, clears the
 * shared OpenCardModel, then navigates according to the launching intent's action. bindViews reads
 * the intent extras and builds the adapter; bindListeners attaches the item click listener only if
 * cardTypeAdapter was already created there, so an empty channel list yields a screen with no
 * clickable items. An "ENTERPRISE_OPEN_CARD" launch opens a card-reading screen for a result and
 * relays its "card_info" back to the caller, while other launches move on to
 * CheckPlateNumberActivity and close this screen.
 */
package com.solnorix.etc.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.storage.cache.CacheStore;
import com.solnorix.etc.adapter.ChannelListAdapter;
import com.solnorix.etc.adapter.item.CardItem;
import com.solnorix.etc.adapter2.OnItemClickListener;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.open.CheckPlateNumberActivity;
import com.solnorix.etc.open.OpenCardHelper2;
import com.solnorix.etc.track.EtcTracker;
import com.solnorix.etc.track.TrackTimer;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 选择开卡省份页面
 */
public class OpenCardTypeActivity extends BaseActivity {
    public static final String TAG = OpenCardTypeActivity.class.getSimpleName();

    RecyclerView recyclerView;

    ChannelListAdapter cardTypeAdapter;
    private OnItemClickListener<CardItem> itemClickListener;

    /**
     * Channel strings from the "open_list" extra; when null or empty no adapter is built, so
     * nothing is shown and no click listener is attached.
     */
    protected ArrayList<String> openCardList;
    /**
     * Overwritten in parseIntent with getAction(), which can be null; it is only ever compared as
     * the argument of a literal's equals, so null simply matches nothing.
     */
    private String intentAction = "";
    /**
     * Defaults to -1 when the extra is absent; only the value 0 changes behaviour, by blocking
     * Guangdong in the enterprise flow.
     */
    private int enterpriseUserType;

    @Override
    protected int getPageTitle() {
        return R.string.select_open_card_type;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_open_card_type;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Must run before showOpenCardList, because it is what fills openCardList.
        parseIntent();
        titleBar.setLeftBtnText("");
        recyclerView = (RecyclerView) findViewById(R.id.rv_open_card);
        showOpenCardList(openCardList);
    }

    private void parseIntent() {
        if (getIntent() != null) {
            // Unchecked cast of the serialized extra; a missing extra leaves openCardList null.
            openCardList = (ArrayList<String>) getIntent().getSerializableExtra("open_list");
            intentAction = getIntent().getAction();
            enterpriseUserType = getIntent().getIntExtra("enterprise_user_type", -1);
        }
    }

    private void showOpenCardList(ArrayList<String> list) {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created only for a non-empty list, so on null or empty input
        // cardTypeAdapter stays null, the block below is skipped and the RecyclerView never
        // receives an adapter.
        if (!CollectionUtils.isEmpty(list)) {
            cardTypeAdapter = new ChannelListAdapter(this);
            if (getIntent() != null) {
                cardTypeAdapter.setKeyword(getIntent().getAction());
            }
        }
        if (cardTypeAdapter != null) {
            // A fixed CardItem(201) always occupies position 0 and the channel strings start at
            // position 1, so for a list of two channels the grid shows three cells with the fixed
            // item first.
            cardTypeAdapter.addItem(new CardItem(201), 0);
            cardTypeAdapter.addItems(list, 1);
            recyclerView.setAdapter(cardTypeAdapter);
        }
    }

    /**
     * Debounced through isFastRepeatClick so a double tap cannot start two screens. The network
     * number is saved in both stores and the previous OpenCardInfo is cleared before any
     * navigation, so whichever screen comes next starts from an empty record for the new channel.
     * The three branches depend only on the launching action.
     */
    void onGuiZhouSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo());
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            // The enterprise flow waits on request code 100; onActivityResult then passes the
            // reader's card info back to whoever launched this screen.
            if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                Intent intent = createReadCardIntent();
                intent.setAction("ENTERPRISE_OPEN_CARD");
                startActivityForResult(intent, 100);
            } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                TrackTimer.markFillInStart();
                // Reads back the value stored just above, so the logged tag is the Guizhou network
                // number.
                trackOpenCardType(CacheStore.get("chooseNetNumber"));
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            }
        }
    }

    @NonNull
    private Intent createReadCardIntent() {
        // A supported device model reads the card directly; otherwise, if no "ObuDevice" is cached
        // the user must first pick one in ChooseObuActivity, and if one is cached the Bluetooth
        // reader is used.
        return DeviceModelChecker.isSupported() ? new Intent(activity, ReadCardActivity.class)
                : (CacheStore.get("ObuDevice") == null) ? new Intent(activity, ChooseObuActivity.class) : new Intent(activity, EtcBluetoothReadCardActivity.class);
    }

    /**
     * Same flow as the Guizhou handler, with the Shaanxi channel's network number.
     */
    void onShanXiSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.SHAN_XI.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.SHAN_XI.getNetNo());
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                Intent intent = createReadCardIntent();
                intent.setAction("ENTERPRISE_OPEN_CARD");
                startActivityForResult(intent, 100);
            } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                TrackTimer.markFillInStart();
                trackOpenCardType(CacheStore.get("chooseNetNumber"));
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            }
        }
    }

    /**
     * Same flow as the Guizhou handler, with the Guangxi channel's network number.
     */
    void onGuangXiSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.GUANG_XI.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.GUANG_XI.getNetNo());
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                Intent intent = createReadCardIntent();
                intent.setAction("ENTERPRISE_OPEN_CARD");
                startActivityForResult(intent, 100);
            } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                TrackTimer.markFillInStart();
                trackOpenCardType(CacheStore.get("chooseNetNumber"));
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            }
        }
    }

    /**
     * For an enterprise launch with user type 0 it logs an event and shows a contract dialog
     * without storing, clearing or navigating, so the user stays on this screen. Any other case
     * follows the common flow; for example, an enterprise launch whose type extra was missing (-1)
     * still goes to the card reader.
     */
    void onGuangDongSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            if ("ENTERPRISE_OPEN_CARD".equals(intentAction) && enterpriseUserType == 0) {
                EtcTracker.trackEvent("etc_data_opencard_c", "key_gd_show_load_tip_4");
                OpenCardHelper2.showContractDialog(activity, getString(R.string.tips_yue_dialog));
            } else {
                CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.GUANG_DONG.getNetNo());
                EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.GUANG_DONG.getNetNo());
                OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
                if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                    Intent intent = createReadCardIntent();
                    intent.setAction("ENTERPRISE_OPEN_CARD");
                    startActivityForResult(intent, 100);
                } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                    TrackTimer.markFillInStart();
                    trackOpenCardType(CacheStore.get("chooseNetNumber"));
                    startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                    finish();
                }
            }
        }
    }

    /**
     * Same flow as the Guizhou handler, with the Shandong channel's network number.
     */
    void onShanDongSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.SHAN_DONG.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.SHAN_DONG.getNetNo());
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                Intent intent = createReadCardIntent();
                intent.setAction("ENTERPRISE_OPEN_CARD");
                startActivityForResult(intent, 100);
            } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                TrackTimer.markFillInStart();
                trackOpenCardType(CacheStore.get("chooseNetNumber"));
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            }
        }
    }

    /**
     * Same flow as the Guizhou handler, with the Jiangsu channel's network number; used for
     * Jiangsu items that are not activated.
     */
    void onJiangSuSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                Intent intent = createReadCardIntent();
                intent.setAction("ENTERPRISE_OPEN_CARD");
                startActivityForResult(intent, 100);
            } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                TrackTimer.markFillInStart();
                trackOpenCardType(CacheStore.get("chooseNetNumber"));
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            }
        }
    }

    /**
     * Used for activated Jiangsu items, and unlike the other handlers it ignores the launching
     * action. It always starts the timer, logs the Jiangsu number with a "yun" suffix, and opens
     * the reader with its own action through startActivity, so no result comes back here and this
     * screen finishes at once.
     */
    void onJiangSuYunSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            TrackTimer.markFillInStart();
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.JIANG_SU.getNetNo());
            trackOpenCardType(CacheStore.get("chooseNetNumber") + "yun");
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            Intent intent = createReadCardIntent();
            intent.setAction("activate_yun_zheng_su_tong");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            OpenCardInfo openCardInfo = (OpenCardInfo) data.getSerializableExtra("card_info");
            Intent intent = new Intent();
            intent.putExtra("card_info", openCardInfo);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onRightBtnClick(View v) {
            }

            @Override
            public void onLeftBtnClick(View v) {
                // Both branches close the screen; the enterprise check makes no difference to the
                // outcome.
                if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                    finish();
                } else {
                    closeActivity();
                }
            }
        });
        // Depends on bindViews having created the adapter; when the channel list was empty there
        // is nothing to listen to.
        if (cardTypeAdapter != null) {
            itemClickListener = new OnItemClickListener<CardItem>() {
                @Override
                public void onItemClick(View view, CardItem cardItem, int position) {
                    if (cardItem != null) {
                        onOpenCardItemSelected(cardItem);
                    }
                }
            };
            cardTypeAdapter.setClickListener(itemClickListener);
        }
    }

    /**
     * Matches the item's data string against each channel's network number in turn; Jiangsu is
     * split by the item's activated flag, and a tag that matches no channel does nothing.
     */
    private void onOpenCardItemSelected(CardItem openCardItem) {
        String provinceTag = openCardItem.data;
        boolean activated = openCardItem.activated;
        if (CardHandleClient.EtcChannel.GUI_ZHOU.getNetNo().equals(provinceTag)) {
            onGuiZhouSelected();
        } else if (CardHandleClient.EtcChannel.SHAN_XI.getNetNo().equals(provinceTag)) {
            onShanXiSelected();
        } else if (CardHandleClient.EtcChannel.JIANG_SU.getNetNo().equals(provinceTag)) {
            if (activated) {
                onJiangSuYunSelected();
            } else {
                onJiangSuSelected();
            }
        } else if (CardHandleClient.EtcChannel.GUANG_XI.getNetNo().equals(provinceTag)) {
            onGuangXiSelected();
        } else if (CardHandleClient.EtcChannel.SHAN_DONG.getNetNo().equals(provinceTag)) {
            onShanDongSelected();
        } else if (CardHandleClient.EtcChannel.GUANG_DONG.getNetNo().equals(provinceTag)) {
            onGuangDongSelected();
        } else if (CardHandleClient.EtcChannel.GAN_SU.getNetNo().equals(provinceTag)) {
            onGanSuSelected();
        } else if (CardHandleClient.EtcChannel.LIAO_NING.getNetNo().equals(provinceTag)) {
            onLiaoNingSelected();
        }
    }

    /**
     * Just finishes, so every back path on this screen ends up finishing it.
     */
    private void closeActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
            finish();
        } else {
            closeActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (itemClickListener != null) {
            itemClickListener = null;
        }
    }

    public void trackOpenCardType(String openCardTag) {
        // Builds a single-entry map keyed by "select_open_card_type_0727", and the same string is
        // passed as the label, so every selection is logged under one name with the channel tag as
        // its value.
        HashMap<String, String> openCardTypeMap = new HashMap<>();
        openCardTypeMap.put("select_open_card_type_0727", openCardTag);
        EtcTracker.logOpenCardLabel(openCardTypeMap, "select_open_card_type_0727");
    }

    /**
     * Same flow as the Guizhou handler, with the Gansu channel's network number.
     */
    void onGanSuSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.GAN_SU.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.GAN_SU.getNetNo());
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                Intent intent = createReadCardIntent();
                intent.setAction("ENTERPRISE_OPEN_CARD");
                startActivityForResult(intent, 100);
            } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                TrackTimer.markFillInStart();
                trackOpenCardType(CacheStore.get("chooseNetNumber"));
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            }
        }
    }


    /**
     * Same flow as the Guizhou handler, with the Liaoning channel's network number.
     */
    void onLiaoNingSelected() {
        if (!EtcUtils.isFastRepeatClick()) {
            CacheStore.put("chooseNetNumber", CardHandleClient.EtcChannel.LIAO_NING.getNetNo());
            EtcUtils.saveChooseNetNumber(CardHandleClient.EtcChannel.LIAO_NING.getNetNo());
            OpenCardModel.getInstance(OpenCardModel.class).clearOpenCardInfo();
            if (getIntent() != null && "ENTERPRISE_OPEN_CARD".equals(getIntent().getAction())) {
                Intent intent = createReadCardIntent();
                intent.setAction("ENTERPRISE_OPEN_CARD");
                startActivityForResult(intent, 100);
            } else if (getIntent() != null && "OpenCard".equals(getIntent().getAction())) {
                TrackTimer.markFillInStart();
                trackOpenCardType(CacheStore.get("chooseNetNumber"));
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, CheckPlateNumberActivity.class));
                finish();
            }
        }
    }
}
