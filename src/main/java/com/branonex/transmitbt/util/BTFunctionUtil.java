/*
 * Turns a function event id and its text argument into actions on TransmitService, mostly by
 * sending one command string from BTUtils through sendData. Pair-list and scan requests first
 * clear the service's stored records, and some ids instead drive the USB search, shutdown or
 * status check on the service. EVT_QUERY_BT_CONNECT_STATE, EVT_DISCONNECT_USB, EVT_CANCEL_UPGRADE
 * and any id without a case only log.
 */
package com.branonex.transmitbt.util;

import android.util.Log;

import com.branonex.transmitbt.TransmitService;
import com.branonex.transmitbt.event.BTFunctionEvent;

public class BTFunctionUtil {
    private TransmitService mService;

    public BTFunctionUtil(TransmitService service) {
        mService = service;
    }

    /**
     * value is appended as-is for connect, upgrade and volume, and is followed by a CR LF pair for
     * set-PIN; all other commands are sent without it.
     */
    public void handleBTFunctionEvent(int evtId, String value) {
        Log.d("BTFunctionUtil", "evtId = " + evtId);

        switch(evtId) {
            case BTFunctionEvent.EVT_QUERY_BT_NAME:
                mService.sendData(BTUtils.CMD_GOC_NAME);
                break;

            case BTFunctionEvent.EVT_QUERY_VERSION:
                mService.sendData(BTUtils.CMD_GOC_VERSION);
                break;

            case BTFunctionEvent.EVT_QUERY_PIN:
                // Sends the bare CMD_GOC_SET_PIN prefix with no PIN appended, unlike EVT_SET_PIN
                // below.
                mService.sendData(BTUtils.CMD_GOC_SET_PIN);
                break;

            case BTFunctionEvent.EVT_SET_PIN:
                mService.sendData(BTUtils.CMD_GOC_SET_PIN + value + "\r\n");
                break;

            case BTFunctionEvent.EVT_QUERY_PAIR_LIST:
                mService.ClearTransmitPairRecord();
                mService.sendData(BTUtils.CMD_GOC_PAIR_LIST);
                break;

            case BTFunctionEvent.EVT_QUERY_BT_CONNECT_STATE:
                break;

            case BTFunctionEvent.EVT_START_SCAN_DEV:
                mService.ClearTransmitBTDevRecord();
                mService.sendData(BTUtils.CMD_GOC_SEARCH);
                break;

            case BTFunctionEvent.EVT_STOP_SCAN_DEV:
                mService.sendData(BTUtils.CMD_GOC_CANCEL_SEARCH);
                break;

            case BTFunctionEvent.EVT_CONNECT_BT:
                mService.sendData(BTUtils.CMD_GOC_CONNECT + value);
                break;

            case BTFunctionEvent.EVT_DISCONNECT_BT:
                mService.sendData(BTUtils.CMD_GOC_DISCONNECT);
                break;

            case BTFunctionEvent.EVT_QUERY_CUR_CONNECT_DEV_INFO:
                mService.sendData(BTUtils.CMD_GOC_CURRENT_MAC);
                break;

            case BTFunctionEvent.EVT_DELETE_PAIRED_DEV:
                mService.sendData(BTUtils.CMD_GOC_DELETE_RECORD);
                break;

            case BTFunctionEvent.EVT_DISCONNECT_USB:
                break;

            case BTFunctionEvent.EVT_SEARCHING_USB:
                if(mService != null) {
                    // Resets retryTime to 0 before retrying, so the search counts from zero again.
                    mService.retryTime = 0;
                    mService.retrySearchDevice();
                }
                break;

            case BTFunctionEvent.EVT_RESTORE:
                mService.sendData(BTUtils.CMD_GOC_RESET);
                break;

            case BTFunctionEvent.EVT_UPGRADE:
                mService.sendData(BTUtils.CMD_GOC_UPGRADE + value);
                break;

            case BTFunctionEvent.EVT_CLOSE:
                if(mService != null) {
                    mService.closeDevice();
                    mService.stopSelf();
                }
                break;

            case BTFunctionEvent.EVT_RESUME_CHECK:
                // Clears mHasCheck first, so checkBTStatus runs with the flag reset.
                mService.mHasCheck = false;
                mService.checkBTStatus();
                break;

            case BTFunctionEvent.EVT_SET_VOLUME:
                mService.sendData(BTUtils.CMD_GOC_SET_VOLUME + value);
                // The command is always sent, but the stored volume changes only for an all-digit
                // value: "12" calls setVolume(12), while "-3" or an empty value skip it.
                if(value.matches("\\d+")) {
                    mService.setVolume(Integer.parseInt(value));
                }
                break;

            case BTFunctionEvent.EVT_CANCEL_UPGRADE:
                break;

            case BTFunctionEvent.EVT_QUERY_ADDRESS:
                mService.sendData(BTUtils.CMD_GOC_LOCAL_MAC);
                break;

            case BTFunctionEvent.EVT_BOOT_CONNECT:
                // Both boot-connect commands are sent without an argument.
                mService.sendData(BTUtils.CMD_GOC_AUTO_CONNECT_REBOOT);
                break;

            case BTFunctionEvent.EVT_CANCEL_BOOT_CONNECT:
                mService.sendData(BTUtils.CMD_GOC_CANCEL_AUTO_CONNECT_REBOOT);
                break;
        }
    }

}
