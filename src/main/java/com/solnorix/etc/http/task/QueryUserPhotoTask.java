/*
 * Task for /mobile/query-user-photo whose reply is parsed as UserPhotoInfo. It is marked secure
 * and shown with a progress dialog.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.model.entities.UserPhotoInfo;

import java.lang.reflect.Type;

public class QueryUserPhotoTask extends BaseTask<UserPhotoInfo> {

  public QueryUserPhotoTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/query-user-photo";
  }

  @Override
  protected HostManager.HostType getServer() {
    return HostManager.HostType.hostType;
  }

  @Override
  public String getBaseUrl() {
    return HostManager.getHost(getServer());
  }

  @Override
  public Type getResultType() {
    return new TypeToken<UserPhotoInfo>() {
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
