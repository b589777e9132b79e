// Small replacement for CardStackView 1.x (com.yuyakaido.android.cardstackview), written from this
// app's callers.
package com.yuyakaido.android.cardstackview;

/**
 * The way a card left the stack.
 */
public enum SwipeDirection {
    Left, Right, Top, Bottom
}
