// Small replacement for AndroidSwipeLayout (com.daimajia.swipe), written from this app's callers.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A list adapter of swipeable rows: {@link #generateView} makes a row, {@link #fillValues} binds
 * it each time it is shown. One row is open at a time: opening a row closes the others.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    /* SwipeLayouts of the rows made so far (weakly held: rows dropped by the list go away) */
    private final Set<SwipeLayout> swipeLayouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());

    private final SwipeLayout.SwipeListener singleOpenListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            for (SwipeLayout other : new ArrayList<>(swipeLayouts)) {
                if (other != layout) {
                    other.close(true);
                }
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
        }
    };

    /**
     * Id of the SwipeLayout in the row (the row's root may be it).
     */
    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Makes a new row; it is bound afterwards by {@link #fillValues}.
     */
    public abstract View generateView(int position, ViewGroup parent);

    /**
     * Binds a row, new or reused, to the item at position.
     */
    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
            View found = view.findViewById(getSwipeLayoutResourceId(position));
            if (found instanceof SwipeLayout) {
                SwipeLayout swipeLayout = (SwipeLayout) found;
                swipeLayout.addSwipeListener(singleOpenListener);
                swipeLayouts.add(swipeLayout);
            }
        }
        fillValues(position, view);
        return view;
    }
}
