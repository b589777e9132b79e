/*
 * Each constructor runs init after the superclass has applied the layout attributes, and init
 * takes the font from CustomTextView.regularFont, which loads it once per asset path and caches
 * it.
 */
package com.obnozo.wanasa.customs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText drawn in the app's regular font, the asset "fonts/" + R.string.regular_font.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        init(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The layout editor preview keeps the default font, so asset loading is skipped there.
        if (isInEditMode()) {
            return;
        }
        Typeface typeface = CustomTextView.regularFont(context);
        // Null means the asset could not be read; the default font then stays.
        if (typeface != null) {
            // The style set in the layout, such as bold, is kept.
            setTypeface(typeface, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
        }
    }
}
