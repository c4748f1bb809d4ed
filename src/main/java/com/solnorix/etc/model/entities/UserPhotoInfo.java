/*
 * Serializable wrapper around a nested AttachMentUrl of three strings; the nested class is
 * Serializable, so the wrapper serializes whole.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class UserPhotoInfo implements Serializable {
    public AttachMentUrl attachMentUrl;

    public static class AttachMentUrl implements Serializable {
        public String identity_CARD;
        public String driving_LICENSE;
        public String transportation_CERTIFICATE;
    }
}
