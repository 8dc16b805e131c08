/*
 * Base pager adapter that, when cyclic and holding more than one real item, adds one extra page at
 * each end so a pager can wrap around. Subclasses supply the real count and build real items.
 * instantiateItem maps padded positions back to real ones before delegating.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class CyclicPagerAdapter extends PagerAdapter {

    private boolean mEnableCyclic = true;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Objects returned by instantiateRealItem must be the Views themselves, matching this cast
        // and the identity check in isViewFromObject.
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public final int getCount() {
        if (mEnableCyclic) {
            int count = getRealCount();
            // For example, 3 real items give 5 pages. With 0 or 1 items no padding is added, since
            // there is nothing to wrap.
            return count > 1 ? count + 2 : count;
        } else {
            return getRealCount();
        }
    }

    public abstract int getRealCount();

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int count = getCount();
        int realCount = getRealCount();
        // Mapping only applies when padded. With realCount 3, pages 0 to 4 map to real items 2, 0,
        // 1, 2, 0, so each end page shows the item from the opposite end.
        if (count != realCount) {
            position--;
            if (position < 0) {
                position = realCount - 1;
            } else if (position == realCount) {
                position = 0;
            }
        }

        return instantiateRealItem(container, position);
    }

    public abstract Object instantiateRealItem(ViewGroup container, int position);

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setEnableCyclic(boolean enableCyclic) {
        this.mEnableCyclic = enableCyclic;
    }

}
