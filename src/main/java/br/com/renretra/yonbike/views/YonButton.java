/*
 * A Button that loads a semibold font from the app's assets and, when the XML attribute yonColor
 * is true, colors its text with the current user's Yon color through YonTextView's static helper.
 * Every constructor skips both steps in the layout editor, and the context-only constructor has no
 * attributes, so it only sets the font.
 */
package br.com.renretra.yonbike.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import br.com.renretra.yonbike.R;

public class YonButton extends Button {

    public YonButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            setTypeface();
            applyXmlAttributes(attrs);
        }
    }

    public YonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface();
            applyXmlAttributes(attrs);
        }

    }

    public YonButton(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface();
        }
    }

    private void applyXmlAttributes(AttributeSet attrs) {
        // The TypedArray must be released, so recycle sits in finally and runs even if reading
        // fails.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.YonButton, 0, 0);
        try {
            // The default is false, so the color is applied only when a layout sets the attribute
            // to true.
            boolean yonColor = a.getBoolean(R.styleable.YonButton_yonColor, false);
            if (yonColor) {
                setCurrentYonTextColor();
            }
        } finally {
            a.recycle();
        }
    }

    public void setCurrentYonTextColor() {
        YonTextView.setCurrentYonTextColor(this);
    }

    public void setTypeface() {
        // The font file name comes from YonTextView, and each call creates a new Typeface from the
        // assets.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), YonTextView.FONT_OMNES_SEMI));
    }
}
