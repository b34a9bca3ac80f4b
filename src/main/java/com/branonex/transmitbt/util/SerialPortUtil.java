/*
 * Opens the serial device through SerialPortManager, hands ParseUtil to the open call, and keeps
 * retrying on the main looper. openSerialPort runs from the constructor and from the handler. When
 * both the port and the service's send thread exist, it calls checkBTStatus while mHasCheck is
 * false; otherwise it clears mHasCheck. Every call reschedules itself 5 s later, so the check
 * repeats until close removes the pending message.
 */
package com.branonex.transmitbt.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.serialport.Device;
import android.serialport.SerialPort;
import android.serialport.SerialPortManager;
import android.util.Log;

import com.branonex.transmitbt.TransmitService;

public class SerialPortUtil
{
    private static final String TAG = "SerialPortUtil";
    public static final int EVT_CHECK_MSP_OPEN = 2000;
    private SerialPort mSerialPort;
    private SerialPortManager mSerialManager;
    private TransmitService mService;
    private ParseUtil mParseUtil;

    /**
     * Bound to the main looper, so each retried open runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == EVT_CHECK_MSP_OPEN)
            {
                openSerialPort();
            }
        }
    };

    public SerialPortUtil(TransmitService service, ParseUtil parseUtil)
    {
        this.mService = service;
        this.mParseUtil = parseUtil;

        openSerialPort();
    }

    public void openSerialPort()
    {
        try
        {
            Device device = new Device("/dev/ttyHS2", "115200");
            // The manager and the port are created once and reused, so later calls only re-check
            // readiness.
            if (mSerialManager == null)
            {
                mSerialManager = SerialPortManager.instance();
            }
            if (mSerialPort == null)
            {
                mSerialPort = mSerialManager.open(mService.getApplicationContext(), mParseUtil, device);
            }
            if (mSerialPort != null && mService.getSendThread() != null)
            {
                if (!mService.mHasCheck)
                {
                    mService.checkBTStatus();
                }
            }
            else
            {
                mService.mHasCheck = false;
                mHandler.sendEmptyMessageDelayed(EVT_CHECK_MSP_OPEN, 1000);
            }
        }
        catch (Exception e)
        {
            mService.mHasCheck = false;
            Log.e(TAG, e.toString());
        }

        // 设置定时，防止经过几次尝试都失败了，有可能就不打开串口了
        mHandler.removeMessages(EVT_CHECK_MSP_OPEN);
        mHandler.sendEmptyMessageDelayed(EVT_CHECK_MSP_OPEN, 5000);
    }

    public void close()
    {
        // The pending retry is removed first so the port is not reopened after closing; the
        // manager is closed only if a port was opened here.
        mHandler.removeMessages(EVT_CHECK_MSP_OPEN);
        if (mSerialPort != null)
        {
            SerialPortManager.instance().close();
        }
    }

    public void sendData(byte[] data)
    {
        // Writes through the manager singleton, not through mSerialPort.
        SerialPortManager.instance().sendData(data);
    }
}
