/*
 * Maps each plate color constant to its server code, description and plate length, with the same
 * first-match lookups as the vehicle-front color enum but a shorter list. Lookups scan values() in
 * declaration order and fall back to YELLOW's entry when nothing matches.
 */
package com.solnorix.etc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Codes run from "0" to "5", plus "255". GREEN is "5" here but "6" in EnBillCarFrontColorEnum, so
 * codes from the two enums are not interchangeable.
 */
public enum EnBillPlateColorEnum {


    /**
     * 车牌颜色
     */
    BLUE("0", "", 7),
    YELLOW("1", "", 7),
    BLACK("2", "", 7),
    WHITE("3", "", 7),
    GRAY("4", "", 7),
    GREEN("5", "", 7),
    UNKNOWN("255", "", 7);


    public String serverParam;//服务端参数 字段
    public String color;//颜色描述 字段
    public int plateLength;//车牌一共有几位 字段

    EnBillPlateColorEnum(String serverParam, String color, int plateLength) {
        this.serverParam = serverParam;
        this.color = color;
        this.plateLength = plateLength;
    }


    /**
     * 通过颜色描述获取 serverParam，找不到时返回黄色的
     */
    public static String getParamByColor(String color) {
        for (EnBillPlateColorEnum plateColor : EnBillPlateColorEnum.values()) {
            if (plateColor.color.equals(color)) {
                return plateColor.serverParam;
            }
        }
        return EnBillPlateColorEnum.YELLOW.serverParam;
    }


    /**
     * 根据 serverParam 获取 color 描述，找不到时返回黄色的
     */
    public static String getColorByParam(String serverParam) {
        // For example, "5" returns GREEN's description, while "9" or null matches nothing here and
        // returns YELLOW's.
        for (EnBillPlateColorEnum plateColor : EnBillPlateColorEnum.values()) {
            if (plateColor.serverParam.equals(serverParam)) {
                return plateColor.color;
            }
        }
        return EnBillPlateColorEnum.YELLOW.color;
    }

    /**
     * Seven entries in declaration order, BLUE first and UNKNOWN last.
     */
    public static List<String> getColorList() {
        List<String> list = new ArrayList<>();
        for (EnBillPlateColorEnum color : values()) {
            list.add(color.color);
        }
        return list;
    }

    /**
     * Every constant carries 7, so the result is 7 whatever color is passed.
     */
    public static int getLengthByColor(String color) {
        for (EnBillPlateColorEnum plateColor : EnBillPlateColorEnum.values()) {
            if (plateColor.color.equals(color)) {
                return plateColor.plateLength;
            }
        }
        return EnBillPlateColorEnum.YELLOW.plateLength;
    }

}
