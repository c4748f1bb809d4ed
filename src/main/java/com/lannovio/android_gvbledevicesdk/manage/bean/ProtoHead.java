package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * The 8-byte AirSync frame header: magic, type, total length, cmdId, sequence.
 */
public class ProtoHead {
    public byte magicNumber;
    public byte type;
    public int length;
    public int cmdId;
    public int sequence;
}
