/*
 * Plain public-field record of the first step's reply with no validation or defaults. Its toString
 * prints random2 before serverCertificate, which differs from the declaration order.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

/**
 * 第一步认证后服务器返回的信息保存实体类
 */
public class StepOne implements Serializable {

    public String sessionId;
    public String serverCertificate;
    public String random2;

    public String code;

    /**
     * String concatenation prints any unset field as the text null.
     */
    @Override
    public String toString() {
        return "StepOne{" +
                "sessionId='" + sessionId + '\'' +
                ", random2='" + random2 + '\'' +
                ", serverCertificate='" + serverCertificate + '\'' +
                ", code='" + code + '\'' +
                '}';
    }

}
