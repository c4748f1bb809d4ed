/*
 * Task for the /mobile/image-distinguish path whose reply is parsed as OpenCardImageInfo. Its
 * material-service key is not the HOST type, so BaseTask leaves the base URL to the superclass. It
 * shows a progress dialog with R.string.upload_pic_tip, is sent unsigned and marked secure, and
 * suppresses the default error display.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.model.entities.OpenCardImageInfo;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.LogUtils;

import java.lang.reflect.Type;

public class ImageDistinguishTask extends BaseTask<OpenCardImageInfo> {

  public ImageDistinguishTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/image-distinguish";
  }

  @Override
  protected HostManager.HostType getServer() {
    return ServiceTypes.etcMaterialService;
  }

  @Override
  protected String getWaitingMessage() {
    return LogUtils.getContext().getString(R.string.upload_pic_tip);
  }

  @Override
  public Type getResultType() {
    // The anonymous TypeToken subclass keeps the generic type for parsing.
    return new TypeToken<OpenCardImageInfo>() {
    }.getType();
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
    // Returns false whatever the status code, so this task never requests the default error
    // display.
    return false;
  }

  @Override
  public boolean isSecure() {
    return true;
  }
}
