// Small replacement for CardStackView 1.x (com.yuyakaido.android.cardstackview), written from this
// app's callers.
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.yuyakaido.android.cardstackview.internal.CardContainerView;

import java.util.LinkedList;

/**
 * A deck of the adapter's views: the card at {@link #getTopIndex()} lies on top with the next ones
 * peeking out below it. The top card is swiped away by dragging it past a threshold or by
 * {@link #swipe(SwipeDirection, AnimatorSet)}; {@link #reverse()} brings the last swiped card back.
 * Every step is reported to the {@link CardEventListener}.
 */
public class CardStackView extends FrameLayout {

    /**
     * Events of the stack.
     */
    public interface CardEventListener {
        /**
         * The top card is being dragged; percentages run from -1 to 1 (left/up negative).
         */
        void onCardDragging(float percentX, float percentY);

        /**
         * A card left the stack; {@link #getTopIndex()} already points at the next one.
         */
        void onCardSwiped(SwipeDirection direction);

        /**
         * The last swiped card is back on top.
         */
        void onCardReversed();

        /**
         * A dragged card was let go short of the threshold and went back to its place.
         */
        void onCardMovedToOrigin();

        /**
         * The top card was tapped; index is its adapter position.
         */
        void onCardClicked(int index);
    }

    /* Cards laid out at once: the top one and the two peeking below it */
    private static final int VISIBLE_COUNT = 3;
    /* Drag, as a percentage (see CardContainerView), past which a released card is swiped away */
    private static final float SWIPE_THRESHOLD = 0.75f;
    /* Each lower card is this much smaller and this many dp lower than the one above it */
    private static final float SCALE_DIFF = 0.02f;
    private static final float TRANSLATION_DIFF_DP = 12f;
    private static final long ANIMATION_DURATION = 300;

    private ArrayAdapter<?> adapter;
    private CardEventListener cardEventListener;
    /* Containers of the laid out cards, the top one first */
    private final LinkedList<CardContainerView> containers = new LinkedList<>();
    private int topIndex = 0;
    /* Direction of the last swipe, kept until it is reversed or the cards are laid out anew */
    private SwipeDirection lastSwipeDirection;
    private boolean animating = false;
    /* Bumped whenever the cards are laid out anew, so an animation begun before ends quietly */
    private int generation = 0;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            initialize();
        }

        @Override
        public void onInvalidated() {
            initialize();
        }
    };

    private final CardContainerView.ContainerEventListener containerEventListener =
            new CardContainerView.ContainerEventListener() {
                @Override
                public void onContainerDragging(float percentX, float percentY) {
                    if (cardEventListener != null) {
                        cardEventListener.onCardDragging(percentX, percentY);
                    }
                }

                @Override
                public void onContainerReleased(float percentX, float percentY) {
                    SwipeDirection direction = null;
                    if (Math.abs(percentX) >= SWIPE_THRESHOLD || Math.abs(percentY) >= SWIPE_THRESHOLD) {
                        if (Math.abs(percentX) >= Math.abs(percentY)) {
                            direction = percentX < 0 ? SwipeDirection.Left : SwipeDirection.Right;
                        } else {
                            direction = percentY < 0 ? SwipeDirection.Top : SwipeDirection.Bottom;
                        }
                    }
                    if (direction == null) {
                        moveToOrigin();
                    } else {
                        swipeOut(direction);
                    }
                }

                @Override
                public void onContainerClicked() {
                    if (cardEventListener != null) {
                        cardEventListener.onCardClicked(topIndex);
                    }
                }
            };

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lays out the new adapter's cards from its first one.
     */
    public void setAdapter(ArrayAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        topIndex = 0;
        initialize();
    }

    public void setCardEventListener(CardEventListener listener) {
        this.cardEventListener = listener;
    }

    /**
     * Adapter position of the card on top; equals the count once every card has been swiped.
     */
    public int getTopIndex() {
        return topIndex;
    }

    /**
     * Container of the card on top, or null when no card is left.
     */
    public CardContainerView getTopView() {
        return containers.isEmpty() ? null : containers.getFirst();
    }

    /**
     * Plays the given animation (built on {@link #getTopView()}) and then takes the top card away
     * as swiped in that direction. An animation without children swipes at once.
     */
    public void swipe(final SwipeDirection direction, final AnimatorSet animatorSet) {
        if (animating || containers.isEmpty()) {
            return;
        }
        animating = true;
        containers.getFirst().setDraggable(false);
        if (animatorSet == null || animatorSet.getChildAnimations().isEmpty()) {
            executePostSwipe(direction);
            return;
        }
        final int started = generation;
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSet.removeListener(this);
                if (started == generation) {
                    executePostSwipe(direction);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Brings the last swiped card back on top, sliding in from where it left. Only the last swipe
     * can be reversed, and none after the cards were laid out anew.
     */
    public void reverse() {
        if (animating || adapter == null || lastSwipeDirection == null || topIndex <= 0
                || topIndex - 1 >= adapter.getCount()) {
            return;
        }
        SwipeDirection direction = lastSwipeDirection;
        lastSwipeDirection = null;
        animating = true;

        topIndex--;
        final CardContainerView container = createContainer(topIndex);
        addView(container);
        containers.addFirst(container);
        if (containers.size() > VISIBLE_COUNT) {
            removeView(containers.removeLast());
        }
        updateStack();
        container.setDraggable(false);

        float outX = 0f;
        float outY = 0f;
        switch (direction) {
            case Left:
                outX = -2f * getWidth();
                break;
            case Right:
                outX = 2f * getWidth();
                break;
            case Top:
                outY = -2f * getHeight();
                break;
            case Bottom:
                outY = 2f * getHeight();
                break;
        }
        container.setTranslationX(outX);
        container.setTranslationY(outY);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(container,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, outX, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, outY, 0f));
        animator.setDuration(ANIMATION_DURATION);
        final int started = generation;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (started != generation) {
                    return;
                }
                animating = false;
                updateStack();
                if (cardEventListener != null) {
                    cardEventListener.onCardReversed();
                }
            }
        });
        animator.start();
    }

    /**
     * Lays out the cards from {@link #topIndex} again (new adapter or changed data).
     */
    private void initialize() {
        generation++;
        removeAllViews();
        containers.clear();
        lastSwipeDirection = null;
        animating = false;
        if (adapter == null) {
            return;
        }
        topIndex = Math.min(topIndex, adapter.getCount());
        for (int i = 0; i < VISIBLE_COUNT && topIndex + i < adapter.getCount(); i++) {
            containers.add(createContainer(topIndex + i));
        }
        // Added bottom first, so the top card is drawn last.
        for (int i = containers.size() - 1; i >= 0; i--) {
            addView(containers.get(i));
        }
        updateStack();
    }

    private CardContainerView createContainer(int index) {
        CardContainerView container = new CardContainerView(getContext());
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.setContainerEventListener(containerEventListener);
        container.addView(adapter.getView(index, null, container));
        return container;
    }

    /**
     * Puts every card at its place in the deck; only the top one may be dragged.
     */
    private void updateStack() {
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TRANSLATION_DIFF_DP,
                getResources().getDisplayMetrics());
        for (int i = 0; i < containers.size(); i++) {
            CardContainerView container = containers.get(i);
            float scale = 1f - i * SCALE_DIFF;
            container.setTranslationX(0f);
            container.setTranslationY(i * step);
            container.setRotation(0f);
            container.setScaleX(scale);
            container.setScaleY(scale);
            container.setDraggable(i == 0 && !animating);
        }
    }

    /**
     * Takes the top card away and lays out the next one at the bottom of the deck.
     */
    private void executePostSwipe(SwipeDirection direction) {
        if (!containers.isEmpty()) {
            removeView(containers.removeFirst());
        }
        topIndex++;
        lastSwipeDirection = direction;
        int next = topIndex + containers.size();
        if (adapter != null && next < adapter.getCount()) {
            CardContainerView container = createContainer(next);
            containers.addLast(container);
            addView(container, 0);
        }
        animating = false;
        updateStack();
        if (cardEventListener != null) {
            cardEventListener.onCardSwiped(direction);
        }
    }

    /**
     * A released card past the threshold flies off the screen the way it was dragged.
     */
    private void swipeOut(final SwipeDirection direction) {
        CardContainerView top = getTopView();
        if (top == null || animating) {
            return;
        }
        animating = true;
        top.setDraggable(false);
        float toX = top.getTranslationX();
        float toY = top.getTranslationY();
        switch (direction) {
            case Left:
                toX = -2f * getWidth();
                break;
            case Right:
                toX = 2f * getWidth();
                break;
            case Top:
                toY = -2f * getHeight();
                break;
            case Bottom:
                toY = 2f * getHeight();
                break;
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(top,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, toX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, toY));
        animator.setDuration(ANIMATION_DURATION);
        final int started = generation;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (started == generation) {
                    executePostSwipe(direction);
                }
            }
        });
        animator.start();
    }

    /**
     * A released card short of the threshold goes back to its place.
     */
    private void moveToOrigin() {
        CardContainerView top = getTopView();
        if (top == null || animating) {
            return;
        }
        animating = true;
        top.setDraggable(false);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(top,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f),
                PropertyValuesHolder.ofFloat(View.ROTATION, 0f));
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new OvershootInterpolator(1f));
        final int started = generation;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (started != generation) {
                    return;
                }
                animating = false;
                updateStack();
                if (cardEventListener != null) {
                    cardEventListener.onCardMovedToOrigin();
                }
            }
        });
        animator.start();
    }
}
