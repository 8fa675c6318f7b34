/*
 * A SwitchCompat whose checked state is not changed by saved view state: it reads the current
 * state before the superclass restores, then puts it back.
 */
package br.com.renretra.yonbike.views;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

public class StateIgnoreSwitch extends SwitchCompat {
    public StateIgnoreSwitch(Context context) {
        super(context);
    }

    public StateIgnoreSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateIgnoreSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Keeps the current checked state instead of the restored one
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        boolean active = this.isChecked();
        super.onRestoreInstanceState(state);
        // Must come after super.onRestoreInstanceState, which can apply the saved checked value;
        // writing active back overrides it.
        this.setChecked(active);
    }
}
