/*
 * Maps server error codes to enum constants that each carry a message. The code and message fields
 * are mutable, so a lookup with a message rewrites the text that every holder of that constant
 * sees until a later fromCode(code, message) call for the same constant.
 */
package com.solnorix.etc.constanct;

import android.text.TextUtils;

public enum ErrorCode {

    EXISTS_ORDER("20010016", "该订单已经生成，请查看充值记录"),

    LOCKED_DEVICE("20010032", "ETC设备已经锁定"),

    SESSION_EXPIRED("SESSION_EXPIRED", "登录已过期，请重新登录"),

    NOT_AUTHENTICATED("NOT_AUTHENTICATED", "未登录，请先登录"),

    AP_PERMISSION_SESSION_EXPIRED("AP_PERMISSION_SESSION_EXPIRED", "登录已过期，请重新登录"),

    INVALIDATE_SESSION("INVALIDATE_SESSION", "登录已失效，请重新登录"),

    SERVER_TOKEN_DECRYPT_FAILURE("SERVER_TOKEN_DECRYPT_FAILURE", "登录信息校验失败，请重新登录"),

    UNKNOWN("", "未知错误");

    public String code;
    public String message;
    /**
     * Keeps the constructor message so that fromCode(code, message) can restore it after an
     * earlier override.
     */
    private final String defaultMessage;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
        this.defaultMessage = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static ErrorCode fromCode(String code) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            // Matches against the current code field, so a setCode call changes which input finds
            // this constant; a null input matches nothing and falls through to UNKNOWN.
            if (errorCode.getCode().equals(code)) {
                return errorCode;
            }
        }

        return UNKNOWN;
    }

    public static ErrorCode fromCode(String code, String message) {
        ErrorCode errorCode = fromCode(code);

        if (!TextUtils.isEmpty(message)) {
            // This changes the shared enum constant; a later call without a message restores
            // the constant's default message, UNKNOWN included.
            errorCode.setMessage(message);
        } else {
            errorCode.setMessage(errorCode.defaultMessage);
        }
        return errorCode;
    }
}
