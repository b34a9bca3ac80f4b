/*
 * Shows the Bluetooth box's version and upgrade state, and lets the user reboot it, switch upgrade
 * mode and step the volume between 0 and 15. It talks to the rest of the app only through
 * EventBus. Clicks post BTFunctionEvent requests. State arrives as sticky BTStateEvent objects on
 * the main thread in handBTStateEvent, which sets the version label and calls refreshUpgradeMode
 * when the upgrade flag changes. The volume is loaded in onAttach, before onCreateView binds the
 * views that display it.
 */
package com.branonex.transmitbt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.transmitbt.event.BTFunctionEvent;
import com.branonex.transmitbt.event.BTStateEvent;
import com.branonex.transmitbt.util.SharedUtil;
import com.branonex.transmitbt.view.ImageSeekbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentSet extends FragmentBase implements View.OnClickListener {

    private static final String TAG = "FragmentSet";
    
    private TextView mTvBtVersion = null;
    /** 升级蓝牙提示*/
    private TextView mTvUpgradeTip = null;
    /** 升级按钮*/
    private Button mBtnUpgrade = null;
    /** 取消升级按钮*/
    private Button mBtnUpgradeCancel = null;
    /** 手机蓝牙音量控制文本*/
    private TextView mTvVolumeVolume = null;
    /**手机蓝牙音量控制进度条*/
    private ImageSeekbar mSeekbar = null;
    /** 升级提示*/
    private View mLayoutUpgradeTip = null;
    /** 升级提示*/
    private TextView mTvUpgradeTip2 = null;
    /** 升级提示图片*/
    private ImageView mImageUpgradeTip2 = null;
    /** 取消升级提示*/
    private View mLayoutUpgradeCancelTip = null;

    /** 是否为升级模式*/
    private boolean mIsUpgradeMode = false;

    /** 当前蓝牙手机连接音量*/
    private int mVolume = 10;

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Loaded here because onAttach runs before onCreateView, so bindView can show the value
        // straight away.
        mVolume = SharedUtil.getInstance().getVolume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set, container, false);

        bindView(view);

        // Both requests are posted on every view creation, after bindView, so the fields exist by
        // the time a reply updates them.
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_QUERY_VERSION));
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_UPGRADE, "2"));

        return view;
    }

    private void bindView(View view) {
        mTvBtVersion = view.findViewById(R.id.tvBtVersion);
        mTvUpgradeTip = view.findViewById(R.id.tvUpgradeTip);

        mBtnUpgrade = view.findViewById(R.id.btnUpgrade);
        mBtnUpgradeCancel = view.findViewById(R.id.btnUpgradeCancel);

        mTvVolumeVolume = view.findViewById(R.id.tvVolumeVolume);
        if (null != mTvVolumeVolume) {
            mTvVolumeVolume.setText(mVolume + "");
        }

        mSeekbar = view.findViewById(R.id.imageSeekbar);
        if (null != mSeekbar) {
            mSeekbar.setProgress(mVolume);
        }

        mLayoutUpgradeTip = view.findViewById(R.id.layoutUpgradeTip);
        // The tip starts hidden. Only refreshUpgradeMode shows it, and only after the upgrade flag
        // changes.
        if (null != mLayoutUpgradeTip) {
            mLayoutUpgradeTip.setVisibility(View.GONE);
        }

        mTvUpgradeTip2 = view.findViewById(R.id.tvUpgradeTip2);
        mImageUpgradeTip2 = view.findViewById(R.id.imgUpgradeTip2);

        mLayoutUpgradeCancelTip = view.findViewById(R.id.layoutUpgradeCancelTip);

        // All buttons share this fragment's onClick. An id that is absent from the layout is
        // skipped.
        int[] btnIds = new int[]{R.id.btnReboot,
                R.id.btnUpgrade, R.id.btnUpgradeCancel, R.id.btnUpgradeCancelYes, R.id.btnUpgradeCancelNo,
                R.id.btnVolumeReduce, R.id.btnVolumeAdd};
        for (int btnId : btnIds) {
            View btnView = view.findViewById(btnId);
            if (null != btnView) {
                btnView.setOnClickListener(FragmentSet.this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReboot: {
                // 重启蓝牙盒子
                EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_RESTORE));
                break;
            }
            case R.id.btnUpgrade: {
                // The request depends on the current flag, which changes only when a BTStateEvent
                // arrives. Repeated taps before the reply post the same value again.
                if (!mIsUpgradeMode) {
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_UPGRADE, "1"));
                } else {
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_UPGRADE, "0"));
                }
                break;
            }
            // Only opens the confirmation. The Yes and No buttons close it.
            case R.id.btnUpgradeCancel: {
                if (null != mLayoutUpgradeCancelTip) {
                    mLayoutUpgradeCancelTip.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.btnUpgradeCancelNo: {
                if (null != mLayoutUpgradeCancelTip) {
                    mLayoutUpgradeCancelTip.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.btnUpgradeCancelYes: {
                // Posts the same "0" request that btnUpgrade posts in upgrade mode. Both tips are
                // hidden at once instead of waiting for a state event.
                EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_UPGRADE, "0"));
                if (null != mLayoutUpgradeCancelTip) {
                    mLayoutUpgradeCancelTip.setVisibility(View.GONE);
                }
                if (null != mLayoutUpgradeTip) {
                    mLayoutUpgradeTip.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.btnVolumeAdd: {
                // Example: at 15 a tap keeps 15 and still posts "15". At 14 it posts "15". Nothing
                // here writes the value back to SharedUtil.
                if (mVolume < 15) {
                    mVolume++;
                } else {
                    mVolume = 15;
                }
                EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_SET_VOLUME,
                        mVolume + ""));
                refreshVolumeView();
                break;
            }
            case R.id.btnVolumeReduce: {
                // Example: at 0 a tap keeps 0 and still posts "0".
                if (mVolume > 0) {
                    mVolume--;
                } else {
                    mVolume = 0;
                }
                EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_SET_VOLUME,
                        mVolume + ""));
                refreshVolumeView();
                break;
            }
        }
    }

    /**
     * 刷新音量控件
     */
    private void refreshVolumeView() {
        // Keeps the seekbar and the number text in step with mVolume after each change.
        if (null != mSeekbar) {
            mSeekbar.setProgress(mVolume);
        }

        if (null != mTvVolumeVolume) {
            mTvVolumeVolume.setText("" + mVolume);
        }
    }

    /**
     * 刷新升级模式
     */
    private void refreshUpgradeMode() {
        // Called only when the upgrade flag changes, so each view below is set once per
        // transition.
        if (null != mBtnUpgrade) {
            mBtnUpgrade.setText(mIsUpgradeMode ? R.string.str_bt_upgrade_end
                    : R.string.str_bt_upgrade);
        }

        if (null != mTvUpgradeTip) {
            mTvUpgradeTip.setText(mIsUpgradeMode ? R.string.str_bt_upgrade_end_tip
                    : R.string.str_bt_upgrade_tip);
        }

        if (null != mLayoutUpgradeTip) {
            if (mIsUpgradeMode) {
                mLayoutUpgradeTip.setVisibility(View.VISIBLE);
            } else {
                // When upgrade mode ends, the tip stays up for 3000 ms showing the finish text and
                // icon set below, then hides. requireContext throws if the fragment is detached
                // when this runs.
                requireContext().getMainThreadHandler().postDelayed(() -> {
                    // Upgrade mode may have started again within the 3000 ms.
                    if(null != mLayoutUpgradeTip && !mIsUpgradeMode) {
                        mLayoutUpgradeTip.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        }

        // The same tip area serves both states: the upgrade text and icon during upgrade mode, and
        // the finish text and icon during the delayed hide.
        if (null != mTvUpgradeTip2) {
            mTvUpgradeTip2.setText(mIsUpgradeMode ? getString(R.string.str_bt_upgrade_tip2)
                    : getString(R.string.str_bt_upgrade_finish_tip));
        }

        if (null != mImageUpgradeTip2) {
            mImageUpgradeTip2.setBackgroundResource(mIsUpgradeMode ? R.drawable.bt_upgrade_icon
                    : R.drawable.bt_upgrade_finish_icon);
        }

        if (null != mBtnUpgradeCancel) {
            mBtnUpgradeCancel.setVisibility(mIsUpgradeMode ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handBTStateEvent(BTStateEvent event) {
        String version = event.getVersion();

        // 蓝牙版本
        if (null != mTvBtVersion) {
            mTvBtVersion.setText(getText(R.string.str_bt_version) + version);
        }

        boolean isUpgrade = event.getUpgradeMode();
        // The comparison skips redundant redraws and avoids queueing another delayed hide on each
        // repeated state. A first event reporting false leaves the views as bindView set them.
        if (mIsUpgradeMode != isUpgrade) {
            mIsUpgradeMode = isUpgrade;
            refreshUpgradeMode();
        }
    }

}
