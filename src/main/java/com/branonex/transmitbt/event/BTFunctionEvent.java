/*
 * Carries one request for a Bluetooth operation as an integer id plus an optional text argument,
 * which stays empty when the one-argument constructor is used.
 * BTFunctionUtil.handleBTFunctionEvent switches on these ids and turns most of them into device
 * commands.
 */
package com.branonex.transmitbt.event;

public class BTFunctionEvent {

    private int evtId;
    /**
     * Starts as an empty string rather than null, so readers can use it without a null check when
     * no argument was given.
     */
    private String value = "";
    public BTFunctionEvent(int evtId) {
        this.evtId = evtId;
    }
    public BTFunctionEvent(int evtId, String value) {
        this.evtId = evtId;
        this.value = value;
    }
    public int getFunctionEvtId() {
        return evtId;
    }
    public String getValue() {
        return value;
    }

    /**
     * Each id from 1 to 23 is distinct; of these, BTFunctionUtil reads value only for EVT_SET_PIN,
     * EVT_CONNECT_BT, EVT_UPGRADE and EVT_SET_VOLUME.
     */
    public static final int EVT_QUERY_BT_NAME                   = 1;
    public static final int EVT_QUERY_VERSION                   = 2;
    public static final int EVT_QUERY_PIN                       = 3;
    public static final int EVT_SET_PIN                         = 4;
    public static final int EVT_QUERY_PAIR_LIST                 = 5;
    public static final int EVT_QUERY_BT_CONNECT_STATE          = 6;
    public static final int EVT_START_SCAN_DEV                  = 7;
    public static final int EVT_STOP_SCAN_DEV                   = 8;
    public static final int EVT_CONNECT_BT                      = 9;
    public static final int EVT_DISCONNECT_BT                   = 10;
    public static final int EVT_QUERY_CUR_CONNECT_DEV_INFO      = 11;
    public static final int EVT_DELETE_PAIRED_DEV               = 12;
    public static final int EVT_DISCONNECT_USB                  = 13;
    public static final int EVT_SEARCHING_USB                   = 14;
    public static final int EVT_RESTORE                         = 15;
    public static final int EVT_UPGRADE                         = 16;
    public static final int EVT_CLOSE                           = 17;
    public static final int EVT_RESUME_CHECK                    = 18;
    public static final int EVT_SET_VOLUME                      = 19;
    public static final int EVT_CANCEL_UPGRADE                  = 20;
    public static final int EVT_QUERY_ADDRESS                   = 21;
    public static final int EVT_BOOT_CONNECT                    = 22;   //开机自动链接
    public static final int EVT_CANCEL_BOOT_CONNECT             = 23;
}
