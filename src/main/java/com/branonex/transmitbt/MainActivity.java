/*
 * Hosts the pair page and the settings page, switching them with hide and show fragment
 * transactions, plus overlay layouts for PIN entry and for USB search progress and errors. It
 * posts BTFunctionEvent requests on resume, on destroy and on button clicks. It receives
 * DialogEvent and sticky ScanDevEvent on the main thread. The resulting mDialog and mIsScanning
 * decide what the back key does. When the application reports no support, a different layout is
 * used and nothing is bound, so showLayout returns at its null check.
 */
package com.branonex.transmitbt;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branonex.transmitbt.event.BTFunctionEvent;
import com.branonex.transmitbt.event.DialogEvent;
import com.branonex.transmitbt.event.ScanDevEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    private static final int PAGE_ID_PAIR = 0;
    private static final int PAGE_ID_SET = 1;
    /**
     * Starts at -1 so the first goToPage(PAGE_ID_PAIR) is not skipped by its equality check.
     */
    private int mCurrentFragmentIndex = -1;

    /**
     * Positions in this array are compared with the page index: btnPair at 0 and btnSet at 1 match
     * PAGE_ID_PAIR and PAGE_ID_SET. The other buttons, at 2 to 4, are never selected.
     */
    private int[] btnIds;

    private FragmentBase mFragmentPair;
    private FragmentBase mFragmentSet;
    private Fragment mCurrentFragment = null;

    private String mResultStr = "";
    private ViewGroup mLayoutPin;
    private ViewGroup mLayoutSearch;
    private ViewGroup mLayoutSearching;
    private ViewGroup mLayoutError;
    private ImageView mImgSearching;
    private TextView mTvLayoutError;
    private EditText mEditPin;

    private BaseApplication mBase;

    /**
     * The last DialogEvent type received. Anything other than TYPE_HIDE means an overlay is open.
     */
    private int mDialog = DialogEvent.TYPE_HIDE;
    private boolean mIsScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mBase = (BaseApplication) getApplication();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (null != mBase && mBase.isSupport) {
            setContentView(R.layout.activity_main);
            bindView();
        } else {
            setContentView(R.layout.activity_main_unsupport);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, including the first one after onCreate.
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_RESUME_CHECK));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Posted while still registered, then the activity stops receiving events.
        EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_CLOSE));
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        Log.d(TAG, "onDestroy");
    }

    private void bindView() {
        btnIds = new int[]{R.id.btnPair, R.id.btnSet, R.id.btnRetrySearch, R.id.btnPinOk, R.id.btnPinCancel};

        for (int i = 0; i < btnIds.length; i++) {
            View btnView = findViewById(btnIds[i]);

            if (null != btnView) {
                btnView.setOnClickListener(MainActivity.this);
                // The index is still -1 here, so every button starts unselected. goToPage then
                // selects the pair button through refreshButtons.
                if (i == mCurrentFragmentIndex) {
                    btnView.setSelected(true);
                } else {
                    btnView.setSelected(false);
                }
            }
        }

        initFragments();

        mLayoutSearch = findViewById(R.id.layoutSearch);
        mLayoutSearching = findViewById(R.id.layoutSearching);
        mLayoutError = findViewById(R.id.layoutError);
        mTvLayoutError = findViewById(R.id.tvLayoutError);

        mLayoutPin = findViewById(R.id.layoutPinConfirm);
        mImgSearching = findViewById(R.id.imgSearching);

        mEditPin = findViewById(R.id.editPin);
    }

    private void initFragments() {

        // New instances are the default; the loop below swaps in restored ones so they are not
        // added a second time.
        mFragmentPair = new FragmentPair();
        mFragmentSet = new FragmentSet();
        // Pages restored after a re-creation are taken again instead of being added twice; a
        // restored settings page is hidden when the pair page opens.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentPair) {
                mFragmentPair = (FragmentBase) fragment;
            } else if (fragment instanceof FragmentSet) {
                mFragmentSet = (FragmentBase) fragment;
                mCurrentFragment = fragment;
            }
        }

        goToPage(PAGE_ID_PAIR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPair: {
                if (null != mBase) {
                    // The pair page cannot be reached while the application's mInUpgradeMode is
                    // set. The settings page always can.
                    if (!mBase.mInUpgradeMode) {
                        goToPage(PAGE_ID_PAIR);
                    }
                }
                break;
            }

            case R.id.btnSet: {
                goToPage(PAGE_ID_SET);
                break;
            }
            case R.id.btnPinOk: {
                Log.d(TAG,"onClick btnPinOk mEditPin = " + mEditPin);
                if(null != mEditPin){
                    // The text is sent as typed, so it may be empty or shorter than six digits.
                    String pinCode = mEditPin.getText().toString();
                    Log.d(TAG, "btnPinOk pinCode = " + pinCode);
                    EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_SET_PIN,
                            pinCode));
                }
                // TYPE_HIDE hides the pin layout and the search layout through showLayout.
                EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_HIDE));
                break;
            }
            case R.id.btnPinCancel: {
                EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_HIDE));
                break;
            }
            case R.id.btnRetrySearch: {
                // The searching overlay is shown first, then the search request is posted.
                EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_SEARCHING_USB));
                EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_SEARCHING_USB));
                break;
            }
        }
    }

    /**
     * Marks the button whose array position equals the current page index as selected.
     */
    private void refreshButtons() {
        for (int i = 0; i < btnIds.length; i++) {
            View btnView = findViewById(btnIds[i]);

            if (null != btnView) {
                if (i == mCurrentFragmentIndex) {
                    btnView.setSelected(true);
                } else {
                    btnView.setSelected(false);
                }
            }
        }
    }

    private void goToPage(int page) {
        // Tapping the tab of the page already shown does nothing.
        if (mCurrentFragmentIndex == page) {
            return;
        }
        mCurrentFragmentIndex = page;

        Fragment nextFragment = (mCurrentFragmentIndex == PAGE_ID_SET) ? mFragmentSet : mFragmentPair;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // 隐藏上一个页面
        if (null != mCurrentFragment) {
            transaction.hide(mCurrentFragment);
        }

        // 显示内容主体
        if (!nextFragment.isAdded()) {
            transaction.add(R.id.frameMain, nextFragment);
        } else {
            transaction.show(nextFragment);
        }

        // Allowing state loss means a switch after the state is saved does not throw, but the
        // change may not survive re-creation.
        transaction.commitAllowingStateLoss();
        mCurrentFragment = nextFragment;

        refreshButtons();
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open layout (TYPE_HIDE means none). Next it stops a scan on the
        // pair page. Only then does the activity handle back itself.
        if (mDialog != DialogEvent.TYPE_HIDE) {
            EventBus.getDefault().post(new DialogEvent(DialogEvent.TYPE_HIDE));
            return;
        }

        if (mIsScanning && mCurrentFragmentIndex == PAGE_ID_PAIR) {
            EventBus.getDefault().post(new BTFunctionEvent(BTFunctionEvent.EVT_STOP_SCAN_DEV));
            return;
        }

        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDialogEvent(DialogEvent dialogEvent) {
        // Stored before showLayout, so onBackPressed sees the type even when showLayout returns
        // early.
        mDialog = dialogEvent.getDialogType();
        Log.d(TAG, "handleDialogEvent mDialog = " + mDialog);
        showLayout(mDialog);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleScanDevEvent(ScanDevEvent scanDevEvent) {
        // Sticky, so the last scan state is delivered as soon as the activity registers.
        mIsScanning = scanDevEvent.getScanning();
        Log.d(TAG, "handleScanDevEvent mIsScanning = " + mIsScanning);
    }

    private void showLayout(int dialogType) {
        // These views exist only in the supported layout, so with the unsupported layout every
        // overlay change is ignored.
        if (null == mLayoutPin || null == mLayoutSearch || null == mLayoutSearching
                || null == mLayoutError || null == mTvLayoutError || null == mImgSearching) {
            return;
        }

        Log.d(TAG, "showLayout dialogType = " + dialogType);
        if (dialogType == DialogEvent.TYPE_CONFIRM_PIN_CODE) {
            mLayoutPin.setVisibility(View.VISIBLE);
            mLayoutSearch.setVisibility(View.GONE);
            if (null != mEditPin) {
                mEditPin.setText("");

                // The PIN is limited to 6 numeric characters.
                mEditPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                mEditPin.setInputType(InputType.TYPE_CLASS_NUMBER);
                mEditPin.setSelection(0);

                // Asks the input method to show the keyboard. The focus request follows so typing
                // goes into the PIN field.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

                if (null != mEditPin) {
                    mEditPin.requestFocus();
                }
            }

            // 弹出键盘
            Intent intent = new Intent("ZXW_ACTION_KSW_SHOW_SOFT_KEYBOARD");
            intent.putExtra("status", 1);
            sendBroadcast(intent);
        } else {
            // Keyboard hiding and the hide broadcast happen only when the PIN layout was actually
            // showing, so other overlay changes leave the keyboard alone.
            if (mLayoutPin.getVisibility() == View.VISIBLE) {
                View view = getWindow().peekDecorView();
                if (view != null && view.getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                mLayoutPin.setVisibility(View.GONE);

                // 隐藏键盘
                Intent intent = new Intent("ZXW_ACTION_KSW_SHOW_SOFT_KEYBOARD");
                intent.putExtra("status", 0);
                sendBroadcast(intent);
            }

            // Example: TYPE_SEARCHING_DISCONNECT_USB shows the search layout with the error view
            // and the USB tip. TYPE_SEARCHING_NOT_FOUND_USB shows the same with the not-found
            // tip. TYPE_SEARCHING_USB shows only the searching view.
            mLayoutSearch.setVisibility(dialogType != DialogEvent.TYPE_HIDE ? View.VISIBLE : View.GONE);
            mLayoutSearching.setVisibility(dialogType == DialogEvent.TYPE_SEARCHING_USB ? View.VISIBLE : View.GONE);
            mLayoutError.setVisibility(dialogType != DialogEvent.TYPE_SEARCHING_USB ? View.VISIBLE : View.GONE);
            mTvLayoutError.setText(dialogType == DialogEvent.TYPE_SEARCHING_DISCONNECT_USB ?
                    R.string.str_bt_disconnect_usb_tip :
                    R.string.str_bt_not_found_tip);

            // The background must be an AnimationDrawable or this cast throws. The animation runs
            // only while TYPE_SEARCHING_USB is shown.
            AnimationDrawable frameAni = (AnimationDrawable) mImgSearching.getBackground();

            // With TYPE_SEARCHING_USB the frame animation starts. Every other type stops it,
            // including TYPE_HIDE.
            if (dialogType == DialogEvent.TYPE_SEARCHING_USB) {
                if (null != frameAni) {
                    frameAni.start();
                }
            } else {
                if (null != frameAni) {
                    frameAni.stop();
                }
            }
        }
    }
}
