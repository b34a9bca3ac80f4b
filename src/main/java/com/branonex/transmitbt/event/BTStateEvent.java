/*
 * Bundles a snapshot of Bluetooth state: connect state, the connected device's name and address,
 * PIN code, device name, version and an upgrade-mode flag, each with a public getter and setter.
 */
package com.branonex.transmitbt.event;

public class BTStateEvent {

    /**
     * The fields have no access modifier, so other classes in this package can read and write them
     * without the accessors.
     */
    int connectState = 1;
    String curConnectDevName = "";
    String curConnectDevAddr = "";
    String pinCode = "0000";
    String devName = "";
    String version = "";
    boolean upgradeMode = false;

    public int getConnectState() {
        return connectState;
    }
    public void setConnectState(int state) {
        connectState = state;
    }
    public String getCurConnectDevName() {
        return curConnectDevName;
    }
    public void setCurConnectDevName(String devName) {
        curConnectDevName = devName;
    }
    public String getPinCode() {
        return pinCode;
    }
    public void setPinCode(String pin) {
        pinCode = pin;
    }
    public String getDevName() {
        return devName;
    }
    public void setDevName(String name) {
        devName = name;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String ver) {
        version = ver;
    }
    public String getCurConnectDevAddr() {
        return curConnectDevAddr;
    }
    public void setCurConnectDevAddr(String devAddr) {
        curConnectDevAddr = devAddr;
    }
    public void setUpgradeMode(boolean mode) {
        upgradeMode = mode;
    }
    public boolean getUpgradeMode() {
        return upgradeMode;
    }
}
