/*
 * Serializable pair set together by its only constructor; both fields stay public and can be
 * reassigned later.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

/**
 * 认证结果
 */
public class AuthResult implements Serializable {

  public boolean isAuthPass; // 是否认证通过
  public String sessionId; // 服务器返回的session

  public AuthResult(boolean isAuthPass, String sessionId) {
    this.isAuthPass = isAuthPass;
    this.sessionId = sessionId;
  }

}
