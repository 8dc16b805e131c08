/*
 * Shows four mirror-quality choices as selectable OptionItem views and reports a user's pick to a
 * host that implements OnQualityChangeListener. The current quality lives in mMirrorQuality.
 * Clicks, setQuality and onResume all go through selectQualityItem, which marks the matching
 * option selected and hides any option the optional CodecCapabilities rejects. The listener is
 * taken from the context in onAttach and cleared in onDetach, so callbacks go out only while the
 * fragment is attached.
 */
package com.obtazo.swiftlink.mirror.tv.mirror.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.CodecCapabilities;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorQuality;
import com.obtazo.swiftlink.mirror.tv.ui.OptionItem;

public class QualityFragment extends Fragment implements View.OnClickListener {

    private OnQualityChangeListener mListener;
    /**
     * One view per MirrorQuality value; these are assigned in onViewCreated and stay null until
     * the view exists.
     */
    private OptionItem mHigh, mLow, mNormal,mUltra;

    /**
     * Stays Normal until setQuality or a click changes it.
     */
    private MirrorQuality mMirrorQuality = MirrorQuality.Normal;

    /**
     * While null, no option is hidden by the capability checks.
     */
    private CodecCapabilities mCodecCapabilities = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quality, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLow = view.findViewById(R.id.quality_low);
        mLow.setOnClickListener(this);
        // Low starts hidden, and no code in this class makes any option visible again.
        mLow.setVisibility(View.GONE);
        mNormal = view.findViewById(R.id.quality_normal);
        mNormal.setOnClickListener(this);
        mHigh = view.findViewById(R.id.quality_high);
        mHigh.setOnClickListener(this);
        mUltra = view.findViewById(R.id.quality_ultra);
        mUltra.setOnClickListener(this);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, mListener stays null and clicks update the
        // selection without notifying anyone.
        if (context instanceof OnQualityChangeListener) {
            mListener = (OnQualityChangeListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        MirrorQuality newQuality = null;
        if (id == R.id.quality_low) {
            newQuality = MirrorQuality.Low;
        } else if (id == R.id.quality_normal) {
            newQuality = MirrorQuality.Normal;
        } else if (id == R.id.quality_high) {
            newQuality = MirrorQuality.High;
        } else if (id == R.id.quality_ultra) {
            newQuality = MirrorQuality.Ultra;
        }

        // A click from a view other than the four options leaves the state untouched.
        if (newQuality == null) {
            return;
        }

        // Clicking the option that is already current does nothing: with Normal current, a Normal
        // click sends no callback, so the listener only hears real changes.
        if (mMirrorQuality != newQuality) {
            mMirrorQuality = newQuality;

            selectQualityItem(newQuality);
            if (mListener != null) {
                mListener.onQualityChanged(mMirrorQuality);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the highlight, because selectQualityItem skips its work while the fragment is
        // not visible.
        selectQualityItem(mMirrorQuality);
    }

    private void selectQualityItem(MirrorQuality mirrorQuality) {
        // isVisible needs the fragment's view attached and shown, so the option fields are set
        // whenever this check passes.
        if (!isVisible()) {
            return;
        }
        mLow.setSelected(false);
        mNormal.setSelected(false);
        mHigh.setSelected(false);
        mUltra.setSelected(false);
        switch (mirrorQuality) {
            case Low:
                mLow.setSelected(true);
                break;
            case Normal:
                mNormal.setSelected(true);
                break;
            case High:
                mHigh.setSelected(true);
                break;
            case Ultra:
                mUltra.setSelected(true);
                break;
        }
        // Hiding is one-way: an option hidden here stays GONE even if later capabilities would
        // accept it.
        if (mCodecCapabilities != null) {
            if (!mCodecCapabilities.isQualityUsable(MirrorQuality.Low)) {
                mLow.setVisibility(View.GONE);
            }
            if (!mCodecCapabilities.isQualityUsable(MirrorQuality.Normal)) {
                mNormal.setVisibility(View.GONE);
            }
            if (!mCodecCapabilities.isQualityUsable(MirrorQuality.High)) {
                mHigh.setVisibility(View.GONE);
            }
            if (!mCodecCapabilities.isQualityUsable(MirrorQuality.Ultra)) {
                mUltra.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the value even while not visible, so onResume can apply it later. Unlike onClick,
     * this does not notify the listener.
     */
    public void setQuality(MirrorQuality mirrorQuality) {
        mMirrorQuality = mirrorQuality;
        selectQualityItem(mirrorQuality);
    }

    /**
     * Takes effect on the next selectQualityItem call, not immediately.
     */
    public void setCodecCapabilities(CodecCapabilities codecCapabilities) {
        mCodecCapabilities = codecCapabilities;
    }

    public interface OnQualityChangeListener {
        void onQualityChanged(MirrorQuality mirrorQuality);
    }
}
