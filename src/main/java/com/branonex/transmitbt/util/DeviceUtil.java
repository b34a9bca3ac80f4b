/*
 * Opens the first USB serial adapter found by the UART library, configures it and exchanges text
 * commands with it. initUsbDevice enumerates devices, opens the first one, registers modem-status
 * and data callbacks and sets serial parameters, reporting through CallBack, so setCallBack should
 * be called before initUsbDevice. Received bytes collect in a 2048-byte buffer, and each line
 * ending in CR LF is passed to ParseUtil.parseCmdEvt; writeData sends raw bytes. mHasConnect is
 * set by a successful open and cleared by serial errors or write failures, which also call
 * CallBack.disconnect.
 */
package com.branonex.transmitbt.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.chipImpl.SerialErrorType;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;

import com.branonex.transmitbt.TransmitService;
import com.branonex.transmitbt.event.DialogEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    private UsbDevice mUsbDevice;
    private int mSerialNum = 0;
    private TransmitService mContext;
    private CallBack callBack;
    private ParseUtil mParseUtil;
    /**
     * Counts permission requests; once it is above zero requestPermission does nothing, so each
     * instance makes at most one request.
     */
    private int requestTime = 0;
    private boolean mHasConnect = false;
    /**
     * The given Context is cast to TransmitService, so any other Context type throws
     * ClassCastException.
     */
    public DeviceUtil(Context context, ParseUtil parseUtil) {
        mContext = (TransmitService)context;
        mParseUtil = parseUtil;
    }

    public void initUsbDevice() {
        Log.d(TAG, "initUsbDevice");
        enumDevice();
    }

    private void enumDevice() {
        try {
            ArrayList<UsbDevice> deviceList = WCHUARTManager.getInstance().enumDevice();
            // An empty device list reports initSuccess(false) and leaves mUsbDevice unchanged.
            if(deviceList.size() == 0) {
                Log.d(TAG, "enumDevice size = 0");
                if(callBack != null) {
                    callBack.initSuccess(false);
                }
                return;
            }
            mSerialNum = 0;
            // Only the first enumerated device and serial index 0 are used.
            mUsbDevice = deviceList.get(0);
            openDevice(mUsbDevice);
            setSerialParameter();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setSerialParameter() {
        try {
            WCHUARTManager.getInstance().setSerialParameter(
                    mUsbDevice,
                    mSerialNum,
                    115200, //BaudRate
                    8,      //DataBits
                    1,      //StopBits
                    0,
                    false
            );
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void openDevice(UsbDevice usbDevice) {
        // An already open device returns at once, with no callback and without registering the
        // callbacks again.
        if(WCHUARTManager.getInstance().isConnected(usbDevice)) {
            return;
        }

        try {
            if(WCHUARTManager.getInstance().openDevice(usbDevice)) {
                // The callbacks are registered before mHasConnect is set and initFinish runs, so
                // data that arrives right after the open already reaches parseData.
                registerModemStatusCallback(usbDevice);
                registerDataCallback(usbDevice);
                mHasConnect = true;
                if(callBack != null) {
                    callBack.initFinish();
                }
            }
            else {
                if(callBack != null) {
                    callBack.initSuccess(false);
                }
            }
        }
        catch(ChipException e) {
            // Posted as sticky, so a subscriber that registers later still receives the not-found
            // dialog.
            EventBus.getDefault().postSticky(new DialogEvent(DialogEvent.TYPE_SEARCHING_NOT_FOUND_USB));
        }
        catch(NoPermissionException e) {
            requestPermission(usbDevice);
        }
        catch(UartLibException e) {
            e.printStackTrace();
            if(callBack != null) {
                callBack.initSuccess(false);
            }
        }
    }

    /**
     * Disconnects only when an open succeeded and the library still reports the device connected,
     * then always closes the manager with the given context; mHasConnect is left unchanged.
     */
    public void close(Context context) {
        try {
            if(mHasConnect) {
                if(WCHUARTManager.getInstance().isConnected(mUsbDevice)) {
                    WCHUARTManager.getInstance().disconnect(mUsbDevice);
                }
            }
            WCHUARTManager.getInstance().close(context);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void registerModemStatusCallback(UsbDevice usbDevice){
        try {
            WCHUARTManager.getInstance().registerModemStatusCallback(usbDevice, new IModemStatus() {
                @Override
                public void onStatusChanged(int serialIndex, boolean cts, boolean dsr, boolean ri, boolean dcd) {
                    Log.d(TAG, "onStatusChanged");
                }

                @Override
                public void onOverrunError(int serialIndex) {
                    // Each of the three error handlers first marks the link lost and notifies
                    // CallBack.disconnect, then only logs the library's error count for that
                    // serial index.
                    disconnect();
                    try {
                        long overrunErrorCount = WCHUARTManager.getInstance().querySerialErrorCount(
                                usbDevice,
                                serialIndex,
                                SerialErrorType.OVERRUN
                        );
                        Log.d(TAG, "overrun error: " + overrunErrorCount);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onParityError(int serialIndex) {
                    disconnect();
                    try {
                        long parityError = WCHUARTManager.getInstance().querySerialErrorCount(
                                usbDevice,
                                serialIndex,
                                SerialErrorType.PARITY
                        );
                        Log.d(TAG, "parity error: " + parityError);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFrameError(int serialIndex) {
                    disconnect();
                    try {
                        long frameError = WCHUARTManager.getInstance().querySerialErrorCount(
                                usbDevice,
                                serialIndex,
                                SerialErrorType.FRAME
                        );
                        Log.d(TAG, "frame error: " + frameError);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void registerDataCallback(UsbDevice usbDevice) {
        try {
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, (serial, data, size) -> {
                byte[] rev_data = new byte[size];
                // Only the first size bytes of data are copied, because size gives how many bytes
                // this delivery holds.
                System.arraycopy(data, 0, rev_data, 0, size);
                parseData(rev_data);
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    //字节缓存区大小
    private static final int bufferLen = 2048;
    /**
     * Holds bytes across calls so that a line split over two deliveries is joined; between calls
     * its position marks the end of the unparsed bytes.
     */
    ByteBuffer bufArray = ByteBuffer.wrap(new byte[bufferLen] );
    /**
     * Example: with an empty buffer, receiving "OK\r\nAB" passes "OK\r\n" to parseCmdEvt, then
     * moves "AB" to the front so the next delivery is appended after it. A 0x0A byte ends a line
     * only when it comes right after 0x0D.
     */
    private void parseData(byte rev_data[]) {
        try {
            // If rev_data is larger than the buffer's free space, the put below throws
            // BufferOverflowException before copying anything, and the catch only prints it.
            if(rev_data != null && rev_data.length > 0) {
                boolean enter = false;
                int location = 0;
                int lastIndex = 0;
                //循环读取字节缓存区中的字节数组, 以\r\n为一条命令的结尾
                bufArray.put(rev_data, 0, rev_data.length);
                bufArray.flip();
                while (bufArray.hasRemaining()) {
                    byte b = bufArray.get();
                    if(b == (byte)0x0A) {
                        if(enter) {
                            location = bufArray.position();
                            int oldlimit = bufArray.limit();
                            // Narrowing the limit to this one line keeps parseCmdEvt from reading
                            // into the next command, and restoring position and limit afterwards
                            // resumes the scan right after the line, whatever the parser did to
                            // the position.
                            bufArray.position(lastIndex);
                            bufArray.limit(location);
                            if(mParseUtil != null) {
                                mParseUtil.parseCmdEvt(bufArray);
                            }
                            bufArray.position(location);
                            bufArray.limit(oldlimit);
                            lastIndex = location;
                        }
                        enter = false;
                    }
                    else if(b == (byte)0x0D) {
                        enter = true;
                    }
                    else {
                        enter = false;
                    }
                }
                //把未解析完的字节移回缓存区开头
                bufArray.position(location);
                // location is the end of the last complete line, or 0 when none was found, so
                // compact keeps every byte after it.
                bufArray.compact();
                //剩余容量不足512时全部清空
                if(bufArray.remaining() < 512) {
                    // After compact, remaining is 2048 minus the kept bytes, so more than 1536
                    // unparsed bytes without a CR LF are all dropped.
                    bufArray.clear();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void writeData(byte msg[]) {
        try {
            // Writes all of msg on the opened serial index; any exception is treated as a lost
            // link and calls disconnect.
            WCHUARTManager.getInstance().writeData(mUsbDevice, mSerialNum, msg, msg.length, 2000);
        }
        catch(Exception e) {
            disconnect();
            e.printStackTrace();
        }
    }

    private void requestPermission(UsbDevice usbDevice) {
        if(requestTime > 0) {
            return;
        }

        requestTime++;

        try {
            WCHUARTManager.getInstance().requestPermission(mContext, usbDevice);
            // The open is retried right after the request; if permission is still missing, the
            // second requestPermission call returns at once because requestTime is already 1.
            openDevice(mUsbDevice);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getConnectStatus() {
        return mHasConnect;
    }

    private void disconnect() {
        mHasConnect = false;
        if(callBack != null) {
            callBack.disconnect();
        }
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public interface CallBack {
        void initFinish();
        void initSuccess(boolean success);
        void disconnect();
    }
}
