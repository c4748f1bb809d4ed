/*
 * Task for /mobile/upload-company-pic expecting a String result under the ETCC key. It shows a
 * progress dialog with R.string.upload_pic_tip, is sent unsigned and marked secure, and suppresses
 * the default error display.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.LogUtils;

import java.lang.reflect.Type;

public class UploadCompanyPicTask extends BaseTask<String> {

  public UploadCompanyPicTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/upload-company-pic";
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
  protected String getWaitingMessage() {
    return LogUtils.getContext().getString(R.string.upload_pic_tip);
  }

  @Override
  protected boolean shouldShowProgress() {
    return true;
  }

  @Override
  public boolean isSigned() {
    return false;
  }

  @Override
  public boolean shouldShowError(String statusCode) {
    return false;
  }

  @Override
  public boolean isSecure() {
    return true;
  }
}
