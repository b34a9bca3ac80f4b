/*
 * Decodes text frames received over the serial link and turns them into Bluetooth state updates
 * for the service and UI. parseCmdEvt copies the buffer into an array. handleMessage drops the
 * last two bytes, decodes the rest as UTF-8 and routes on the first two characters to a
 * per-command parser. The parsers share mConnectState and mCurConnectedAddr and write into the
 * caller-supplied BTStateEvent, then call sendBTState to schedule a debounced EVT_SEND_BT_STATE on
 * the given Handler. Scan and paired-list results are stored on TransmitService and posted as
 * sticky EventBus events.
 */
package com.branonex.transmitbt.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import com.branonex.transmitbt.TransmitService;
import com.branonex.transmitbt.bean.BTDevNameHolder;
import com.branonex.transmitbt.event.BTFunctionEvent;
import com.branonex.transmitbt.event.BTStateEvent;
import com.branonex.transmitbt.event.DialogEvent;
import com.branonex.transmitbt.event.PairListEvent;
import com.branonex.transmitbt.event.ScanDevEvent;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

public class ParseUtil
{
    private static final String TAG = "ParseUtil";
    private TransmitService mBTService;
    private BTStateEvent mBTStateEvent;
    private Handler mHandler;
    /**
     * Address of the connected device as carried in frames, empty when disconnected. IB sets it,
     * IA and IF clear it, and a paired-list entry with status 1 or a 12-character SY/JH address
     * also sets it.
     */
    private String mCurConnectedAddr = "";
    /**
     * Starts at HBCP_STATUS_INITIALISING; each parser that changes it also copies it into the app
     * object and the state event.
     */
    private int mConnectState = BTUtils.HBCP_STATUS_INITIALISING;
    /**
     * Colons are removed so the value can be compared with the 12-character addresses in SF
     * frames, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
     */
    private String mLocalAddress = "";
    /**
     * Last address accepted by parseAddress, used to skip repeated identical DB frames.
     */
    private String mAddress = "";

    public ParseUtil(TransmitService service, BTStateEvent event, Handler handler)
    {
        this.mBTService = service;
        this.mBTStateEvent = event;
        this.mHandler = handler;

        // Any exception here is only logged and leaves mLocalAddress empty, so no scan result is
        // filtered out as the local device.
        try
        {
            BluetoothManager btManager = new BluetoothManager(mBTService);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            mLocalAddress = btAdapter.getAddress().replace(":", "");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }

        Log.d(TAG, "ParseUtil mLocalAddress = " + mLocalAddress);
    }

    /**
     * 数据处理
     * 
     * @param buffer
     */
    public void parseCmdEvt(ByteBuffer buffer)
    {
        if (buffer.remaining() < 0)
        {
            return;
        }

        // Takes everything from the buffer's position to its limit, so the position ends at the
        // limit.
        int length = buffer.remaining();
        byte[] data = new byte[length];
        buffer.get(data, 0, length);

        // A parse failure, such as an out-of-range substring, is printed and only that frame is
        // dropped; nothing is thrown to the caller.
        try
        {
            handleMessage(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A frame is text followed by two trailer bytes that are never decoded; a frame of exactly two
     * bytes decodes to an empty string.
     */
    private void handleMessage(byte[] data)
    {
        // With fewer than two bytes, data.length - 2 would be negative.
        if (data.length < 2)
        {
            Log.d(TAG, "CMD ERROR");
            return;
        }

        String text = "";
        try
        {
            // If decoding fails, text stays empty and the length check below discards the frame.
            text = new String(data, 0, data.length - 2, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Commands are two characters, so shorter text is ignored.
        if (text.length() < 2)
        {
            return;
        }
        else if (text.startsWith("OK"))
        {
            Log.i("TransmitData", "receivedata: " + text);
            Log.d(TAG, "CMD OK");
            return;
        }

        Log.i("TransmitData", "receivedata: " + text);

        // E.g. the text IBAABBCCDDEEFF gives command IB and parameter AABBCCDDEEFF.
        String command = text.substring(0, 2);
        String parameter = text.substring(2);

        Log.i(TAG, "handleMessage: " + command + " | " + parameter);

        // Unrecognised commands match no case and are ignored.
        switch (command)
        {
            case "MW":
                parseVersion(parameter);
                break;
            case "MM":
                parseNAME(parameter);
                break;
            case "PI":
                parsePIN(parameter);
                break;
            case "ST":
                parseScanStatus(command, parameter);
                break;
            case "SF":
                parseScanStatus(command, parameter);
                break;
            case "SH":
                parseScanStatus(command, parameter);
                break;
            case "IA":  // 断开
                parseConnectStatus(command, parameter);
                break;
            case "IB":  // 连接成功
                parseConnectStatus(command, parameter);
                break;
            case "IV":
                parseConnectStatus(command, parameter);
                break;
            case "IF":
                parseConnectStatus(command, parameter);
                break;
            case "SY":
                parseConnectedDEV(command, parameter);
                break;
            case "SA":
                parseConnectedDEV(command, parameter);
                break;
            case "JH":
                parseConnectedDEV(command, parameter);
                break;
            case "MX":
                parsePairedList(parameter);
                break;
            case "F0":
                parsePairedListNull();
                break;
            case "DB":
                parseAddress(parameter);
                break;
            case "UP":
                parseUpgrade(parameter);
                break;
        }
    }

    /**
     * Sets the connection state from IA, IB, IV and IF frames, then publishes it to the app
     * object, the state event and the debounced sender.
     */
    private void parseConnectStatus(String command, String parameter)
    {
        Log.d(TAG, "parseConnectStatus command = " + command + ", parameter = " + parameter);
        switch (command)
        {
            case "IB":
                mConnectState = BTUtils.HBCP_STATUS_CONNECTED;
                // The whole parameter is kept as the address.
                mCurConnectedAddr = parameter;
                break;
            case "IA":
                mConnectState = BTUtils.HBCP_STATUS_READY;
                mCurConnectedAddr = "";
                break;
            case "IV":
                // Only the state changes; the previous address stays.
                mConnectState = BTUtils.HBCP_STATUS_CONNECTING;
                break;
            case "IF":
                // The state is reset only when the parameter differs from this literal. Otherwise
                // nothing changes, but the state is still published below.
                if (!"000000000000".equals(parameter))
                {
                    mConnectState = BTUtils.HBCP_STATUS_READY;
                    mCurConnectedAddr = "";
                }
                break;
        }

        Log.d(TAG, "parseConnectStatus: " + mConnectState);
        // This runs for every command here, so an unchanged state is still written back and
        // re-sent.
        mBTService.getApp().mBTConnectState = mConnectState;

        mBTStateEvent.setConnectState(mConnectState);
        mBTStateEvent.setCurConnectDevAddr(mCurConnectedAddr);
        sendBTState();

        // Only after a connect, EVT_QUERY_PAIR_LIST is posted on the main thread 1.5 s later.
        if (mConnectState == BTUtils.HBCP_STATUS_CONNECTED)
        {
            mBTService.getMainThreadHandler().postDelayed(() ->
            {
                EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_PAIR_LIST));
            }, 1500);
        }
    }

    /**
     * One instance is reused across scan frames, so it keeps the scanning flag and device list
     * from earlier frames. It is re-posted sticky after each frame.
     */
    ScanDevEvent scanDevEvent = new ScanDevEvent(false);

    /**
     * SF adds a found device and marks scanning, ST marks scanning, and SH marks scanning stopped.
     */
    private void parseScanStatus(String command, String parameter)
    {
        Log.d(TAG, "parseScanStatus command = " + command + ", parameter = " + parameter);

        String strSearchBTDevAddr = "";
        String strSearchBTDevName = "";
        switch (command)
        {
            case "SF":
                scanDevEvent.setScanning(true);

                // The parameter is a 12-character address followed by the name, e.g.
                // 001122334455Phone gives 001122334455 and Phone. With 12 or fewer characters no
                // device is added, but scanning is still set.
                if (parameter.length() > 12)
                {
                    strSearchBTDevAddr = parameter.substring(0, 12);
                    strSearchBTDevName = parameter.substring(12);

                    Log.d(TAG, "strSearchBTDevName = " + strSearchBTDevName);
                    Log.d(TAG, "strSearchBTDevAddr = " + strSearchBTDevAddr);

                    // The local adapter's own address is left out of the found list; the
                    // comparison ignores case.
                    if (!strSearchBTDevAddr.equalsIgnoreCase(mLocalAddress))
                    {
                        BTDevNameHolder devNameHolder = new BTDevNameHolder(strSearchBTDevAddr, strSearchBTDevName);
                        mBTService.addTransmitBTDevRecord(devNameHolder);
                        scanDevEvent.setMvtBTDevRec(mBTService.getTransmitBTDevRecord());
                    }

                }
                break;
            case "ST":
                scanDevEvent.setScanning(true);
                break;
            case "SH":
                scanDevEvent.setScanning(false);
                break;
        }

        EventBus.getDefault().postSticky(scanDevEvent);
    }

    /**
     * The whole parameter is stored as the name, even when it is empty.
     */
    private void parseNAME(String deviceName)
    {
        Log.d(TAG, "parseNAME parameter = " + deviceName + ", size = " + deviceName.length());
        mBTService.getApp().mDeviceName = deviceName;
        mBTStateEvent.setDevName(deviceName);
        sendBTState();
    }

    /**
     * 解析蓝牙配对设备列表
     *
     * @param parameter
     */
    private void parsePairedList(String parameter)
    {
        String strPairedBTDevAddr = null;
        String strPairedBTDevName = null;
        String strPairedStatus = null;
        char index = 0;

        // At least 14 characters are needed for the index, address and status; shorter frames are
        // dropped and no event is posted.
        if (parameter.length() > 13)
        {
            strPairedBTDevAddr = parameter.substring(1, 13);
            strPairedBTDevName = parameter.substring(14);
            index = parameter.charAt(0);
            strPairedStatus = parameter.substring(13, 14);

            Log.d(TAG, "parsePairedList index = " + parameter.charAt(0) + ", status = " + strPairedStatus + ", strPairedBTDevAddr = " + strPairedBTDevAddr + ", strPairedBTDevName = " + strPairedBTDevName);

            // The index is a text digit: entry '1' starts a new listing.
            if (index == '1')
            {
                mBTService.ClearTransmitPairRecord();
            }

            // Status 1 marks this entry as the connected device. It updates the state and address
            // the way IB does, and it also sets the name.
            if ("1".equals(strPairedStatus))
            {
                mConnectState = BTUtils.HBCP_STATUS_CONNECTED;
                mCurConnectedAddr = strPairedBTDevAddr;
                mBTService.getApp().mBTConnectState = mConnectState;
                mBTStateEvent.setCurConnectDevAddr(strPairedBTDevAddr);
                mBTStateEvent.setCurConnectDevName(strPairedBTDevName);
                mBTStateEvent.setConnectState(BTUtils.HBCP_STATUS_CONNECTED);
                sendBTState();
            }

            BTDevNameHolder btHolder = new BTDevNameHolder(strPairedBTDevAddr, strPairedBTDevName);
            // The index is stored as a character, e.g. '1', not the number 1.
            btHolder.setPairedIndex(index);
            mBTService.addTransmitPairRecord(btHolder);

            Log.d(TAG, "size = " + mBTService.getTransmitPairRecord().size());

            // The whole accumulated list is posted sticky after every entry, so observers see it
            // grow one entry at a time.
            PairListEvent pairListEvent = new PairListEvent(true);
            pairListEvent.setPairRecList(mBTService.getTransmitPairRecord());
            EventBus.getDefault().postSticky(pairListEvent);
        }
    }

    /**
     * Handles F0: the stored list is emptied and posted, so observers get an empty paired list.
     */
    private void parsePairedListNull()
    {
        mBTService.ClearTransmitPairRecord();

        PairListEvent pairListEvent = new PairListEvent(true);
        pairListEvent.setPairRecList(mBTService.getTransmitPairRecord());
        EventBus.getDefault().postSticky(pairListEvent);
    }

    private void parseVersion(String parameter)
    {
        Log.d(TAG, "parseVersion parameter = " + parameter);
        // The version goes only to the state event, not to the app object.
        mBTStateEvent.setVersion(parameter);
        sendBTState();
    }

    /**
     * 获取已经连接上的手机设备
     *
     * @param parameter
     */
    private void parseConnectedDEV(String command, String parameter)
    {
        Log.d(TAG, "parseConnectedDEV command = " + command + ", parameter = " + parameter);
        String curPairAddr = "";
        String curPairDevName = "";

        switch (command)
        {
            case "SY":
                // A comma is required. The first character of the address part is dropped, e.g.
                // x001122334455,Phone gives 001122334455 and Phone. Limit -1 keeps an empty name
                // after a trailing comma, where a plain split would leave no second element.
                if (parameter.contains(","))
                {
                    curPairAddr = parameter.split(",")[0].substring(1);
                    curPairDevName = parameter.split(",", -1)[1];
                }
                break;
            case "SA":
                curPairDevName = parameter;
                break;
            case "JH":
                curPairAddr = parameter;
                break;
        }

        Log.d(TAG, "parseConnectedDEV curPairAddr = " + curPairAddr + ", curPairDevName = " + curPairDevName);

        // Empty values never overwrite what the state event already holds.
        if (!"".equals(curPairDevName))
        {
            mBTStateEvent.setCurConnectDevName(curPairDevName);
        }

        if (!"".equals(curPairAddr))
        {
            mBTStateEvent.setCurConnectDevAddr(curPairAddr);
            // Any non-empty address re-posts EVT_QUERY_PAIR_LIST sticky, with no delay.
            EventBus.getDefault().postSticky(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_PAIR_LIST));
        }

        // Only a 12-character address marks the link connected; other lengths update the event's
        // address but not the state.
        if (curPairAddr.length() == 12)
        {
            mConnectState = BTUtils.HBCP_STATUS_CONNECTED;
            mCurConnectedAddr = curPairAddr;
            mBTService.getApp().mBTConnectState = mConnectState;
            mBTStateEvent.setConnectState(BTUtils.HBCP_STATUS_CONNECTED);
        }

        // This is sent even when nothing was parsed, e.g. an SY frame with no comma.
        sendBTState();
    }

    /**
     * 解析配对密码，跳转UI界面
     *
     * @param parameter
     */
    private void parsePIN(String parameter)
    {
        Log.d(TAG, "parsePIN parameter = " + parameter);
        EventBus.getDefault().postSticky(new DialogEvent(DialogEvent.TYPE_CONFIRM_PIN_CODE));
    }

    private void parseUpgrade(String parameter)
    {
        // Only the exact text 1 enables upgrade mode; any other value, including empty, disables
        // it.
        mBTService.getApp().mInUpgradeMode = "1".equals(parameter);
        mBTStateEvent.setUpgradeMode("1".equals(parameter));
        sendBTState();
    }

    /**
     * Stores the DB address as a persistent system property and broadcasts an intent so other
     * components can pick it up.
     */
    private void parseAddress(String parameter)
    {
        // It returns early only when both the stored property and mAddress already match. mAddress
        // starts empty, so the first non-empty DB frame after construction is always stored and
        // broadcast again.
        if (SystemProperties.get("persist.sys.data.externalBoxBt.address", "").equals(parameter) && this.mAddress.equals(parameter))
        {
            return;
        }

        this.mAddress = parameter;
        SystemProperties.set("persist.sys.data.externalBoxBt.address", parameter);
        if (mBTService != null)
        {
            mBTService.sendBroadcast(new Intent("ZXW_ACTION_EXTERNAL_BOX_BT_ADDRESS"));
        }
    }

    public String getAddress()
    {
        // Empty until a DB frame has been handled.
        return this.mAddress;
    }

    /**
     * Coalesces updates: each call cancels the pending EVT_SEND_BT_STATE and schedules it 100 ms
     * later, so a burst of frames yields one message 100 ms after the last.
     */
    private void sendBTState()
    {
        mHandler.removeMessages(TransmitService.EVT_SEND_BT_STATE);
        mHandler.sendEmptyMessageDelayed(TransmitService.EVT_SEND_BT_STATE, 100);
    }
}
