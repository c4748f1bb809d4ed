/*
 * Task for /mobile/open-card-success expecting a String result, marked secure and shown with a
 * progress dialog.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

public class OpenCardSuccessTask extends BaseTask<String> {

  public OpenCardSuccessTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/open-card-success";
  }

  @Override
  protected HostManager.HostType getServer() {
    return ServiceTypes.etccService;
  }

  @Override
  public String getBaseUrl() {
    return HostManager.getHost(getServer());
  }

  @Override
  public Type getResultType() {
    return new TypeToken<String>() {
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
