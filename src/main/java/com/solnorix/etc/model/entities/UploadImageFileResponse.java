/*
 * Serializable holder of storeId and imageUrl, the same pair EtcMultiPicInfo carries.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class UploadImageFileResponse implements Serializable {
    public String storeId;
    public String imageUrl;
}
