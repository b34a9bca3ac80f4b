/*
 * Runs as an unbound background service that connects the app's event bus to a module reached over
 * USB through DeviceUtil, or over a serial port through SerialPortUtil, depending on mIsCommon.
 * Requests arrive as BTFunctionEvent posts and go to BTFunctionUtil. Outgoing strings are queued
 * on SendThread, which wraps each one in an "AT#...\r\n" frame and writes it to whichever device
 * object is open. ParseUtil shares mBTStateEvent and mHandler with this class; the main-thread
 * handler reposts that state as a sticky event, retries USB setup and polls for name and address.
 * onCreate starts the sender, registers for events and broadcasts, and opens the device; onDestroy
 * undoes these steps.
 */
package com.branonex.transmitbt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.branonex.transmitbt.bean.BTDevNameHolder;
import com.branonex.transmitbt.event.BTFunctionEvent;
import com.branonex.transmitbt.event.BTStateEvent;
import com.branonex.transmitbt.event.DialogEvent;
import com.branonex.transmitbt.util.BTFunctionUtil;
import com.branonex.transmitbt.util.BTUtils;
import com.branonex.transmitbt.util.DeviceUtil;
import com.branonex.transmitbt.util.ParseUtil;
import com.branonex.transmitbt.util.SerialPortUtil;
import com.branonex.transmitbt.util.SharedUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransmitService extends Service {
    private static final String TAG = "TransmitService";

    /**
     * Null until startSendThread runs and again after stopSendThread; sendData silently drops
     * strings while it is null.
     */
    protected SendThread mSendThread = null;
    public DeviceUtil mDeviceUtil;
    private SerialPortUtil mSerialPortUtil;
    private BaseApplication mApp;
    private MyReceiver myReceiver;
    private SharedUtil mSharedUtil;
    /**
     * Guards checkBTStatus so its burst of queries runs once, until initFinish clears the flag
     * again.
     */
    public boolean mHasCheck = false;
    /**
     * Counts the USB retries made by retrySearchDevice; once it reaches three, no more retries are
     * tried and the not-found dialog is posted instead.
     */
    public int retryTime = 0;
    private BTFunctionUtil mBtFunctionUtil;
    /**
     * The instance handed to ParseUtil is the same one that EVT_SEND_BT_STATE reposts.
     */
    private BTStateEvent mBTStateEvent; // 同步蓝牙状态对象


    private ParseUtil mParseUtil;
    /**
     * onCreate, closeDevice and SendThread.sendData all branch on this flag: true selects
     * SerialPortUtil, false selects DeviceUtil over USB.
     */
    private boolean mIsCommon = false;  // 是否支持CommonBoard

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Started before any device exists; strings dequeued in that window reach the null checks
        // in SendThread.sendData and are not written.
        startSendThread();
        // The isRegistered check keeps EventBus from throwing on a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        registerReceiver();
        if (!mIsCommon){
            // Posted sticky so a screen that subscribes later still receives the searching dialog.
            EventBus.getDefault().postSticky(new DialogEvent(DialogEvent.TYPE_SEARCHING_USB));
        }
        mApp = (BaseApplication) getApplication();
        mSharedUtil = SharedUtil.getInstance();
        mSharedUtil.init(this);
        mBTStateEvent = new BTStateEvent();
        // mHandler is a field initialised when the object is constructed, so it already exists
        // here even though it is declared further down.
        mParseUtil = new ParseUtil(this, mBTStateEvent,mHandler);
        mBtFunctionUtil = new BTFunctionUtil(this);
        if (mIsCommon){
            mSerialPortUtil = new SerialPortUtil(this,mParseUtil);
            Log.d(TAG,"oNCreate mSerialPortUtil = " +mSerialPortUtil);
        }else {
            mDeviceUtil = new DeviceUtil(this, mParseUtil);
            mDeviceUtil.setCallBack(new DeviceUtil.CallBack() {
                @Override
                public void initSuccess(boolean isSuccess) {
                    Log.d(TAG, "callback initSuccess = " + isSuccess);
                    if (!isSuccess) {
                        // A failed init schedules retrySearchDevice one second later through
                        // EVT_RETRY_USB_DEVICE.
                        mHandler.sendEmptyMessageDelayed(EVT_RETRY_USB_DEVICE, 1000);
                    }
                }

                @Override
                public void initFinish() {
                    Log.d(TAG, "callback initFinish");
                    EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_HIDE));
                    // Cleared before checkBTStatus so every finished init runs the full query
                    // burst again.
                    mHasCheck = false;
                    checkBTStatus();
                }

                @Override
                public void disconnect() {
                    // A fresh event, not mBTStateEvent, carries the initialising state; the USB
                    // search then starts over after one second.
                    BTStateEvent event = new BTStateEvent();
                    event.setConnectState(BTUtils.HBCP_STATUS_INITIALISING);
                    EventBus.getDefault().post(event);
                    EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_SEARCHING_USB));
                    mHandler.sendEmptyMessageDelayed(EVT_RETRY_USB_DEVICE, 1000);
                }
            });
            mDeviceUtil.initUsbDevice();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first so no bus event reaches BTFunctionUtil while the device is being
        // closed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops pending retries and name or address polls so none of them fires after the device
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        closeDevice();
        stopSendThread();
        unRegisterReceiver();
    }

    /**
     * Example: starting from 0, three calls run initUsbDevice with retryTime becoming 1, 2 and 3;
     * the fourth call posts the not-found dialog instead.
     */
    public void retrySearchDevice() {
        if (retryTime < 3) {
            retryTime++;
            // mDeviceUtil is null after closeDevice or in serial mode, and then no init is
            // attempted.
            if (this.mDeviceUtil != null) {
                mDeviceUtil.initUsbDevice();
            }
        } else {
            EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_SEARCHING_NOT_FOUND_USB));
        }
    }

    public void closeDevice() {
        // Each field is nulled after closing, so SendThread and retrySearchDevice see the closed
        // state and skip the device.
        if (mDeviceUtil != null) {
            mDeviceUtil.close(this);
            mDeviceUtil = null;
        }
        if(mSerialPortUtil != null){
            mSerialPortUtil.close();
            mSerialPortUtil = null;
        }
    }

    /**
     * What codes handled by mHandler.
     */
    public static final int EVT_SEND_BT_STATE = 1000;
    public static final int EVT_RETRY_USB_DEVICE = 1001;
    public static final int EVT_CHECK_NAME = 1002;
    public static final int EVT_CHECK_ADDRESS = 1003;

    /**
     * Bound to the main looper, so retries, polls and sticky reposts run on the same thread as the
     * MAIN-mode subscriber.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVT_SEND_BT_STATE:
                    // Removing and then reposting the same object delivers it again to current
                    // subscribers and keeps it as the latest sticky state.
                    EventBus.getDefault().removeStickyEvent(mBTStateEvent);
                    EventBus.getDefault().postSticky(mBTStateEvent);
                    break;
                case EVT_RETRY_USB_DEVICE:
                    retrySearchDevice();
                    break;
                case EVT_CHECK_NAME:
                    // Clearing any pending copy first keeps a single poll loop even if
                    // checkBTStatus runs again. Example: a name that stays empty is queried again
                    // at 1.5 s, 3.5 s, 5.5 s and so on after checkBTStatus, until it is set.
                    removeMessages(EVT_CHECK_NAME);
                    if (mApp != null && "".equals(mApp.mDeviceName)) {
                        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_BT_NAME));
                        sendEmptyMessageDelayed(EVT_CHECK_NAME, 2000);
                    }
                    break;
                case EVT_CHECK_ADDRESS:
                    removeMessages(EVT_CHECK_ADDRESS);
                    // Uses the same two-second polling as the name, checked against the address
                    // ParseUtil holds.
                    if ("".equals(mParseUtil.getAddress())) {
                        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_ADDRESS));
                        sendEmptyMessageDelayed(EVT_CHECK_ADDRESS, 2000);
                    }
                    break;
            }
        }
    };

    public void checkBTStatus() {
        Log.i(TAG, "checkBTStatus: " + mHasCheck);
        if (mHasCheck) {
            return;
        }
        mHasCheck = true;
        // Each query is delivered to handBTFunctionEvent in this service and carried out by
        // BTFunctionUtil.
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_VERSION));
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_BT_CONNECT_STATE));
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_BT_NAME));
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_PAIR_LIST));
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_ADDRESS));
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_CANCEL_BOOT_CONNECT));
        // 若地址仍为空则定时重新查询
        mHandler.sendEmptyMessageDelayed(EVT_CHECK_ADDRESS, 2000);

        if (mSharedUtil != null) {
            int volume = mSharedUtil.getVolume();
            // The saved volume is sent as a string; for example, 12 becomes "12".
            EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_SET_VOLUME, volume + ""));
        }

        mHandler.sendEmptyMessageDelayed(EVT_CHECK_NAME, 1500);
    }

    /**
     * Because the subscription is sticky, it also receives the last BTFunctionEvent posted before
     * registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handBTFunctionEvent(BTFunctionEvent event) {
        // Null until onCreate has built it.
        if (mBtFunctionUtil != null) {
            mBtFunctionUtil.handleBTFunctionEvent(event.getFunctionEvtId(), event.getValue());
        }
    }

    public void sendNoDeviceStatus() {
        EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_SEARCHING_NOT_FOUND_USB));
    }

    /**
     * Every record method forwards to BaseApplication and does nothing when mApp is null.
     */
    public void addTransmitPairRecord(BTDevNameHolder name) {
        if (mApp != null) {
            mApp.addTransmitPairRecord(name);
        }
    }

    public void ClearTransmitPairRecord() {
        if (mApp != null) {
            mApp.ClearTransmitPairRecord();
        }
    }

    public List<BTDevNameHolder> getTransmitPairRecord() {
        // Returns null, not an empty list, when mApp is missing; getTransmitBTDevRecord returns an
        // empty list in that case.
        List<BTDevNameHolder> records = null;
        if (mApp != null) {
            records = mApp.getTransmitPairRecord();
        }
        return records;
    }

    public void addTransmitBTDevRecord(BTDevNameHolder name) {
        if (mApp != null) {
            mApp.addTransmitBTDevRecord(name);
        }
    }

    public List<BTDevNameHolder> getTransmitBTDevRecord() {
        return mApp != null ? mApp.getTransmitBTDevRecord() : new ArrayList<>();
    }

    public void ClearTransmitBTDevRecord() {
        if (mApp != null) {
            mApp.ClearTransmitBTDevRecord();
        }
    }

    /**
     * Only one sender thread runs at a time; the 20 ms sleep blocks the calling thread, which is
     * the main thread when called from onCreate.
     */
    protected void startSendThread() {
        if (mSendThread == null) {
            mSendThread = new SendThread();
            mSendThread.start();

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void stopSendThread() {
        if (mSendThread != null) {
            // exit wakes the thread, which then returns without sending the frames still in the
            // queue.
            mSendThread.exit();
            mSendThread = null;

        }
    }

    public void sendData(String data) {
        // Hands the string to the sender thread and returns at once; framing and writing happen on
        // that thread.
        if (mSendThread != null) {
            mSendThread.notifyToSend(data);
        }
    }

    public SendThread getSendThread() {
        return mSendThread;
    }

    public class SendThread extends Thread {
        /**
         * FIFO queue of unframed strings, touched only while holding this thread's monitor.
         */
        LinkedList<String> mVtDataLst = new LinkedList<String>();
        /**
         * Set by exit; the loop checks it again after every wait.
         */
        boolean mExitThread = false;

        private SendThread() {
        }

        public void notifyToSend(String data) {
            synchronized (this) {
                mVtDataLst.add(data);
                // Wakes the loop if it is waiting in run.
                this.notify();
            }
        }

        public void exit() {
            synchronized (this) {
                mExitThread = true;
                this.notifyAll();
            }
        }

        public void run() {
            while (!mExitThread) {

                try {
                    String data;
                    synchronized (this) {
                        // A frame queued while the previous ones were sent has had its notify
                        // already: waiting again would leave it unsent until the next frame.
                        if (mVtDataLst.isEmpty() && !mExitThread) {
                            this.wait();
                        }

                        if (mExitThread) {
                            return;
                        }

                        data = mVtDataLst.pollFirst();
                    }

                    // Sent and paced outside the lock, so that notifyToSend never waits for them.
                    sendData(data);

                    try {
                        // Leaves 20 ms between frames.
                        Thread.sleep(20);
                    } catch (Exception ex) {
                    }

                } catch (InterruptedException e) {
                    // An interrupt during wait lands here, and the loop then checks the exit flag
                    // again.
                    e.printStackTrace();
                }
            }
        }

        private void sendData(String data) {
            // Catches null from pollFirst on an empty queue and also skips empty strings, so a
            // bare "AT#\r\n" frame is never written.
            if (data == null || data.length() == 0) {
                return;
            }

            Log.d("TransmitData", "sendData: " + data);
            // Example: "VER" gives 3 bytes and an 8-byte frame A T # V E R \r \n; getBytes uses
            // the platform default charset.
            byte[] bTmp = data.getBytes();
            // 帧格式: "AT#" + 数据 + "\r\n"
            byte[] vData = new byte[bTmp.length + 5];
            vData[0] = 'A';
            vData[1] = 'T';
            vData[2] = '#';
            vData[bTmp.length + 3] = '\r';
            vData[bTmp.length + 4] = '\n';

            // Copies the payload into slots 3 through length+2, between the header and the CRLF.
            for (int i = 0; i < bTmp.length; i++) {
                vData[i + 3] = bTmp[i];
            }
            if (mIsCommon){
                if (mSerialPortUtil != null){
                    mSerialPortUtil.sendData(vData);
                }
            }else {
                // The service may have closed the device while this frame waited.
                DeviceUtil deviceUtil = mDeviceUtil;
                if (deviceUtil != null) {
                    deviceUtil.writeData(vData);
                }
            }

        }
    }

    public void setVolume(int volume) {
        // Only stores the value; checkBTStatus later sends the stored volume to the module.
        if (mSharedUtil != null) {
            mSharedUtil.setVolume(volume);
        }
    }

    public BaseApplication getApp() {
        return mApp;
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // bt_test sends the data extra as a frame through the sender queue.
            if ("bt_test".equals(action)) {
                String data = intent.getStringExtra("data");
                sendData(data);
            } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                Log.d(TAG, "U disk in");
                // Acts only when a DeviceUtil exists but is not connected; the function event is
                // handled by this service's own subscriber.
                if (mDeviceUtil != null && !mDeviceUtil.getConnectStatus()) {
                    EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_SEARCHING_USB));
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_SEARCHING_USB));
                }
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                Log.d(TAG, "U disk out");
                if (mDeviceUtil != null && mDeviceUtil.getConnectStatus()) {
                    sendData("test000");
                }
            } else if ("dialog_test".equals(action)) {
                // A missing extra falls back to TYPE_HIDE.
                int dialogType = intent.getIntExtra("data", DialogEvent.TYPE_HIDE);
                EventBus.getDefault().post(new DialogEvent(dialogType));
            }
        }
    }

    private void registerReceiver() {
        // The guard prevents a second registration of the same receiver.
        if (myReceiver == null) {
            myReceiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("bt_test");
            intentFilter.addAction("dialog_test");
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Not exported: other apps can't send the test actions; the system's USB broadcasts
            // still arrive. Before Android 13 a signature permission of this app does the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(myReceiver, intentFilter,
                        getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
    }

    private void unRegisterReceiver() {
        // The null check avoids the IllegalArgumentException Android throws when unregistering a
        // receiver that is not registered.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }

}
