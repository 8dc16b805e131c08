/*
 * Extends the leanback vertical grid so that D-pad presses at the grid's edges are handled
 * explicitly. Key handling needs the column count, which setNumColumns keeps in mNumColumns. It
 * also needs the item count, kept in mItemCount by an adapter observer that is registered on
 * setAdapter and on attach, and removed on detach. At an edge the key moves focus to the view
 * named by the matching nextFocus id; when no id is set, it moves the selection inside the grid or
 * consumes the key.
 */
package com.obtazo.swiftlink.mirror.tv.ui.VerticalGridView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class FocusVerticalGridView extends VerticalGridView {


    private final static org.apache.log4j.Logger log = Logger.getLogger(FocusVerticalGridView.class);


    private RecyclerView.AdapterDataObserver mDataObserver;
    private int mNumColumns = 1;
    /**
     * Cached adapter size read by the edge checks. Being atomic, it shows every reader the last
     * value stored by checkItemCount.
     */
    private AtomicInteger mItemCount = new AtomicInteger(0);

    public FocusVerticalGridView(Context context) {
        super(context);
        init();
    }

    public FocusVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FocusVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void checkItemCount(){
        int itemCount = 0;
        RecyclerView.Adapter adapter = getAdapter();
        if(adapter != null){
            itemCount = adapter.getItemCount();
        }
        mItemCount.set(itemCount);
    }


    private void init(){
        // Only events that can change the size are observed: inserts, removals and full changes.
        // Range updates and moves keep the size as it was.
        mDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                checkItemCount();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                checkItemCount();
            }
        };
    }

    /**
     * True for the rightmost column or for the final item, which may end a short row. With 3
     * columns, positions 2 and 5 qualify, and with 7 items so does 6.
     */
    private boolean isLastInRow(int position) {
        if ((position + 1) % mNumColumns == 0) {
            return true;
        }

        if (position == mItemCount.get() - 1) {
            return true;
        }

        return false;
    }

    /**
     * The last row starts at (itemCount - 1) / columns * columns. With 7 items and 3 columns that start
     * is 6, so only position 6 counts.
     */
    private boolean isLastRow(int position) {
        // With no selection or an empty grid there is no last row.
        if (position == -1) {
            return false;
        }
        if (mItemCount.get() == 0) {
            return false;
        }

        if (position >= (mItemCount.get() - 1) / mNumColumns * mNumColumns) {
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Only key-down is handled here. Key-up and other actions go to the default handling
            // at the end.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Without a focused child or a selection there is no position to test edges
                // against.
                if (this.getFocusedChild() == null) {
                    return super.dispatchKeyEvent(event);
                }
                int position = getSelectedPosition();
                if (position == -1) {
                    return super.dispatchKeyEvent(event);
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    // The getNextFocus*Id methods return -1 (View.NO_ID) when no target is set;
                    // every direction below checks for that value.
                    int nextFocusUpId = getNextFocusUpId();
                    // Top row: jump to the configured view. If the id is set but no such view
                    // exists in the window, the key falls through to default handling.
                    if (position < mNumColumns) {
                        if (nextFocusUpId == -1) {
                            return super.dispatchKeyEvent(event);
                        }
                        View nextFocusUpView = getRootView().findViewById(nextFocusUpId);
                        if (nextFocusUpView != null) {
                            nextFocusUpView.requestFocus();
                            return true;
                        }
                    }

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int nextFocusDownId = getNextFocusDownId();

                    // From the last row, Down leaves the grid only through nextFocusDown. An id
                    // that names no view falls through to default handling.
                    if (isLastRow(position)) {
                        if (nextFocusDownId == -1) {
                            return super.dispatchKeyEvent(event);
                        }
                        View nextFocusDownView = getRootView().findViewById(nextFocusDownId);
                        if (nextFocusDownView != null) {
                            nextFocusDownView.requestFocus();
                            return true;
                        }

                    } else {
                        // There is no item directly below, as in a short last row. With 7 items
                        // and 3 columns, Down at 4 selects item 6 and does not let focus leave.
                        if (position + mNumColumns >= mItemCount.get()) {//处理最后一个item下键时，在底部禁止移动，选中，聚焦在最后一个item上
                            setSelectedPositionSmooth(mItemCount.get() - 1);
                            return true;
                        } else {
                            return super.dispatchKeyEvent(event);
                        }
                    }

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Only the first column is handled here; other columns move left by default.
                    if (position % mNumColumns != 0) {
                        return super.dispatchKeyEvent(event);
                    }

                    int nextFocusLeftId = getNextFocusLeftId();
                    // With no left target, Left wraps to the previous item, which is the end of
                    // the row above. At item 0 the key is consumed, so focus stays put.
                    if (nextFocusLeftId == -1) {
                        if (position != 0) {
                            setSelectedPositionSmooth(position - 1);
                        }
                        return true;
                    }
                    View nextFocusLeftView = getRootView().findViewById(nextFocusLeftId);
                    if (nextFocusLeftView != null) {
                        nextFocusLeftView.requestFocus();
                        return true;
                    }

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Only the last item of a row is handled here; other items move right by
                    // default.
                    if (!isLastInRow(position)) {
                        return super.dispatchKeyEvent(event);
                    }
                    int nextFocusRightId = getNextFocusRightId();
                    // With no right target, Right wraps to the first item of the next row. On the
                    // final item the key is consumed.
                    if (nextFocusRightId == -1) {
                        if (position != mItemCount.get() - 1) {
                            setSelectedPositionSmooth(position + 1);
                        }
                        return true;
                    }
                    View nextFocusRightView = getRootView().findViewById(nextFocusRightId);
                    if (nextFocusRightView != null) {
                        nextFocusRightView.requestFocus();
                        return true;
                    }

                }

            }
        }catch (Exception e){
            // Any exception during the edge checks is logged, and the event then goes to default
            // handling below.
            Log.e("FocusVerticalGridView", "dispatchKeyEvent error , message : \n "+Log.getStackTraceString(e));
        }
      return   super.dispatchKeyEvent(event);
    }

    public int getColumnCount() {
        return mNumColumns;
    }


    @Override
    public android.os.Handler getHandler() {
        return super.getHandler();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is removed before it is added again, so repeated attaches never register it
        // twice. RecyclerView throws both on a duplicate registration and on removing an unknown
        // observer, hence the empty catch.
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && mDataObserver != null){
            try {
                adapter.unregisterAdapterDataObserver(mDataObserver);
            } catch (Exception e) {
                // not registered yet
            }
            adapter.registerAdapterDataObserver(mDataObserver);
            // The count is refreshed because the adapter may have changed while detached, when no
            // events were observed.
            checkItemCount();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && mDataObserver != null){
            try {
                adapter.unregisterAdapterDataObserver(mDataObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        // A layout direction change is forwarded only once a layout manager exists; before that
        // the call is dropped.
        if(getLayoutManager() != null) {
            super.onRtlPropertiesChanged(layoutDirection);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Moves the observer from the old adapter to the new one, so only the current adapter
        // updates mItemCount. A null adapter leaves the count at its last value.
        RecyclerView.Adapter oldAdapter = getAdapter();
        if(oldAdapter != null && mDataObserver != null){
            try {
                oldAdapter.unregisterAdapterDataObserver(mDataObserver);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        super.setAdapter(adapter);
        if(adapter != null && mDataObserver != null){
            adapter.registerAdapterDataObserver(mDataObserver);
            checkItemCount();
        }
    }

    /**
     * Keeps mNumColumns in step with the grid. The value must be positive, because the key logic
     * divides by it and takes a remainder with it.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mNumColumns = numColumns;
    }
}
