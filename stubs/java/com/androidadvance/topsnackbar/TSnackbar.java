// Small replacement for TSnackbar (com.androidadvance.topsnackbar), written from this app's
// callers.
package com.androidadvance.topsnackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A snackbar that slides in at the top of the content: a horizontal LinearLayout
 * ({@link #getView()}) holding the message TextView, whose id is {@code snackbar_text} (the id the
 * Material library declares, shared by every R class of the app), and an action button. It hides
 * itself after its duration, unless that is {@link #LENGTH_INDEFINITE}.
 */
public final class TSnackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_LONG = 0;

    private static final long LONG_DURATION_MS = 2750;
    private static final long ANIMATION_DURATION_MS = 250;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView messageView;
    private final Button actionView;
    private final int duration;
    private boolean shown;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.parseColor("#323232"));
        int padding = dp(context, 12);
        view.setPadding(dp(context, 16), padding, dp(context, 8), padding);
        view.setClickable(true);

        messageView = new TextView(context);
        messageView.setId(com.google.android.material.R.id.snackbar_text);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setMaxLines(3);
        messageView.setText(text);
        view.addView(messageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        actionView = new Button(context);
        actionView.setBackgroundColor(Color.TRANSPARENT);
        actionView.setAllCaps(true);
        actionView.setVisibility(View.GONE);
        view.addView(actionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A snackbar for the window content that holds view, with {@link #LENGTH_LONG} or
     * {@link #LENGTH_INDEFINITE}.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new TSnackbar(parent, text, duration);
    }

    /**
     * The content frame (android.R.id.content) above the view, else the outermost FrameLayout
     * met on the way up.
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }

    /**
     * The snackbar's layout, a horizontal LinearLayout.
     */
    public View getView() {
        return view;
    }

    /**
     * Shows an action button; tapping it runs listener and hides the snackbar.
     */
    public TSnackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (text == null || text.length() == 0 || listener == null) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(text);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dismiss();
                }
            });
        }
        return this;
    }

    public TSnackbar setActionTextColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    /**
     * Slides the snackbar in at the top of the content.
     */
    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(-dp(view.getContext(), 48));
        view.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION_MS).setListener(null).start();
        view.removeCallbacks(hideRunnable);
        if (duration != LENGTH_INDEFINITE) {
            view.postDelayed(hideRunnable, duration > 0 ? duration : LONG_DURATION_MS);
        }
    }

    /**
     * Slides the snackbar out and removes it.
     */
    public void dismiss() {
        if (!shown) {
            return;
        }
        shown = false;
        view.removeCallbacks(hideRunnable);
        view.animate().cancel();
        view.animate().alpha(0f).translationY(-view.getHeight()).setDuration(ANIMATION_DURATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        // Shown again meanwhile: stays.
                        if (!shown && view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }
                }).start();
    }

    /**
     * True from {@link #show()} until the snackbar is dismissed or its time is up.
     */
    public boolean isShown() {
        return shown;
    }

    private static int dp(Context context, int value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
