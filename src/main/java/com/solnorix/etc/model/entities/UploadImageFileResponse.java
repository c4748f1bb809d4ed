package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class UploadImageFileResponse implements Serializable {
    public long id;
    public long addTime;
    public String storeId;
    public String imageUrl;
}
