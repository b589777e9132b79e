// Small replacement for AndroidSwipeLayout (com.daimajia.swipe), written from this app's callers.
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A row whose last child (the surface) slides sideways on a horizontal drag to reveal the other
 * children (the bottom views) at its edges. A bottom view is tied to an edge by
 * {@link #addDrag(DragEdge, View)}, or else by its layout_gravity (left/start: left edge, otherwise
 * right edge). Bottom views must be direct children of the layout.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * LayDown: the bottom view lies still under the surface; PullOut: it is pulled in beside it.
     */
    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * The edge a bottom view is revealed at.
     */
    public enum DragEdge {
        Left, Right
    }

    /**
     * Told when the row has settled open or closed.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private static final long SETTLE_DURATION = 200;

    private final Map<DragEdge, View> dragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    /* Horizontal offset of the surface: positive shows the left bottom view, negative the right one */
    private int offset = 0;
    private ValueAnimator settleAnimator;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Ties a bottom view to the edge it is revealed at.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        if (child == null) {
            dragEdges.remove(dragEdge);
        } else {
            // A view belongs to one edge only.
            for (DragEdge edge : DragEdge.values()) {
                if (dragEdges.get(edge) == child) {
                    dragEdges.remove(edge);
                }
            }
            dragEdges.put(dragEdge, child);
        }
        requestLayout();
    }

    public void setShowMode(ShowMode mode) {
        this.showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        if (listener != null && !swipeListeners.contains(listener)) {
            swipeListeners.add(listener);
        }
    }

    /**
     * Slides the surface back over the bottom views, animated when smooth is true.
     */
    public void close(boolean smooth) {
        if (smooth) {
            settleTo(0);
        } else {
            cancelSettle();
            boolean wasOpen = offset != 0;
            setOffset(0);
            if (wasOpen) {
                dispatch(false);
            }
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * The bottom view of an edge: the one added for it, else the first other child whose gravity
     * points at it.
     */
    private View getBottomView(DragEdge edge) {
        View view = dragEdges.get(edge);
        if (view != null) {
            return view.getParent() == this && view.getVisibility() != GONE ? view : null;
        }
        View surface = getSurfaceView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == surface || child.getVisibility() == GONE || dragEdges.containsValue(child)) {
                continue;
            }
            if (edgeOfGravity(child) == edge) {
                return child;
            }
        }
        return null;
    }

    private DragEdge edgeOfGravity(View child) {
        int gravity = Gravity.NO_GRAVITY;
        if (child.getLayoutParams() instanceof LayoutParams) {
            gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        }
        if (gravity == -1) {
            gravity = Gravity.NO_GRAVITY;
        }
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        return (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? DragEdge.Left : DragEdge.Right;
    }

    private int widthOf(View view) {
        return view == null ? 0 : view.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The offset may no longer fit a bottom view whose width changed.
        offset = clampOffset(offset);
        placeChildren();
    }

    /**
     * Lays the surface at the offset and the bottom views at their edges.
     */
    private void placeChildren() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int innerWidth = getWidth() - paddingLeft - getPaddingRight();
        int surfaceLeft = paddingLeft + offset;
        surface.layout(surfaceLeft, paddingTop, surfaceLeft + surface.getMeasuredWidth(),
                paddingTop + surface.getMeasuredHeight());

        View leftView = getBottomView(DragEdge.Left);
        if (leftView != null) {
            int l = showMode == ShowMode.PullOut ? surfaceLeft - leftView.getMeasuredWidth() : paddingLeft;
            leftView.layout(l, paddingTop, l + leftView.getMeasuredWidth(), paddingTop + leftView.getMeasuredHeight());
        }
        View rightView = getBottomView(DragEdge.Right);
        if (rightView != null) {
            int l = showMode == ShowMode.PullOut ? surfaceLeft + surface.getMeasuredWidth()
                    : paddingLeft + innerWidth - rightView.getMeasuredWidth();
            rightView.layout(l, paddingTop, l + rightView.getMeasuredWidth(), paddingTop + rightView.getMeasuredHeight());
        }
        // Only the bottom view being revealed shows, so one lying under the surface on the other
        // side never shows through it.
        if (leftView != null) {
            leftView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        if (rightView != null) {
            rightView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    private int clampOffset(int value) {
        int max = widthOf(getBottomView(DragEdge.Left));
        int min = -widthOf(getBottomView(DragEdge.Right));
        return Math.max(min, Math.min(max, value));
    }

    private void setOffset(int value) {
        offset = clampOffset(value);
        placeChildren();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(ev);
                }
                if (dragging) {
                    setOffset(downOffset + (int) (ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset != 0) {
                    // A tap on an open row closes it.
                    settleTo(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        cancelSettle();
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        dragging = false;
    }

    /**
     * A mainly horizontal move past the touch slop, toward an edge that has a bottom view (or back
     * from an open one), starts a drag.
     */
    private boolean checkStartDrag(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (clampOffset(downOffset + (int) dx) == downOffset) {
            return false;
        }
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * After a drag the row opens when more than half of the bottom view shows, else it closes.
     */
    private void settle() {
        View revealed = offset > 0 ? getBottomView(DragEdge.Left) : getBottomView(DragEdge.Right);
        int width = widthOf(revealed);
        if (offset != 0 && width > 0 && Math.abs(offset) * 2 > width) {
            settleTo(offset > 0 ? width : -width);
        } else {
            settleTo(0);
        }
    }

    private void settleTo(final int target) {
        cancelSettle();
        if (offset == target) {
            dispatch(target != 0);
            return;
        }
        settleAnimator = ValueAnimator.ofInt(offset, target);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    dispatch(target != 0);
                }
            }
        });
        settleAnimator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }

    private void dispatch(boolean open) {
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (open) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }
}
