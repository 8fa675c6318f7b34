/*
 * A TextView that picks one of four asset fonts by an integer code and can color its text with the
 * current user's Yon color. When inflated from XML it reads fontFace (default 2, the regular Omnes
 * font) and yonTextColor. The context-only constructor only sets the default font. The static
 * color method and the font name constants are shared with other views, so YonButton follows the
 * same color and font rules.
 */
package br.com.renretra.yonbike.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;

public class YonTextView extends TextView {
    /**
     * Declared in the same order as codes 0 to 3 in setTypeface.
     */
    public static final String FONT_ANAHEIM_REGULAR = "Anaheim-Regular.ttf";
    public static final String FONT_OMNES_BOLD = "Omnes-Bold.ttf";
    public static final String FONT_OMNES_REGULAR = "Omnes-Regular.ttf";
    public static final String FONT_OMNES_SEMI = "Omnes-Semibold.ttf";

    public YonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyXmlAttributes(attrs);
        }
    }

    public YonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyXmlAttributes(attrs);
        }
    }

    public YonTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setTypeface(2);
        }
    }

    private void applyXmlAttributes(AttributeSet attrs) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.YonTextView, 0, 0);
        try {
            boolean yonColor = a.getBoolean(R.styleable.YonTextView_yonTextColor, false);
            if (yonColor) {
                setCurrentYonTextColor();
            }
            // A layout without fontFace gets code 2, the same font the context-only constructor
            // uses.
            setTypeface(a.getInteger(R.styleable.YonTextView_fontFace, 2));
        } catch (Exception e) {
            // The exception is printed and swallowed, so a failed attribute read or font load
            // leaves the earlier typeface in place; recycle still runs.
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    public void setCurrentYonTextColor() {
        setCurrentYonTextColor(this);
    }

    public static void setCurrentYonTextColor(TextView textView) {
        Yon yon = User.getCurrent() == null ? null : User.getCurrent().getYon();
        // With no user or no Yon the text turns black, so views always get a definite color.
        int textColor = yon == null ?  Color.BLACK : yon.getColor(textView.getContext());
        textView.setTextColor(textColor);
    }

    public void setTypeface(int code) {
        String font = null;
        // Each code picks a font file; for example, code 3 gives the semibold Omnes font that
        // YonButton uses.
        switch (code) {
            case 0:
                font = FONT_ANAHEIM_REGULAR;
                break;
            case 1:
                font = FONT_OMNES_BOLD;
                break;
            case 2:
                font = FONT_OMNES_REGULAR;
                break;
            case 3:
                font = FONT_OMNES_SEMI;
                break;
        }
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), font));
    }
}
