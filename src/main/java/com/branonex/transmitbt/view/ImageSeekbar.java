/*
 * Shows a volume level as one of sixteen stepped background images on an image view. Every
 * constructor fills the image table and shows a default level, and setProgress later swaps the
 * background to the image for a given level.
 */
package com.branonex.transmitbt.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.branonex.transmitbt.R;

public class ImageSeekbar extends AppCompatImageView {

    /**
     * The position in this table equals the level passed to setProgress, from 0 to 15.
     */
    private int[] drawableIds;

    public ImageSeekbar(Context context) {
        super(context);
        init();
    }

    public ImageSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        drawableIds = new int[]{
                R.drawable.img_volume_0, R.drawable.img_volume_1, R.drawable.img_volume_2,
                R.drawable.img_volume_3, R.drawable.img_volume_4, R.drawable.img_volume_5,
                R.drawable.img_volume_6, R.drawable.img_volume_7, R.drawable.img_volume_8,
                R.drawable.img_volume_9, R.drawable.img_volume_10, R.drawable.img_volume_11,
                R.drawable.img_volume_12, R.drawable.img_volume_13, R.drawable.img_volume_14,
                R.drawable.img_volume_15
        };
        // Level shown until a progress value is set
        setBackgroundResource(drawableIds[10]);
    }

    public void setProgress(int i) {
        // Values outside 0 to 15, such as -1 or 16, are ignored and the current image stays.
        if (drawableIds != null && i >= 0 && i < drawableIds.length) {
            setBackgroundResource(drawableIds[i]);
        }
    }
}
