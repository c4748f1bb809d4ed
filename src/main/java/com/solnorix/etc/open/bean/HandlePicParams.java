/*
 * Groups the crop settings and a selection type with the three request codes a photo flow uses,
 * which default to 201, 202 and 203. Because the class is Serializable, it serializes only if its
 * CropParams does too.
 */
package com.solnorix.etc.open.bean;

import com.solnorix.picture.CropParams;

import java.io.Serializable;

/**
 * 拍照裁剪参数
 */

public class HandlePicParams implements Serializable{

    public static final int REQUEST_CAMERA =  201;
    public static final int REQUEST_PICK =  202;
    public static final int REQUEST_CROP =  203;
    public int requestCamera = REQUEST_CAMERA;
    public int requestPick = REQUEST_PICK;
    public int requestCrop = REQUEST_CROP;
    public CropParams params; // 裁剪参数
    public int selectType;// 选择类型

    public HandlePicParams() {}

    public HandlePicParams(CropParams params, int selectType) {
        this();
        this.params = params;
        this.selectType = selectType;
    }
}
