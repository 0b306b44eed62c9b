// Stand-in for the Material Design library's Slider (not served by a registry here): Android's
// SeekBar with the members that ProcessActivity calls.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Maps value onto SeekBar progress; the listener gets every change, setValue's included, not only
 * drags.
 */
public class Slider extends SeekBar {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public int getValue() {
        return getProgress();
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onValueChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
