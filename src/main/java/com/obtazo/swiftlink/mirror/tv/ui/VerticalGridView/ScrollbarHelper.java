/*
 * Connects an ExternalScrollbar to a FocusVerticalGridView through a scroll listener. While the
 * grid scrolls, the bar is sized and moved to the selected item; when scrolling stops, the bar is
 * told to fade out. Each call to attach adds another listener.
 */
package com.obtazo.swiftlink.mirror.tv.ui.VerticalGridView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollbarHelper {

    public static void attach(FocusVerticalGridView gridView, ExternalScrollbar scrollbar) {

        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    scrollbar.hide();
                }else{
                    updateScrollbar();
                }

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateScrollbar();
            }

            private void updateScrollbar(){
                RecyclerView.Adapter adapter = gridView.getAdapter();
                RecyclerView.LayoutManager layoutManager = gridView.getLayoutManager();
                if (adapter == null || layoutManager == null) {
                    scrollbar.updateScroll(-1);
                    return;
                }
                int totalCount = adapter.getItemCount();
                // The number of laid-out children is used as the count of items that fit on one
                // screen.
                int firstScreenCount = layoutManager.getChildCount();
                int selectedIndex = gridView.getSelectedPosition();
                // When everything fits, -1 fails updateScroll's range check, so the bar is left as
                // it is.
                if (totalCount <= 0 || firstScreenCount >= totalCount) {
                    scrollbar.updateScroll(-1);
                    return;
                }
                // The counts must be stored before updateScroll runs, because updateScroll reads
                // them.
                scrollbar.setThumbRatio(firstScreenCount,totalCount);
                scrollbar.updateScroll(selectedIndex);
            }
        });


    }
}
