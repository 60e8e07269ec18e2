/*
 * A TextView that, when built from XML, reads a font file name from the first attribute of its
 * MyTextViewStyle styleable and applies the typeface loaded from assets/fonts/ under that name;
 * when built in code, or when no font is set, it keeps the default typeface.
 */
package com.obtevo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.R;

public class MyTextViewStyle extends TextView {

    public MyTextViewStyle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(attrs);
    }

    public MyTextViewStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(attrs);
    }

    public MyTextViewStyle(Context context) {
        super(context);
        applyCustomFont(null);
    }

    private void applyCustomFont(AttributeSet attrs) {
        // check for custom font name
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MyTextViewStyle);
            String customFont = typedArray.getString(0);
            if (customFont != null) {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + customFont);
                setTypeface(typeface);
            }
            // recycle returns the TypedArray for reuse and must come after the last read.
            typedArray.recycle();
        }
    }

}
