/*
 * Reports the result of a paired-device query as a success flag and a list of entries.
 * setPairRecList copies the entries into the event's own list, while getPairRecList returns that
 * list itself, not a copy.
 */
package com.branonex.transmitbt.event;

import com.branonex.transmitbt.bean.BTDevNameHolder;

import java.util.ArrayList;
import java.util.List;

public class PairListEvent {
    protected List<BTDevNameHolder> pairRecList = new ArrayList<>();
    boolean querySuccess = false;

    public PairListEvent(boolean flag) {
        querySuccess = flag;
    }

    public boolean isQuerySuccess() {
        return querySuccess;
    }

    public List<BTDevNameHolder> getPairRecList() {
        return pairRecList;
    }

    public void setPairRecList(List<BTDevNameHolder> list) {
        pairRecList.clear();
        pairRecList.addAll(list);
    }
}
