/*
 * ViewPager that works with a CyclicPagerAdapter to wrap around, drive a DotIndicator and
 * auto-advance. setAdapter registers a data observer and, for a padded adapter, starts on page 1.
 * The observer keeps the dot count and auto-play in step with the real item count. When a scroll
 * settles on a padded end page, the page listener posts a silent jump to the matching real page
 * and otherwise updates the dot. Public setCurrentItem calls take real indices and convert them to
 * padded ones. The listener is attached only while the view is in a window, and the observer is
 * dropped on detach.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;

public class CyclicViewPager extends androidx.viewpager.widget.ViewPager {

    /**
     * Each run advances one page and reschedules itself, so the chain continues until auto-play is
     * disabled or stopAutoPlay removes the callback.
     */
    private class AutoPlayRunnable implements Runnable {

        @Override
        public void run() {
            if (mEnableAutoPlay) {
                next();
                postDelayed(this, mAutoPlayInterval);
            }
        }

    }

    private CyclicPagerAdapter mCyclicPagerAdapter;
    private DotIndicator       mDotIndicator;
    private boolean            mEnableAutoPlay    = false;
    private int                mAutoPlayInterval  = 3000;
    private AutoPlayRunnable   mAutoPlayRunnable;

    private DataSetObserver    mDataSetObserver   = new DataSetObserver() {
                                                      @Override
                                                      public void onChanged() {
                                                          final int realCount = getRealCount();
                                                          if (mDotIndicator != null) {
                                                              mDotIndicator.setDotNumber(realCount);
                                                          }

                                                          // Auto-play only makes sense with more than one real
                                                          // page, so it is stopped otherwise.
                                                          if (realCount > 1 && mEnableAutoPlay) {
                                                              startAutoPlay();
                                                          } else {
                                                              stopAutoPlay();
                                                          }
                                                      }
                                                  };

    /**
     * The adapter mDataSetObserver is registered with, or null.
     */
    private PagerAdapter mObservedAdapter;

    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(
                                   int position,
                                   float positionOffset,
                                   int positionOffsetPixels) {
            // Acts only once the scroll has fully settled, which is when the offset in pixels is
            // 0.
            if (positionOffsetPixels == 0) {
                if (mCyclicPagerAdapter != null) {
                    final int count = mCyclicPagerAdapter.getCount();
                    if (count != mCyclicPagerAdapter.getRealCount()) {
                        // For example, with 5 padded pages (3 real), settling on page 0 (a copy of
                        // the last item) jumps to 3, and settling on page 4 (a copy of the first)
                        // jumps to 1. The jump is posted so it runs after this callback, and it
                        // calls super to skip the real-index translation.
                        if (position == 0) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    CyclicViewPager.super.setCurrentItem(count - 2, false);
                                }
                            });
                        } else if (position == count - 1) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    CyclicViewPager.super.setCurrentItem(1, false);
                                }
                            });
                        } else if (mDotIndicator != null) {
                            // On an inner padded page the dot index is the page minus the leading
                            // pad.
                            mDotIndicator.setDotIndex(position - 1);
                        }
                        return;
                    }
                }

                if (mDotIndicator != null) {
                    mDotIndicator.setDotIndex(position);
                }
            }
        }

        public void onPageSelected(int position) {

        }
    };

    public CyclicViewPager(Context context) {
        super(context);
    }

    public CyclicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Prefers the cyclic adapter's unpadded count. With no adapter set it returns 0.
     */
    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        if (mCyclicPagerAdapter != null) {
            return mCyclicPagerAdapter.getRealCount();
        } else {
            return adapter != null ? adapter.getCount() : 0;
        }
    }

    /**
     * Converts a real index to a pager page, returning -1 when out of range so the callers ignore
     * it. For example, with 3 real items padded, real index 0 maps to page 1 and index 2 maps to
     * page 3.
     */
    private int getRealIndex(int position) {
        int count = getRealCount();
        if (position < 0 || position >= count) {
            return -1;
        }

        if (mCyclicPagerAdapter != null) {
            if (mCyclicPagerAdapter.getCount() != mCyclicPagerAdapter.getRealCount()) {
                position++;
            }
        }

        return position;
    }

    private void startAutoPlay() {
        // The null check keeps repeated starts from scheduling a second chain.
        if (mAutoPlayRunnable == null) {
            mAutoPlayRunnable = new AutoPlayRunnable();
            postDelayed(mAutoPlayRunnable, mAutoPlayInterval);
        }
    }

    private void stopAutoPlay() {
        if (mAutoPlayRunnable != null) {
            removeCallbacks(mAutoPlayRunnable);
            mAutoPlayRunnable = null;
        }
    }

    public CyclicPagerAdapter getCyclicPagerAdapter() {
        return mCyclicPagerAdapter;
    }

    /**
     * Moves by padded pages and stops at the last page. Wrapping comes from the listener jump when
     * the scroll settles on a pad.
     */
    public void next() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            int currentItem = getCurrentItem() + 1;
            if (currentItem < adapter.getCount()) {
                super.setCurrentItem(currentItem);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnPageChangeListener(mOnPageChangeListener);

        // The observer is unregistered here; it is registered again only through setAdapter.
        stopObserving();
    }

    /**
     * Takes mDataSetObserver off the adapter it is registered with.
     */
    private void stopObserving() {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
            mObservedAdapter = null;
        }
    }

    public void prev() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            int currentItem = getCurrentItem() - 1;
            if (currentItem >= 0) {
                super.setCurrentItem(currentItem);
            }
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Unregisters from the previous adapter first, so the observer is never attached to two
        // adapters.
        stopObserving();
        mObservedAdapter = adapter;
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);

            if (adapter instanceof CyclicPagerAdapter) {
                mCyclicPagerAdapter = (CyclicPagerAdapter) adapter;
                if (mCyclicPagerAdapter.getRealCount() != mCyclicPagerAdapter.getCount()) {
                    // Page 1 is the first real item when padded. Page 0 is the copy of the last
                    // item.
                    super.setCurrentItem(1);
                }
            }
        }
    }

    /**
     * A new interval takes effect from the next scheduling of the runnable.
     */
    public void setAutoPlayInterval(int autoPlayInterval) {
        mAutoPlayInterval = autoPlayInterval;
    }

    @Override
    public void setCurrentItem(int item) {
        item = getRealIndex(item);
        if (item >= 0) {
            super.setCurrentItem(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        item = getRealIndex(item);
        if (item >= 0) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    public void setDotIndicator(DotIndicator dotIndicator) {
        this.mDotIndicator = dotIndicator;
    }

    public void setEnableAutoPlay(boolean enableAutoPlay) {
        this.mEnableAutoPlay = enableAutoPlay;

        if (enableAutoPlay) {
            // Enabling only stores the flag when there is at most one real page; the data observer
            // starts play later if the count grows.
            if (getRealCount() > 1) {
                startAutoPlay();
            }
        } else {
            stopAutoPlay();
        }
    }

}
