/*
 * Holds only the code string from the third step. Its toString renders it as
 * StepThree{code='...'}, with null shown as the word null.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

/**
 * 第三步认证后服务器返回的信息保存实体类
 */
public class StepThree implements Serializable {

    public String code;

    @Override
    public String toString() {
        return "StepThree{" +
                "code='" + code + '\'' +
                '}';
    }

}
