/*
 * Holds process-wide state for the transmit app. At start it checks the device model, and only on
 * a listed model does it initialise WCHUARTManager with this context and start TransmitService. It
 * keeps two lists of BTDevNameHolder records, each guarded by synchronizing on the list itself.
 * Public fields for device name, connection state and upgrade mode are read directly by other
 * components, as FragmentPair does when it attaches.
 */
package com.branonex.transmitbt;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;

import com.branonex.transmitbt.bean.BTDevNameHolder;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";
    public boolean isSupport = false;
    protected final List<BTDevNameHolder> mvtTransmitPairRec = new ArrayList<>();
    protected final List<BTDevNameHolder> mvtTransmitBTDevRec = new ArrayList<>();
    public String mDeviceName = "";
    public int mBTConnectState = 0;
    public boolean mInUpgradeMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the supported device models start the UART transmit service
        isSupport = "GT6".equals(Build.MODEL) || "GT6-CAR".equals(Build.MODEL) || "GT7-CAR".equals(Build.MODEL) || "GT7Pro-CAR".equals(Build.MODEL) ;
        Log.d(TAG, "onCreate isSupport = " + isSupport);
        if (isSupport) {
            WCHUARTManager.getInstance().init(this);
            startService(new Intent(this, TransmitService.class));
        }
    }

    public void addTransmitPairRecord(BTDevNameHolder btDevName) {
        synchronized (mvtTransmitPairRec) {
            // Duplicates are judged by List.contains, that is by BTDevNameHolder.equals; the
            // device list below accepts duplicates.
            if (!mvtTransmitPairRec.contains(btDevName)) {
                mvtTransmitPairRec.add(btDevName);
            }
        }
    }

    public void ClearTransmitPairRecord() {
        synchronized (mvtTransmitPairRec) {
            mvtTransmitPairRec.clear();
        }
    }

    public List<BTDevNameHolder> getTransmitPairRecord() {
        synchronized (mvtTransmitPairRec) {
            // Getters return copies taken under the lock, so callers can iterate them while other
            // threads add or clear.
            return new ArrayList<>(mvtTransmitPairRec);
        }
    }

    public void addTransmitBTDevRecord(BTDevNameHolder btDevName) {
        synchronized (mvtTransmitBTDevRec) {
            mvtTransmitBTDevRec.add(btDevName);
        }
    }

    public void ClearTransmitBTDevRecord() {
        synchronized (mvtTransmitBTDevRec) {
            mvtTransmitBTDevRec.clear();
        }
    }

    public List<BTDevNameHolder> getTransmitBTDevRecord() {
        synchronized (mvtTransmitBTDevRec) {
            return new ArrayList<>(mvtTransmitBTDevRec);
        }
    }

    public boolean isServiceAlive(Context context, String serviceName) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are examined.
        List<ActivityManager.RunningServiceInfo> runningService =
                myManager.getRunningServices(100);

        if (runningService.size() <= 0) {
            return false;
        }
        boolean isRunning = false;
        for (int i = 0; i < runningService.size(); i++) {
            // serviceName must be the fully qualified class name; a match sets the flag and the
            // loop still runs to the end.
            if (serviceName.equals(runningService.get(i).service.getClassName()))
                isRunning = true;
        }
        return isRunning;
    }
}
