package com.obnozo.wanasa.customs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.obnozo.wanasa.R;

import java.util.HashMap;

/**
 * TextView drawn in the app's regular font, the asset "fonts/" + R.string.regular_font (which
 * differs per language).
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Fonts already read from the assets, by path, so each file is loaded once.
     */
    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    public CustomTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (isInEditMode()) {
            return;
        }
        Typeface typeface = regularFont(context);
        if (typeface != null) {
            // The style (e.g. bold set in the layout) is kept.
            setTypeface(typeface, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * The app's regular font, or null when the asset cannot be read.
     */
    static Typeface regularFont(Context context) {
        String path = "fonts/" + context.getString(R.string.regular_font);
        synchronized (fontCache) {
            Typeface typeface = fontCache.get(path);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                    fontCache.put(path, typeface);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
            return typeface;
        }
    }
}
