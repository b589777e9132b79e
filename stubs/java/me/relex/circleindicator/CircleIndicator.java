// Small replacement for CircleIndicator (me.relex.circleindicator), written from this app's callers.
package me.relex.circleindicator;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of an androidx ViewPager, the current page's dot standing out.
 */
public class CircleIndicator extends LinearLayout {

    private static final int DEFAULT_SIZE_DP = 5;

    private ViewPager viewPager;
    private int indicatorWidth;
    private int indicatorHeight;
    private int indicatorMargin;
    private int animatorResId;
    private int animatorReverseResId;
    private int selectedBackgroundResId;
    private int unselectedBackgroundResId;
    private int lastPosition = -1;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectDot(position, true);
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (viewPager == null || viewPager.getAdapter() == null) {
                return;
            }
            // Dots are made again only when the number of pages changed.
            if (viewPager.getAdapter().getCount() != getChildCount()) {
                createIndicators();
            }
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet is passed on but never read in this stub, unlike CircleIndicator, which
     * takes its dot sizes, animators and drawables from its layout attributes.
     */
    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = dp(DEFAULT_SIZE_DP);
        indicatorWidth = size;
        indicatorHeight = size;
        indicatorMargin = size;
    }

    /**
     * Sizes (px), the animator played on the dot that becomes current and the one played on the
     * dot it leaves (0: the first one run backwards), and the two dot backgrounds (0: white round
     * dots, the others half transparent).
     */
    public void configureIndicator(int indicatorWidth, int indicatorHeight, int indicatorMargin,
                                   int animatorResId, int animatorReverseResId,
                                   int indicatorBackgroundResId, int indicatorUnselectedBackgroundResId) {
        this.indicatorWidth = indicatorWidth < 0 ? dp(DEFAULT_SIZE_DP) : indicatorWidth;
        this.indicatorHeight = indicatorHeight < 0 ? dp(DEFAULT_SIZE_DP) : indicatorHeight;
        this.indicatorMargin = indicatorMargin < 0 ? dp(DEFAULT_SIZE_DP) : indicatorMargin;
        this.animatorResId = animatorResId;
        this.animatorReverseResId = animatorReverseResId;
        this.selectedBackgroundResId = indicatorBackgroundResId;
        this.unselectedBackgroundResId = indicatorUnselectedBackgroundResId;
        if (viewPager != null) {
            createIndicators();
        }
    }

    /**
     * Shows one dot per page of the pager's adapter and follows its page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        createIndicators();
    }

    /**
     * To register on the pager's adapter: the dots follow a change in its number of pages.
     */
    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    private void createIndicators() {
        removeAllViews();
        lastPosition = -1;
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(indicatorWidth, indicatorHeight);
            params.leftMargin = indicatorMargin;
            params.rightMargin = indicatorMargin;
            addView(dot, params);
            dot.setBackground(makeBackground(false));
        }
        if (count > 0) {
            selectDot(viewPager.getCurrentItem(), false);
        }
    }

    private void selectDot(int position, boolean animate) {
        if (position < 0 || position >= getChildCount() || position == lastPosition) {
            return;
        }
        if (lastPosition >= 0 && lastPosition < getChildCount()) {
            View previous = getChildAt(lastPosition);
            previous.setBackground(makeBackground(false));
            if (animate) {
                play(reverseAnimator(), previous);
            }
        }
        View current = getChildAt(position);
        current.setBackground(makeBackground(true));
        if (animate) {
            play(loadAnimator(animatorResId), current);
        }
        lastPosition = position;
    }

    private Drawable makeBackground(boolean selected) {
        int resId = selected ? selectedBackgroundResId : unselectedBackgroundResId;
        if (resId != 0) {
            Drawable drawable = getContext().getDrawable(resId);
            if (drawable != null) {
                return drawable;
            }
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(selected ? Color.WHITE : Color.argb(128, 255, 255, 255));
        return dot;
    }

    private Animator loadAnimator(int resId) {
        // An animator id of 0 gives no animation in this stub, whereas CircleIndicator falls back
        // to its own scale-and-fade animator.
        if (resId == 0) {
            return null;
        }
        try {
            return AnimatorInflater.loadAnimator(getContext(), resId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The reverse animator, or the forward one run backwards when none was given.
     */
    private Animator reverseAnimator() {
        if (animatorReverseResId != 0) {
            return loadAnimator(animatorReverseResId);
        }
        Animator animator = loadAnimator(animatorResId);
        if (animator != null) {
            animator.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    return Math.abs(1f - input);
                }
            });
        }
        return animator;
    }

    private void play(Animator animator, View target) {
        if (animator == null) {
            return;
        }
        animator.setTarget(target);
        animator.start();
    }

    private int dp(int value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()) + 0.5f);
    }
}
