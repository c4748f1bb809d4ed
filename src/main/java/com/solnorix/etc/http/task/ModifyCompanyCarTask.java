/*
 * Task for /mobile/modify-company-car that expects a String result, is served under the ETCC key
 * and shows a progress dialog.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;

public class ModifyCompanyCarTask extends BaseTask<String> {

  public ModifyCompanyCarTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/modify-company-car";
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
