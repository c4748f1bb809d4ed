/*
 * Common base for the ETC HTTP tasks, built on EtcTaskRunner. It picks the base URL by server
 * type: only the shared HOST type is resolved through HostManager, and every other type goes to
 * the superclass. It also chooses the progress dialog, either the superclass's or a non-cancelable
 * AlertDialogBuilder progress dialog showing getWaitingMessage().
 */
package com.solnorix.etc.http.task;

import android.app.Activity;
import android.app.Dialog;

import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.etc.http.HostManager;

import java.lang.reflect.Type;

public abstract class BaseTask<T> extends EtcTaskRunner<T> {

  public BaseTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getBaseUrl() {
    HostManager.HostType hostType = getServer();
    // Reference comparison: only the exact HostType.hostType instance takes the HostManager path.
    if (hostType == HostManager.HostType.hostType) {
      return HostManager.getHost(hostType);
    } else {
      return super.getBaseUrl();
    }
  }

  @Override
  protected HostManager.HostType getServer() {
    return getHostType();
  }

  @Override
  public Type getResultType() {
    // Defaults to Void.class for tasks that declare no result type.
    return Void.class;
  }

  public boolean shouldUseDefaultDialog() {
    return true;
  }

  @Override
  protected Dialog createProgressDialog(Activity activity) {
    Dialog dialog;
    // No dialog is built for a missing or finishing activity, so callers receive null.
    if (null == activity || activity.isFinishing()) {
      dialog = null;
    } else if (!shouldUseDefaultDialog()) {
      final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity, AlertDialogBuilder.TYPE_PROGRESS)
          .setMessage(getWaitingMessage());
      dialog = alertDialogBuilder.getDialog();
      try {
        // show() is posted to the UI thread so this method may run off it. The cancelable flag is
        // set right after posting, not before.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            alertDialogBuilder.show();
          }
        });
        alertDialogBuilder.setCancelable(false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      dialog = super.createProgressDialog(activity);
    }
    return dialog;
  }
}
