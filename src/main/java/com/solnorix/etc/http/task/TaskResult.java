/*
 * Outcome of a task: a Status, an optional ErrorCode, typed content and a message. Each
 * constructor sets the status plus at most one of errorCode or content, leaving the other null.
 * message stays empty until setMessage is called.
 */
package com.solnorix.etc.http.task;

import com.solnorix.etc.constanct.ErrorCode;

import java.util.HashMap;
import java.util.Map;

public class TaskResult<T> {

  public String message = "";
  public Status status;
  public ErrorCode errorCode;
  public T content;

  public TaskResult(Status status) {
    this.status = status;
  }

  public TaskResult(Status status, ErrorCode errorCode) {
    this.status = status;
    this.errorCode = errorCode;
  }

  public TaskResult(Status status, T content) {
    this.status = status;
    this.content = content;
  }

  public Status getStatus() {
    return status;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public T getContent() {
    return content;
  }

  /**
   * Same field as getContent.
   */
  public T getData() {
    return content;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * message is left out of this text.
   */
  @Override
  public String toString() {
    return "TaskResult{" +
        "status=" + status +
        ", errorCode=" + errorCode +
        ", content=" + content +
        '}';
  }

  public enum Status {
    OK,
    ERROR,
    IO_ERROR,
    JSON_ERROR,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    DNS_ERROR,
    TIMEOUT_ERROR;

    /**
     * Filled once in the static block with each constant keyed by its ordinal, for example 0 to
     * OK, 2 to IO_ERROR and 7 to TIMEOUT_ERROR.
     */
    private static Map<Integer, Status> sTatusMaps = new HashMap<Integer, Status>();

    static {
      Status[] statuss = Status.values();
      for (Status status : statuss) {
        sTatusMaps.put(status.ordinal(), status);
      }
    }

    /**
     * Returns null for any value outside 0 to 7, since the map has no entry. Reordering the
     * constants changes which status a number maps to.
     */
    public static Status get(int value) {
      return sTatusMaps.get(value);
    }
  }
}
