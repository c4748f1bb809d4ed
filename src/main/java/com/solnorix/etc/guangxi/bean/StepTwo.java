/*
 * Holds serverHMAC and code as public strings from the second step. Its toString prints both, and
 * a field that was never set appears as the word null.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

/**
 * 第二步认证后服务器返回的信息保存实体类
 */
public class StepTwo implements Serializable {

    public String serverHMAC;
    public String code;

    @Override
    public String toString() {
        return "StepTwo{" +
                "serverHMAC='" + serverHMAC + '\'' +
                ", code='" + code + '\'' +
                '}';
    }

}
