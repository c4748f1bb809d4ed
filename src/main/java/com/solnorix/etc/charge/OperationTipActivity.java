/*
 * Shows a prompt screen whose image, title and exit rules depend on the intent action, and
 * finishes with result 17 for "remove_etc" or 18 for any other action. For any action other than
 * "remove_etc", it polls the two card reader objects every 1.5 seconds on a background task and
 * finishes as soon as either poll succeeds. A separate 15-second timer plays a warning and shows a
 * non-cancelable dialog if the screen is still open by then. With the "remove_bank_card" action,
 * the back key, the left title button and the OK button only show a toast, so the screen closes
 * only through a successful poll.
 */
package com.solnorix.etc.charge;

import android.app.Dialog;
import android.device.c;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.synevik.util.ByteUtils;
import com.solnorix.async.TaskExecutor;
import com.solnorix.admin.commons.listener.OnSingleClickListener;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

public class OperationTipActivity extends BaseActivity {
  /**
   * Both reader objects are created by the first poll that needs them and reused by later ticks.
   */
  private android.device.b rfidReader;
  private c icCardReader;

  private Dialog dialog;

  ImageView tipImage;

  private CountDownTimer pollTimer;
  private CountDownTimer timeoutTimer;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void bindViews() {
    super.bindViews();
    tipImage = (ImageView) findViewById(R.id.img_tip);
    final String action = getIntent().getAction();

    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_warning, null);
    // The dialog is built up front but shown only when the timeout timer finishes. It is not
    // cancelable, so the back key cannot dismiss it.
    dialog = new Dialog(activity, R.style.MyDialog);
    dialog.setContentView(view);
    dialog.setCancelable(false);

    if ("remove_etc".equals(action)) {
      tipImage.setImageResource(R.drawable.remove_etc_card);
    } else {
      tipImage.setImageResource(R.drawable.remove_bank_card);
      startCardPolling();
    }
  }

  private void startCardPolling() {
    // A length of 10,000,000 ms with 1,500 ms ticks makes this a repeating poll of about 6,666
    // ticks that runs until finishWithResult cancels it. Each tick hands both polls to a
    // background task.
    pollTimer = new CountDownTimer(10000000, 1500) {

      @Override
      public void onTick(final long leftSecond) {
        TaskExecutor.execute(new Runnable() {
          @Override
          public void run() {
            pollRfidCard();
            pollIcCard();
          }
        });
      }

      @Override
      public void onFinish() {
      }
    };
    pollTimer.start();

    // Fires once, 15 seconds after polling starts, unless a successful poll cancels it first.
    timeoutTimer = new CountDownTimer(15000, 1000) {

      @Override
      public void onTick(final long leftSecond) {
      }

      @Override
      public void onFinish() {
        // The warning sound and the dialog run on the main thread, and the dialog is shown only
        // while the activity is not finishing.
        EtcUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            SoundPlayer.playWarning(activity);
            if (activity != null && !activity.isFinishing()) {
              dialog.show();
            }
          }
        });
      }
    };
    timeoutTimer.start();
  }

  private void pollIcCard() {
    try {
      if (icCardReader == null) {
        icCardReader = new c();
      }
      icCardReader.a();

      byte[] cardType = new byte[2];
      byte[] atr = new byte[14];

      byte[] next = new byte[]{1};

      byte[] cardNo = new byte[10];

      // A card counts as present only when both calls return a positive value. The fixed command
      // is then sent, and any result above -1 finishes the screen.
      if (icCardReader.a(cardType, atr) > 0
          && icCardReader.b(cardNo, next) > 0) {
        byte[] send = ByteUtils.hexToBytes("00A40000023F00");
        byte[] rev = new byte[512];
        byte[] revLen = new byte[2];

        int result = icCardReader.a(send, send.length, rev, revLen);
        if (result > -1) {
          dialog.dismiss();
          finishWithResult();
        }
      }
    } catch (Exception e) {
      // Failures are printed and swallowed, so the next tick simply polls again.
      e.printStackTrace();
    }
  }

  private void pollRfidCard() {
    try {
      if (rfidReader == null) {
        rfidReader = new android.device.b();
      }

      rfidReader.a((byte) 0, (byte) 1, (byte) 1);

      if (rfidReader.a() == 0) {
        byte[] buf = new byte[64];
        int length = rfidReader.a(buf);
        if (length != -1) {
          String result = ByteUtils.bytesToHex(buf, length);
          // Only a hex result of exactly 32 or 36 characters is accepted as a card read.
          if (result != null && (result.length() == 32 || result.length() == 36)) {
            dialog.dismiss();
            finishWithResult();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();
    titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
      @Override
      public void onLeftBtnClick(final View view) {
        if ("remove_bank_card".equals(getIntent().getAction())) {
          ToastManager.getInstance().makeText(R.string.remove_bank_card_insert_etc).show();
        } else {
          overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
          finish();
        }
      }

      @Override
      public void onRightBtnClick(final View view) {

      }
    });

    findViewById(R.id.btn_ok).setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        onOkClicked();
      }
    });
  }

  void onOkClicked() {
    if ("remove_bank_card".equals(getIntent().getAction())) {
      ToastManager.getInstance().makeText(R.string.remove_bank_card_insert_etc).show();
    } else {
      finishWithResult();
    }
  }

  @Override
  public void onBackPressed() {
    if ("remove_bank_card".equals(getIntent().getAction())) {
      ToastManager.getInstance().makeText(R.string.remove_bank_card_insert_etc).show();
    } else {
      super.onBackPressed();
    }
    // The transition is applied even when the back press is refused.
    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

  private void finishWithResult() {
    String action = getIntent().getAction();
    // Timers and sound are stopped only in the other branch, because "remove_etc" never starts
    // polling.
    if ("remove_etc".equals(action)) {
      setResult(17);
    } else {
      setResult(18);
      if (pollTimer != null) {
        try {
          SoundPlayer.stopSound();
          pollTimer.cancel();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (timeoutTimer != null) {
        try {
          timeoutTimer.cancel();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    finish();
  }

  @Override
  protected int getPageTitle() {
    String action = getIntent().getAction();
    return "remove_etc".equals(action) ? R.string.remove_etc_card : R.string.remove_bank_card;
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_operation_tip;
  }
}
