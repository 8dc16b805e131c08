/*
 * On each touch, rebuilds the content rectangle from the content view's current position and size
 * shifted by the margin, then either lets the touch through or hands the dialog a rewritten copy
 * so it can react to a touch outside.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A touch listener that lets touches inside the dialog content view through
 * and forwards touches outside of it to the dialog.
 */
public class OutsideTouchListener implements View.OnTouchListener {

    final private Dialog dialog;
    final private int left;
    final private int top;
    final private int touchSlop;

    public OutsideTouchListener(
            Dialog dialog,
            Rect contentMargin
    ) {
        this.dialog = dialog;
        left = contentMargin.left;
        top = contentMargin.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View contentView = v.findViewById(android.R.id.content);
        int startX = contentView.getLeft() + left;
        int endX = startX + contentView.getWidth();
        int startY = contentView.getTop() + top;
        int endY = startY + contentView.getHeight();
        // E.g. content at (0,0) sized 400x300 with margin left 40 and top 60 gives the rectangle
        // (40,60)-(440,360); a touch at (20,100) falls outside it.
        RectF hitRect = new RectF(startX, startY, endX, endY);
        if (hitRect.contains(event.getX(), event.getY())) {
            return false;
        } else {
            // Only the copy is changed, never the original event; an UP becomes ACTION_OUTSIDE,
            // and other actions keep theirs.
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                cancelEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Below API 28, deliver the event as ACTION_DOWN placed outside the window bounds.
                cancelEvent.setAction(MotionEvent.ACTION_DOWN);
                // With a slop of 16 the point is (-17,-17), one pixel past the bounds widened by
                // the slop.
                cancelEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
            }
            v.performClick();
            boolean handled = dialog.onTouchEvent(cancelEvent);
            // Recycled because obtain takes the copy from the shared pool; the dialog's result
            // becomes this listener's result.
            cancelEvent.recycle();
            return handled;
        }
    }
}
