/*
 * A SwitchCompat that passes every setChecked call to defaultListener, while
 * setProgrammaticallyChecked changes the state without telling it.
 */
package br.com.renretra.yonbike.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

public class YonSwitch extends SwitchCompat {

    public OnCheckedChangeListener defaultListener;

    public YonSwitch(Context context) {
        super(context);
    }

    public YonSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YonSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calls the superclass directly, so the overridden setChecked and defaultListener are skipped.
     */
    public void setProgrammaticallyChecked(boolean checked) {
        super.setChecked(checked);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Fires on every call, even when the value did not change, and separately from any
        // listener set with setOnCheckedChangeListener.
        if(defaultListener != null){
            defaultListener.onCheckedChanged(this, checked);
        }
    }

    public void setListener(OnCheckedChangeListener listener) {
        this.defaultListener = listener;
    }
}
