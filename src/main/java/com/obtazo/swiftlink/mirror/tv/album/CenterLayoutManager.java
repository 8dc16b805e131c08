/*
 * A vertical LinearLayoutManager that keeps the target or focused row centred in the RecyclerView.
 * smoothScrollToPosition uses a scroller whose distance is measured between centres, and focus
 * requests scroll the child until its centre meets the list's.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The returned value is the list's centre minus the view's centre, as the scroller negates
        // it. A view at 300..500 in a 1000 px list gives 500 − 400 = 100.
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                int viewCenter = (view.getTop() + view.getBottom()) / 2;
                int recyclerViewCenter = recyclerView.getHeight() / 2;
                return recyclerViewCenter - viewCenter;
            }

            @Override
            protected int getVerticalSnapPreference() {
                // The distance override above ignores snapPreference, so this value has no effect
                // on where the row lands.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        // A positive offset scrolls down: in a 1000 px list a child at 700..900 has centre 800, so
        // it scrolls by 300. It returns false only when the child is already centred, and super is
        // never called.
        int parentCenter = parent.getHeight() / 2;
        int childCenter = (child.getTop() + child.getBottom()) / 2;
        int offset = childCenter - parentCenter;

        if (Math.abs(offset) > 0) {
            if (immediate) {
                parent.scrollBy(0, offset);
            } else {
                parent.smoothScrollBy(0, offset);
            }
            return true;
        }
        return false;
    }
}
