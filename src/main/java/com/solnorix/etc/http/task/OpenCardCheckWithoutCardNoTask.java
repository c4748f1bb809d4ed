/*
 * Task for /mobile/open-card-check-with-out-cardno that carries no result body, marked secure and
 * shown with a progress dialog.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;

import java.lang.reflect.Type;

public class OpenCardCheckWithoutCardNoTask extends BaseTask<Void> {

  public OpenCardCheckWithoutCardNoTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/open-card-check-with-out-cardno";
  }

  @Override
  protected HostManager.HostType getServer() {
    return HostManager.HostType.hostType;
  }

  @Override
  public Type getResultType() {
    return new TypeToken<Void>() {
    }.getType();
  }

  @Override
  protected boolean shouldShowProgress() {
    return true;
  }

  @Override
  public boolean isSecure() {
    return true;
  }
}
