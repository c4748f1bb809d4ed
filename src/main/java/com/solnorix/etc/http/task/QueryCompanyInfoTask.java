/*
 * Task for /mobile/query-company-info whose reply is parsed as SearchEnterpriseBean. It is marked
 * secure and shown with a progress dialog.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.SearchEnterpriseBean;

import java.lang.reflect.Type;

public class QueryCompanyInfoTask extends BaseTask<SearchEnterpriseBean> {

  public QueryCompanyInfoTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/query-company-info";
  }

  @Override
  protected HostManager.HostType getServer() {
    return ServiceTypes.trafficRecordService;
  }

  @Override
  public Type getResultType() {
    return new TypeToken<SearchEnterpriseBean>() {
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
