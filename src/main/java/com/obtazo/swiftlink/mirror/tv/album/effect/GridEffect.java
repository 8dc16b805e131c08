/*
 * Reveals the next photo in random square cells. onPrepareEffect divides the view into 10dp cells,
 * clipping the last row and column at the edges. It also works out how many cells each step must
 * add. Each call to getPath moves that many random cells from mRectList into mPath. Because the
 * path keeps its earlier cells, the revealed area grows with every step until the list is empty.
 */
package com.obtazo.swiftlink.mirror.tv.album.effect;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;

import com.obtazo.swiftlink.mirror.tv.album.effect.base.DrawPathStepEffect;
import com.obtazo.swiftlink.mirror.tv.album.effect.base.EffectBase;
import com.obtazo.swiftlink.mirror.tv.album.effect.view.EffectImageView;

import java.util.ArrayList;
import java.util.List;

public class GridEffect extends DrawPathStepEffect {

    private final int GRID_LENGTH_DP = 10;
    private int mGridStep;
    private List<RectF> mRectList = new ArrayList<>();
    private Path mPath;

    public GridEffect(Context context, EffectImageView foreground, EffectImageView background, EffectBase.OnEffectChangeListener listener) {
        super(context, foreground, background, listener);
    }

    @Override
    protected void onPrepareEffect() {
        super.onPrepareEffect();
        // Clearing the list and starting a new Path makes each run begin from a fully covered
        // photo.
        mRectList.clear();
        mPath = new Path();

        // compute grid count and create grid rectF
        int gridLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRID_LENGTH_DP, mContext.getResources().getDisplayMetrics());
        // The ceiling adds a partial column for any leftover width. For example, 1920px with 20px
        // cells gives 96 columns, and 1930px gives 97.
        int gridColumn = (int) Math.ceil(1f * mTotalWidth / gridLen);
        int gridRow = (int) Math.ceil(1f * mTotalHeight / gridLen);
        for (int i = 0; i < gridRow; i++) {
            for (int j = 0; j < gridColumn; j++) {
                RectF rect = new RectF();
                rect.left = gridLen * j;
                rect.right = Math.min(rect.left + gridLen, mTotalWidth);
                rect.top = gridLen * i;
                rect.bottom = Math.min(rect.top + gridLen, mTotalHeight);
                mRectList.add(rect);
            }
        }

        // This rounds up so every cell fits within getStepTotal steps. For example, 5184 cells
        // over 50 steps gives 104 per step, and the last step gets fewer.
        mGridStep = (int) Math.ceil(1f * mRectList.size() / getStepTotal());
    }

    @Override
    protected Path getPath(int stepIndex, int stepTotal) {
        // The isEmpty check stops the loop once every cell has been used, so later steps return
        // the full path unchanged.
        for (int i = 0; i < mGridStep && !mRectList.isEmpty(); i++) {
            int index = mRandom.nextInt(mRectList.size());
            mPath.addRect(mRectList.remove(index), Path.Direction.CW);
        }

        return mPath;
    }
}
