/*
 * Holds one Bluetooth device's address and name together with a pairing type and index. Equality
 * and hashing use only the address, so two holders with the same address but different names count
 * as the same device in sets, maps and list lookups.
 */
package com.branonex.transmitbt.bean;

public class BTDevNameHolder {

    /**
     * Values for mPairedType; the two-argument constructor leaves it at 0, which is NOT_DEV_TYPE.
     */
    public static final int NOT_DEV_TYPE        = 0;
    public static final int NOT_PAIRED_DEV_TYPE = 1;
    public static final int PAIRED_DEV_TYPE     = 2;

    private String mBTDevAddr;
    private String mBTDevName;
    private int mPairedType;
    /**
     * Neither constructor sets it, so it stays 0 until setPairedIndex is called.
     */
    private int mPairedIndex;

    public BTDevNameHolder(String addr, String name) {
        mBTDevAddr = addr;
        mBTDevName = name;
    }

    public BTDevNameHolder(String addr, String name, int pairType) {
        mBTDevAddr = addr;
        mBTDevName = name;
        mPairedType = pairType;
    }

    public void setBTDevAddr(String addr) {
        mBTDevAddr = addr;
    }

    public void setBTDevName(String name) {
        mBTDevName = name;
    }

    public void setPairedType(int type) {
        mPairedType = type;
    }

    public String getBTDevAddr() {
        return mBTDevAddr;
    }

    public String getBTDevName() {
        return mBTDevName;
    }

    public int getPairedType() {
        return mPairedType;
    }

    public int getPairedIndex() {
        return mPairedIndex;
    }

    public void setPairedIndex(int index) {
        mPairedIndex = index;
    }

    /**
     * Orders by pairing type only, so a PAIRED_DEV_TYPE holder compared with a NOT_PAIRED_DEV_TYPE
     * one returns 1; address and name are ignored.
     */
    public int compareTo(BTDevNameHolder other) {
        if(this.mPairedType > other.mPairedType)
            return 1;
        else if(this.mPairedType == other.mPairedType)
            return 0;
        else
            return -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        BTDevNameHolder nodeDev  = (BTDevNameHolder)obj;
        return this.mBTDevAddr.equals(nodeDev.mBTDevAddr);
    }

    @Override
    public int hashCode() {
        return mBTDevAddr.hashCode();
    }
}
