// Small replacement for CardStackView 1.x (com.yuyakaido.android.cardstackview), written from this
// app's callers.
package com.yuyakaido.android.cardstackview.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one card of the stack. The top one follows the finger and tells its listener how far it
 * was dragged, when it is let go and when it is tapped.
 */
public class CardContainerView extends FrameLayout {

    /**
     * What the stack hears from its top card. Percentages run from -1 to 1 (left/up negative).
     */
    public interface ContainerEventListener {
        void onContainerDragging(float percentX, float percentY);

        void onContainerReleased(float percentX, float percentY);

        void onContainerClicked();
    }

    /* Largest tilt, in degrees, reached when the card is dragged a full width sideways */
    private static final float MAX_ROTATION = 20f;

    private final int touchSlop;
    private ContainerEventListener containerEventListener;
    private boolean draggable;
    private boolean dragging;
    private float downRawX;
    private float downRawY;

    public CardContainerView(Context context) {
        this(context, null);
    }

    public CardContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContainerEventListener(ContainerEventListener listener) {
        this.containerEventListener = listener;
    }

    /**
     * Only the top card may be dragged, and not while it is being animated.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
        if (!draggable) {
            dragging = false;
        }
    }

    /**
     * Drag across the width as -1..1 (the card's width being half the way).
     */
    public float getPercentX() {
        return getWidth() == 0 ? 0f : clamp(2f * getTranslationX() / getWidth());
    }

    public float getPercentY() {
        return getHeight() == 0 ? 0f : clamp(2f * getTranslationY() / getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!draggable) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // The card takes the gesture from its content once the finger has really moved.
                if (Math.hypot(ev.getRawX() - downRawX, ev.getRawY() - downRawY) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!draggable) {
            return false;
        }
        float dx = ev.getRawX() - downRawX;
        float dy = ev.getRawY() - downRawY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    setTranslationX(dx);
                    setTranslationY(dy);
                    setRotation(getWidth() == 0 ? 0f : MAX_ROTATION * dx / getWidth());
                    if (containerEventListener != null) {
                        containerEventListener.onContainerDragging(getPercentX(), getPercentY());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (containerEventListener != null) {
                        containerEventListener.onContainerReleased(getPercentX(), getPercentY());
                    }
                } else if (containerEventListener != null) {
                    containerEventListener.onContainerClicked();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A cancelled drag never swipes: the card goes back to its place.
                    if (containerEventListener != null) {
                        containerEventListener.onContainerReleased(0f, 0f);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
