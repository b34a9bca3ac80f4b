/*
 * Keeps one volume integer in a named SharedPreferences file behind a lazily created singleton.
 * init must run before getVolume or setVolume; until then get returns 0 and set does nothing. The
 * first init on an empty file sets the volume to 10.
 */
package com.branonex.transmitbt.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil
{
    private static final String KEY = "volume";
    private static SharedUtil mSharedUtil = null;
    private Context mContext;
    private SharedPreferences mSp;
    private SharedPreferences.Editor mEditor;
    private boolean init = false;

    public static SharedUtil getInstance()
    {
        if (mSharedUtil == null)
        {
            synchronized (SharedUtil.class)
            {
                mSharedUtil = new SharedUtil();
            }
        }
        return mSharedUtil;
    }

    public void init(Context context)
    {
        mContext = context;

        mSp = mContext.getSharedPreferences("com.branonex.transmitbt.volume", Context.MODE_MULTI_PROCESS);
        if (mSp != null)
        {
            mEditor = mSp.edit();
            // The default is written only when the file has no entries at all.
            if (mSp.getAll().isEmpty())
            {
                mEditor.putInt(KEY, 10);
                mEditor.apply();
            }
        }
    }

    public int getVolume()
    {
        int volume = 0;
        if (mSp != null)
        {
            try
            {
                // Reads through getAll; a missing or non-numeric entry throws, the exception is
                // printed and 0 is returned.
                volume = Integer.parseInt(mSp.getAll().get("volume").toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return volume;
    }

    public void setVolume(int volume)
    {
        if (mEditor != null)
        {
            mEditor.putInt(KEY, volume);
            // apply writes to disk asynchronously, while reads through mSp see the new value at
            // once.
            mEditor.apply();
        }
    }
}
