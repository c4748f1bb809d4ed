/*
 * Task for /mobile/submit-material with no result body, marked secure.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;

import java.lang.reflect.Type;

public class SubmitMaterialTask extends BaseTask<Void> {

  public SubmitMaterialTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/submit-material";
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
  public boolean isSecure() {
    return true;
  }
}
