/*
 * Stand-in (stubs/): part of the plain replacement for the board's serial-port library
 * android.serialport, which no registry serves. Holds the one open port of the CommonBoard.
 */
package android.serialport;

import android.content.Context;
import android.util.Log;

import com.branonex.transmitbt.util.ParseUtil;

import java.io.IOException;

public class SerialPortManager {
    private static final String TAG = "SerialPortManager";
    private static SerialPortManager sInstance;
    private SerialPort mSerialPort;

    public static synchronized SerialPortManager instance() {
        if (sInstance == null) {
            sInstance = new SerialPortManager();
        }
        return sInstance;
    }

    /** Opens the device file; null when it cannot be opened. */
    public synchronized SerialPort open(Context context, ParseUtil parseUtil, Device device) {
        close();
        try {
            mSerialPort = new SerialPort(device, parseUtil);
        } catch (IOException e) {
            Log.e(TAG, "open " + device.getPath() + ": " + e);
        }
        return mSerialPort;
    }

    public synchronized void close() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    public synchronized void sendData(byte[] data) {
        if (mSerialPort == null) {
            return;
        }
        try {
            mSerialPort.write(data);
        } catch (IOException e) {
            Log.e(TAG, "write: " + e);
        }
    }
}
