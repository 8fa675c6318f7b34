/*
 * Menu options for a Yon, each tied to its label string resource.
 */
package br.com.renretra.yonbike.model;

import br.com.renretra.yonbike.R;

import java.util.ArrayList;

public enum MyYonOptions {

    EDIT_NAME(R.string.yon_options_edit_name),
    DISABLE_ONLINE(R.string.yon_options_disable_tm),
    ENABLE_ONLINE(R.string.yon_options_enable_tm),
    DISABLE_SPY_MODE(R.string.yon_options_disable_spy_mode),
    ENABLE_SPY_MODE(R.string.yon_options_enable_spy_mode),
    SHOW(R.string.yon_options_show),
    HIDE(R.string.yon_options_hide),
    MARKER(R.string.yon_options_marker),
    CREDITS(R.string.yon_options_credits);


    public final int nameStringId;

    private MyYonOptions(int nameStringRes) {
        this.nameStringId = nameStringRes;
    }

    /**
     * Builds the list in display order, with edit name first and marker and credits last. Between
     * them, an active Yon gets at most one toggle: spy mode if its type shows it, otherwise online
     * mode if its type supports it. The toggle offers the opposite of the current state. An
     * inactive Yon gets show or hide instead.
     */
    public static ArrayList<MyYonOptions> getOptionsForYon(Yon yon) {
        ArrayList<MyYonOptions> options = new ArrayList<MyYonOptions>();
        options.add(EDIT_NAME);
        if (yon.isActive()) {
            if (yon.type.shouldDisplaySpyModeOnTracker()) {
                options.add(yon.spyMode ? DISABLE_SPY_MODE : ENABLE_SPY_MODE);
            }else if (yon.type.shouldUpdateShortlyWhenOnlineModeOn()) {
                options.add(yon.isOnlineModeOn() ? DISABLE_ONLINE : ENABLE_ONLINE);
            }
        } else {
            options.add(yon.isHidden() ? SHOW : HIDE);
        }
        options.add(MARKER);
        options.add(CREDITS);
        return options;
    }
}
