/*
 * Carries the devices found by a scan and whether scanning is in progress. setMvtBTDevRec replaces
 * the contents of the event's own list, and getMvtBTDevRec returns that list itself, so a caller's
 * edits change the event.
 */
package com.branonex.transmitbt.event;

import com.branonex.transmitbt.bean.BTDevNameHolder;

import java.util.ArrayList;
import java.util.List;

public class ScanDevEvent {

    List<BTDevNameHolder> mvtBTDevRec = new ArrayList<>();
    boolean isScanning;

    public ScanDevEvent(boolean scanning) {
        isScanning = scanning;
    }
    public List<BTDevNameHolder> getMvtBTDevRec() {
        return mvtBTDevRec;
    }
    public void setMvtBTDevRec(List<BTDevNameHolder> list) {
        mvtBTDevRec.clear();
        mvtBTDevRec.addAll(list);
    }
    public boolean getScanning() {
        return isScanning;
    }
    public void setScanning(boolean scanning) {
        isScanning = scanning;
    }
}
