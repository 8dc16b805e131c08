/*
 * Gives each RecyclerView item margins on all four sides. The first item's leading margin and the
 * last item's trailing margin along the scroll axis are replaced with separate edge gaps. The
 * constructors fix the orientation and the gaps. The shortest one reuses that axis's ordinary gap
 * as both edge gaps. getItemOffsets compares the adapter position against 0 and the item count
 * each time offsets are requested.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing around list items, with separate spacing for the first and last item.
 */
public class SpacesItemDecoration extends DividerItemDecoration {
    private int mItemSpacesHorizontal;
    private int mItemSpacesVertical;
    private int mFirstItemSpace;
    private int mLastItemSpace;
    private boolean isVertical;

    /**
     * Always vertical, so the edge gaps apply to the top of the first item and the bottom of the
     * last item.
     */
    public SpacesItemDecoration(Context context, int verticalGap, int horizontalGap, int firstItemGap, int lastItemGap) {
        super(context, DividerItemDecoration.VERTICAL);
        this.mItemSpacesVertical = verticalGap;
        this.mItemSpacesHorizontal = horizontalGap;
        this.mLastItemSpace = lastItemGap;
        this.mFirstItemSpace = firstItemGap;
        this.isVertical = true;
    }

    public SpacesItemDecoration(Context context, int verticalGap, int horizontalGap, int firstItemGap, int lastItemGap, boolean isVertical) {
        super(context, isVertical ? DividerItemDecoration.VERTICAL : DividerItemDecoration.HORIZONTAL);
        this.mItemSpacesVertical = verticalGap;
        this.mItemSpacesHorizontal = horizontalGap;
        this.mLastItemSpace = lastItemGap;
        this.mFirstItemSpace = firstItemGap;
        this.isVertical = isVertical;
    }

    /**
     * The edge gaps equal the gap along the chosen axis, so first and last items get the same
     * margins as the others.
     */
    public SpacesItemDecoration(Context context, int verticalGap, int horizontalGap, boolean isVertical) {
        super(context, isVertical ? DividerItemDecoration.VERTICAL : DividerItemDecoration.HORIZONTAL);
        this.mItemSpacesVertical = verticalGap;
        this.mItemSpacesHorizontal = horizontalGap;
        if (isVertical) {
            mFirstItemSpace = verticalGap;
            mLastItemSpace = verticalGap;
        } else {
            mFirstItemSpace = horizontalGap;
            mLastItemSpace = horizontalGap;
        }
        this.isVertical = isVertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mItemSpacesHorizontal;
        outRect.right = mItemSpacesHorizontal;
        outRect.bottom = mItemSpacesVertical;
        outRect.top = mItemSpacesVertical;
        if (isVertical) {
            // A list with a single item matches both checks, so it gets both edge gaps.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = mFirstItemSpace;
            }
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = mLastItemSpace;
            }
        } else {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = mFirstItemSpace;
            }
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = mLastItemSpace;
            }
        }
    }
}
