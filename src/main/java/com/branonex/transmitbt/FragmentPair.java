/*
 * Bluetooth pairing screen that works only through EventBus. User actions post BTFunctionEvent
 * requests: query name or pair list, start or stop scan, connect, disconnect, delete. Sticky
 * BTStateEvent, ScanDevEvent and PairListEvent handlers run on the main thread and update the
 * connection fields and the BTDevAdapter. onAttach seeds name and state from BaseApplication
 * before onCreateView builds the views. Tapping a list item opens a confirm tip whose OK button
 * connects or disconnects, depending on mTipType and the tapped address. Each handler checks its
 * views for null, so events that arrive before the views exist only update fields.
 */
package com.branonex.transmitbt;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branonex.transmitbt.adapter.BTDevAdapter;
import com.branonex.transmitbt.bean.BTDevNameHolder;
import com.branonex.transmitbt.event.BTFunctionEvent;
import com.branonex.transmitbt.event.BTStateEvent;
import com.branonex.transmitbt.event.PairListEvent;
import com.branonex.transmitbt.event.ScanDevEvent;
import com.branonex.transmitbt.util.BTUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentPair extends FragmentBase implements View.OnClickListener {
    private static final String TAG = "FragmentPair";
    /**
     * Values of mTipType, which choose both the tip text and what btnOK posts.
     */
    private static final int CONNECT_DEVICE = 0;
    private static final int DISCONNECT_DEVICE = 1;
    private TextView mTvBTName;
    private TextView mTvBTStatus;
    private TextView mTvScanningTip;
    private TextView mTvConnectTip;
    private ViewGroup mLayoutTip;
    private RecyclerView mListDevice;
    private BTDevAdapter mAdapter;
    /**
     * Compared by order against BTUtils status constants: below HBCP_STATUS_CONNECTING the connect
     * button posts, and above HBCP_STATUS_READY the event address counts as connected.
     */
    private int mBTConnectState = 0;
    /**
     * Last connected address, kept after a disconnect so btnPairConnect can reconnect; it stays ""
     * until a state event above HBCP_STATUS_READY arrives.
     */
    private String mPairedDevAddr = "";
    /**
     * Address currently connected, cleared to "" whenever the state is HBCP_STATUS_READY or lower.
     */
    private String mCurDevAddr = "";
    /**
     * Address of the last tapped item, used by btnOK.
     */
    private String mClickDevAddr = "";
    private String mDeviceName = "";
    private boolean mIsScanning = false;
    /**
     * Scan results and paired records; the adapter is built on the paired list and later handed
     * both.
     */
    private List<BTDevNameHolder> mvtBTDevRec = new ArrayList<>();
    private List<BTDevNameHolder> mvtBTPairDevRec = new ArrayList<>();
    private int mTipType = CONNECT_DEVICE;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the application to be BaseApplication; these cached values show until
        // a BTStateEvent arrives.
        mDeviceName = ((BaseApplication)requireActivity().getApplication()).mDeviceName;
        mBTConnectState = ((BaseApplication)requireActivity().getApplication()).mBTConnectState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pair, container, false);
        bindView(v);
        return v;
    }

    private void bindView(View v) {
        mTvBTName = v.findViewById(R.id.tvBtName);
        // With no cached name, an EVT_QUERY_BT_NAME request is posted. The name is then set
        // by handBTStateEvent.
        if (!"".equals(mDeviceName)) {
            mTvBTName.setText(mDeviceName);
        } else {
            EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_BT_NAME));
        }
        mTvBTStatus = v.findViewById(R.id.tvBtStatus);
        mTvScanningTip = v.findViewById(R.id.tvScanningTip);
        mLayoutTip = v.findViewById(R.id.layoutTip);
        mTvConnectTip = v.findViewById(R.id.tvConnectTip);
        mListDevice = v.findViewById(R.id.listDevice);
        if (mListDevice != null) {
            // The adapter starts on the paired list only; scan results join later through setData.
            mAdapter = new BTDevAdapter(getContext(), mvtBTPairDevRec);
            mAdapter.setOnItemClickListener(new BTDevAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int pos, String devAddr) {
                    // Any running scan is stopped before the tip opens.
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_STOP_SCAN_DEV));
                    mClickDevAddr = devAddr;
                    // Tapping the connected device offers a disconnect and any other offers a
                    // connect: with "A" connected, tapping "A" sets DISCONNECT_DEVICE and tapping
                    // "B" sets CONNECT_DEVICE.
                    if (mClickDevAddr.equals(mCurDevAddr)) {
                        mTipType = DISCONNECT_DEVICE;
                    } else {
                        mTipType = CONNECT_DEVICE;
                    }
                    showTip(true);
                }
                @Override
                public void onItemClickDelete(int pos, String devAddr) {
                    // The delete request carries no address, unlike connect and disconnect.
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_DELETE_PAIRED_DEV));
                    if (getContext() != null) {
                        // EVT_QUERY_PAIR_LIST follows after 1.5 s on the main thread, even if
                        // the fragment has been detached by then.
                        getContext().getMainThreadHandler().postDelayed(() -> {
                            EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_PAIR_LIST));
                        }, 1500);
                    }
                }
            });
            mListDevice.setLayoutManager(new LinearLayoutManager(getContext()));
            mListDevice.setAdapter(mAdapter);
        }
        int[] clickViewIds = new int[]{R.id.btnOK, R.id.btnCancel, R.id.btnPairSearch,
                R.id.btnPairConnect, R.id.btnPairDisconnect};
        // Buttons absent from the layout are skipped.
        for (int id : clickViewIds) {
            View clickView = v.findViewById(id);
            if (clickView != null) {
                clickView.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPairSearch:
                searchDevice();
                break;
            case R.id.btnPairConnect:
                // Reconnects to the remembered mPairedDevAddr, which may be "" before any
                // connection was seen.
                if (mBTConnectState < BTUtils.HBCP_STATUS_CONNECTING) {
                    Log.d(TAG, "onClick btnPairConnect mPairedDevAddr = " + mPairedDevAddr);
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_CONNECT_BT, mPairedDevAddr));
                }
                break;
            case R.id.btnPairDisconnect:
                // Disconnect is posted only in exactly the connected state.
                if (mBTConnectState == BTUtils.HBCP_STATUS_CONNECTED) {
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_DISCONNECT_BT, mCurDevAddr));
                }
                break;
            case R.id.btnOK:
                if (mTipType == CONNECT_DEVICE) {
                    // When another device is connected, the disconnect is posted before the
                    // connect.
                    if ((mBTConnectState == BTUtils.HBCP_STATUS_CONNECTED) &&
                            (!mClickDevAddr.equals(mCurDevAddr))) {
                        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_DISCONNECT_BT, mCurDevAddr));
                    }
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_CONNECT_BT, mClickDevAddr));
                } else {
                    // The disconnect tip's OK posts regardless of the current state.
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_DISCONNECT_BT, mCurDevAddr));
                }
                // The tip closes after either action, without waiting for the result.
                showTip(false);
                break;
            case R.id.btnCancel:
                showTip(false);
                break;
            default:
                break;
        }
    }

    /**
     * Being sticky, the last posted event of each type is delivered as soon as this object
     * registers, so views opened later still get the current state.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handBTStateEvent(BTStateEvent event) {
        Log.d(TAG, "handBTStateEvent");
        mBTConnectState = event.getConnectState();
        if (mTvBTStatus != null) {
            switch (mBTConnectState) {
                case BTUtils.HBCP_STATUS_CONNECTED:
                    mTvBTStatus.setText(getText(R.string.str_bt_connected));
                    break;
                case BTUtils.HBCP_STATUS_CONNECTING:
                    mTvBTStatus.setText(getText(R.string.str_bt_connecting));
                    break;
                case BTUtils.HBCP_STATUS_INITIALISING:
                    mTvBTStatus.setText(getText(R.string.str_bt_not_connected));
                    // During initialisation any open confirm tip and the scanning tip are hidden.
                    if ((mLayoutTip != null) &&
                            (mLayoutTip.getVisibility() != View.GONE)) {
                        mLayoutTip.setVisibility(View.GONE);
                    }
                    if ((mTvScanningTip != null) &&
                            (mTvScanningTip.getVisibility() != View.GONE)) {
                        mTvScanningTip.setVisibility(View.GONE);
                    }
                    break;
                default:
                    mTvBTStatus.setText(getText(R.string.str_bt_not_connected));
                    break;
            }
        }

        // The event's address is taken only above HBCP_STATUS_READY; mPairedDevAddr is not cleared
        // in the else branch, so it survives disconnects.
        if (mBTConnectState > BTUtils.HBCP_STATUS_READY) {
            mPairedDevAddr = event.getCurConnectDevAddr();
            mCurDevAddr = event.getCurConnectDevAddr();
        } else {
            mCurDevAddr = "";
        }
        if (mAdapter != null) {
            // The adapter gets the current address on every state event, "" included.
            mAdapter.setCurrentDevAddr(mCurDevAddr);
        }
        // The event's name replaces the cached one even when it is empty.
        mDeviceName = event.getDevName();
        if (mTvBTName != null) {
            mTvBTName.setText(mDeviceName);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleScanDevEvent(ScanDevEvent event) {
        mIsScanning = event.getScanning();
        Log.d(TAG, "handScanDevEvent mIsScanning = " + mIsScanning);
        refreshLoading(mIsScanning);
        // When scanning stops, only the loading tip is hidden; the last results stay listed.
        if (mIsScanning) {
            // The list object from the event replaces the field, not a copy of it.
            mvtBTDevRec = event.getMvtBTDevRec();
            if (mAdapter != null) {
                mAdapter.setData(mvtBTPairDevRec, mvtBTDevRec);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handlePairListEvent(PairListEvent event) {
        // A failed query keeps the previous paired list.
        if (event.isQuerySuccess()) {
            mvtBTPairDevRec = event.getPairRecList();
            if (mAdapter != null) {
                mAdapter.setData(mvtBTPairDevRec, mvtBTDevRec);
            }
        }
    }

    private void searchDevice() {
        // While scanning, the button stops the scan instead of starting a new search.
        if (mIsScanning) {
            EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_STOP_SCAN_DEV));
        } else {
            // Both lists are emptied in place and the view is redrawn, so old entries vanish
            // before new events arrive.
            if (mAdapter != null) {
                if (mvtBTPairDevRec !=null) {
                    mvtBTPairDevRec.clear();
                }
                if (mvtBTDevRec !=null) {
                    mvtBTDevRec.clear();
                }
                mAdapter.setData(mvtBTPairDevRec, mvtBTDevRec);
                mAdapter.notifyDataSetChanged();
            }
            // The flag turns true only when a ScanDevEvent reports it. The loading tip is shown at
            // once, before the pair list query and the scan are posted.
            mIsScanning = false;
            refreshLoading(true);
            EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_PAIR_LIST));
            EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_START_SCAN_DEV));
        }
    }

    private void refreshLoading(boolean isLoading) {
        if (mTvScanningTip != null) {
            mTvScanningTip.setVisibility(isLoading? View.VISIBLE : View.GONE);
        }
    }

    private void showTip(boolean isVisible) {
        if (mTvConnectTip != null) {
            // The text follows mTipType, so callers set mTipType before showing the tip.
            switch (mTipType) {
                case DISCONNECT_DEVICE:
                    mTvConnectTip.setText(R.string.str_bt_disconnect_tip);
                    break;
                case CONNECT_DEVICE:
                    mTvConnectTip.setText(R.string.str_bt_connect_tip);
                    break;
            }
        }
        if (mLayoutTip != null) {
            mLayoutTip.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected String getFragmentTag() {
        // Returns the same TAG used in this class's log lines.
        return TAG;
    }
}
