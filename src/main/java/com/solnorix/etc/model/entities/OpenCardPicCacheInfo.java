package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class OpenCardPicCacheInfo implements Serializable {
    public String picIdCardF;
    public String picIdCardB;
    public String picTravelLicense;
    public String picDriverLicense;
}
