/*
 * Task for /mobile/send-reply-sms expecting a Boolean result, marked secure and shown with a
 * progress dialog.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * getServer is not overridden, so the server type comes from BaseTask, which returns
 * getHostType().
 */
public class SendReplySmsTask extends BaseTask<Boolean> {

  public SendReplySmsTask(Activity activity) {
    super(activity);
  }

  @Override
  public String getPath() {
    return "/mobile/send-reply-sms";
  }

  @Override
  public Type getResultType() {
    return new TypeToken<Boolean>() {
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
