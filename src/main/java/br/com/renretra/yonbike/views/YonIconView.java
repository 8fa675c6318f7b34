/*
 * An ImageView that tints its image with the color of the current user's Yon when the view is
 * created outside the layout editor.
 */
package br.com.renretra.yonbike.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;

public class YonIconView extends ImageView {

    public YonIconView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setCurrentYonFilterColor();
        }
    }

    public YonIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setCurrentYonFilterColor();
        }
    }

    public YonIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            setCurrentYonFilterColor();
        }
    }

    public void setCurrentYonFilterColor() {
        // Both the current user and that user's Yon may be null; either one makes yon null.
        Yon yon = User.getCurrent() == null ? null : User.getCurrent().getYon();
        // With no Yon, no filter is set and the image keeps its own colors, unlike YonTextView,
        // which falls back to black.
        if (yon != null) {
            setColorFilter(getContext().getResources().getColor(yon.type.colorRes));
        }
    }
}
