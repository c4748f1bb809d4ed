/*
 * Task for /mobile/query-company-car whose reply is parsed as EnterPriseCarInfoBean. It is marked
 * secure and shown with a progress dialog.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.EnterPriseCarInfoBean;

import java.lang.reflect.Type;

public class QueryCompanyCarTask extends BaseTask<EnterPriseCarInfoBean> {

  public QueryCompanyCarTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/query-company-car";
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
    return new TypeToken<EnterPriseCarInfoBean>() {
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
