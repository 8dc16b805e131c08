/*
 * Collects a problem description and a contact string in a dialog, then hands both, trimmed, to a
 * caller-supplied listener. Callers use getFeedbackDesDialog, which stores the contact-only flag
 * in the fragment arguments, attaches the listener and shows the dialog. onViewCreated binds the
 * views and wires the buttons. initView then reads the flag back to decide whether the description
 * field is shown and which field gets focus. Both text fields get a watcher that recolors the
 * keyboard's composing text black.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import org.apache.log4j.Logger;

import app.util.DensityUtil;
import app.util.SpanUtil;
import app.util.ToastUtil;

public class FeedbackDesDialog extends DialogFragment {

    /**
     * Argument key for the contact-only flag; the factory writes it and initView reads it back,
     * defaulting to false when it is absent.
     */
    private static final String KEY_CONTACT_ONLY = "KEY_CONTACT_ONLY";
    public static final String TAG = "TAG_FEEDBACK_DES_DIALOG";
    private Logger mLogger = Logger.getLogger(FeedbackDesDialog.class);
    private LinearLayout mContainer;
    private EditText etDescription, etContact;
    private ColorfulStrokeCard mCancel;
    private ColorfulStrokeCard mSend;
    private TextInputLayout mDesInputLayout, mContactInputLayout;
    private TextView mDesTitle;
    /**
     * Filled from the arguments in initView; only the Send handler reads it, and no click can
     * reach it before initView has run.
     */
    private boolean isContactOnly = false;

    /**
     * Kept only in this field; the arguments bundle carries just the contact-only flag.
     */
    private OnFeedbackListener listener;

    public interface OnFeedbackListener {
        /**
         * Receives the mode flag and both trimmed strings. In contact-only mode the description is
         * whatever the hidden field holds, and the contact may be empty in either mode.
         */
        void onConfirm(boolean contactOnly, String description, String contact);
    }

    // Replaces the IME's colored composing-text spans with plain black text.
    private void clearPredictiveColor(EditText editText) {
        // Runs after every edit. Between compositions the composing bounds are -1 or form an empty
        // range, and then the text is left unchanged.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) return;
                int composingStart = BaseInputConnection.getComposingSpanStart(s);
                int composingEnd = BaseInputConnection.getComposingSpanEnd(s);
                if (composingStart == -1 || composingEnd == -1 || composingEnd <= composingStart) {
                    return;
                }
                // getSpans returns every foreground span that overlaps the region, so a span
                // reaching past its edges is removed whole, not trimmed.
                ForegroundColorSpan[] spans = s.getSpans(composingStart, composingEnd, ForegroundColorSpan.class);
                for (ForegroundColorSpan span : spans) {
                    s.removeSpan(span);
                }

                // Exclusive-exclusive bounds keep the black span from spreading onto text typed
                // right before or after the region.
                s.setSpan(new ForegroundColorSpan(Color.BLACK), composingStart, composingEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        });
    }

    /**
     * The returned instance has already had show called under TAG, so callers must not show it
     * again.
     */
    public static FeedbackDesDialog getFeedbackDesDialog(FragmentManager fragmentManager, boolean isContactOnly, OnFeedbackListener listener) {
        FeedbackDesDialog feedbackDesDialog = new FeedbackDesDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_CONTACT_ONLY, isContactOnly);
        feedbackDesDialog.setArguments(args);
        feedbackDesDialog.setOnFeedbackListener(listener);
        feedbackDesDialog.show(fragmentManager, TAG);
        return feedbackDesDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_feedback_des_dialig, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing can be styled until the dialog has a window. The transparent background lets the
        // rounded container corners show through.
        if (getDialog() == null || getDialog().getWindow() == null) return;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        // Width is 62.5 percent of the screen width; for example, a 1920 px wide display gives
        // 1200 px. Height wraps the content.
        p.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.625f);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(p);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContainer = view.findViewById(R.id.feedback_des_container);
        etDescription = view.findViewById(R.id.et_description);
        etContact = view.findViewById(R.id.et_contact);
        mCancel = view.findViewById(R.id.feedback_des_cancel);
        mSend = view.findViewById(R.id.feedback_des_send);
        mDesInputLayout = view.findViewById(R.id.input_layout_description);
        mContactInputLayout = view.findViewById(R.id.input_layout_contact);
        mDesTitle = view.findViewById(R.id.tv_title);
        // The views must be bound first, because initListener and initView both dereference these
        // fields.
        initListener();
        initView();
    }

    private void initListener() {
        mCancel.setOnClickListener(v -> dismiss());
        // Both fields are trimmed first, so a description of only spaces trims to "" and is
        // rejected with a toast unless the dialog is in contact-only mode. Otherwise the listener,
        // if set, gets the values and the dialog closes.
        mSend.setOnClickListener(v -> {
            String description = etDescription.getText().toString().trim();
            String contact = etContact.getText().toString().trim();
            if (!isContactOnly && TextUtils.isEmpty(description)) {
                ToastUtil.getInstance().showLongTextToast(MirrorApplication.getInstance().getString(R.string.describe_problem));
                return;
            }

            if (listener != null) {
                listener.onConfirm(isContactOnly, description, contact);
            }
            dismiss();
        });
    }

    private void initView() {
        Bundle bundle = getArguments();
        // Reset so that a missing arguments bundle means the full form with the description shown.
        isContactOnly = false;
        if (bundle != null) {
            isContactOnly = bundle.getBoolean(KEY_CONTACT_ONLY, false);
        }
        EditText toFocusEditText;
        if (!isContactOnly) {
            mDesInputLayout.setVisibility(View.VISIBLE);
            mDesTitle.setVisibility(View.VISIBLE);
            mDesInputLayout.setBackground(SpanUtil.getInstance(getContext()).createRoundedBackground(MirrorApplication.getInstance().getColor(R.color.color_FFE9E9E9), 0, DensityUtil.dpToPx(getContext(), 8),
                    MirrorApplication.getInstance().getColor(R.color.color_FFE9E9E9)));
            // Posted to the view's queue, so the margin change runs after this setup returns. If
            // the counter lookup gives null, nothing changes. The bottom margin is 10 dp in
            // pixels; at density 2.0 that is 20 px. Any exception is logged rather than thrown.
            mDesInputLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextView counter = mDesInputLayout.findViewById(R.id.textinput_counter);
                        if (counter != null) {
                            ViewGroup.LayoutParams params = counter.getLayoutParams();
                            if (params instanceof ViewGroup.MarginLayoutParams) {
                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                                mlp.setMargins(0, 0, 0, (int) (10 * getResources().getDisplayMetrics().density));
                                counter.setLayoutParams(mlp);
                            }
                        }
                    } catch (Exception e) {
                        mLogger.error("counter_params_change error, e:" + e.toString());
                    }
                }
            });
            clearPredictiveColor(etDescription);
            toFocusEditText = etDescription;
        } else {
            // Hiding the field leaves etDescription's text in place, and the Send handler still
            // passes it to the listener.
            mDesInputLayout.setVisibility(View.GONE);
            mDesTitle.setVisibility(View.GONE);
            toFocusEditText = etContact;
        }
        // Focus goes to the first visible field: the description in full mode, the contact field
        // in contact-only mode.
        toFocusEditText.requestFocus();
        mContainer.setBackground(SpanUtil.getInstance(getContext()).createRoundedBackground(MirrorApplication.getInstance().getColor(R.color.white), 0, DensityUtil.dpToPx(getContext(), 16),
                MirrorApplication.getInstance().getColor(R.color.white)));
        // The contact field gets the same grey 8 dp rounded background as the description, in both
        // modes.
        mContactInputLayout.setBackground(SpanUtil.getInstance(getContext()).createRoundedBackground(MirrorApplication.getInstance().getColor(R.color.color_FFE9E9E9), 0, DensityUtil.dpToPx(getContext(), 8),
                MirrorApplication.getInstance().getColor(R.color.color_FFE9E9E9)));
        clearPredictiveColor(etContact);
    }


    public void setOnFeedbackListener(OnFeedbackListener listener) {
        this.listener = listener;
    }
}
