/*
 * Builds rounded button backgrounds in code as state lists: a filled style in the theme's accent
 * color and a bordered light style. Also resolves theme color attributes to colors. Both public
 * builders pair a normal shape with a pressed shape, and the pressed shape is also used for the
 * focused and selected states.
 */
package br.com.renretra.yonbike.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import br.com.renretra.yonbike.R;

public class UIHelper {
    public static StateListDrawable createDefaultButtonBackground(Context context) {
        StateListDrawable states = new StateListDrawable();

        GradientDrawable shapeNormal = getDefaultButtonBackground(context, R.attr.colorAccent);
        GradientDrawable shapePressed = getDefaultButtonBackground(context, R.attr.colorPrimaryDark);

        // The first entry matches only when the view is not focused, not pressed and not selected.
        // Any of those states falls through to a later entry and gets the pressed shape, so a
        // focused but unpressed button looks pressed.
        states.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed,
            -android.R.attr.state_selected}, shapeNormal);
        states.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
        states.addState(new int[]{android.R.attr.state_focused}, shapePressed);
        states.addState(new int[]{android.R.attr.state_selected}, shapePressed);

        return states;
    }

    public static StateListDrawable createBorderedButtonBackground(Context context) {
        StateListDrawable states = new StateListDrawable();

        // Only the fill changes between states; both shapes share the accent border.
        GradientDrawable shapeNormal = getBorderedButtonBackground(context, R.color.btn_light_bg, R.attr.colorAccent);
        GradientDrawable shapePressed = getBorderedButtonBackground(context, R.color.btn_light_bg_pressed, R.attr.colorAccent);

        states.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed,
            -android.R.attr.state_selected}, shapeNormal);
        states.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
        states.addState(new int[]{android.R.attr.state_focused}, shapePressed);
        states.addState(new int[]{android.R.attr.state_selected}, shapePressed);

        return states;
    }

    private static GradientDrawable getDefaultButtonBackground(Context context, int colorAttributeId) {
        GradientDrawable shape = new GradientDrawable();

        shape.setColor(getAttributeColor(context, colorAttributeId));
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.default_button_radius));

        return shape;
    }

    private static GradientDrawable getBorderedButtonBackground(Context context, int resId, int borderColorAttributeId) {
        GradientDrawable shape = new GradientDrawable();

        shape.setColor(context.getResources().getColor(resId));
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.default_button_radius));
        // The stroke width is 1 pixel, not dp, so the border looks thinner relative to the button
        // on denser screens.
        shape.setStroke(1, getAttributeColor(context, borderColorAttributeId));

        return shape;
    }

    /**
     * Returns 0 (transparent) when the attribute does not resolve to a color, because 0 is the
     * default passed to getColor.
     */
    public static int getAttributeColor(Context context, int colorAttributeId) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{colorAttributeId});

        int color = a.getColor(0, 0);
        // The TypedArray must be recycled after reading so it can be reused.
        a.recycle();

        return color;
    }

}
