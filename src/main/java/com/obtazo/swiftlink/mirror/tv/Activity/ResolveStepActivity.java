/*
 * Shows a title and a bulleted list of troubleshooting steps passed in through intent extras, with
 * buttons to go home, go back or continue. createIntent builds the launching intent. initData
 * binds the views, initViews wires the click handlers and initListeners fills the text from the
 * extras, so initListeners needs the views bound first. Continue returns RESULT_OK with a
 * KEY_NEED_SEND flag to the activity that started this one for a result; home and back just close
 * it.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import java.util.ArrayList;

/**
 * <p>解决步骤</p>
 */

public class ResolveStepActivity extends BaseActivity2 {

    private TextView stepsText;
    private TextView titleText;
    private ColorfulStrokeCard homeButton;
    private ColorfulStrokeCard continueButton;

    private static final String KEY_NEED_SEND = "KEY_NEED_SEND";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_STEPS = "KEY_STEPS";

    /**
     * The caller must launch the returned intent for a result to receive the continue answer. A
     * null or empty steps list leaves the step text as the layout defines it.
     */
    public static Intent createIntent(Activity src, String title, ArrayList<String> steps) {
        Intent intent = new Intent(src, ResolveStepActivity.class);
        intent.putExtra(KEY_TITLE,title);
        intent.putExtra(KEY_STEPS,steps);
        return intent;
    }


    @Override
    protected int getContentLayoutId() {
        // When isPortrait() is true the activity_no_sound_land layout is chosen, otherwise
        // activity_no_sound_portrait; both must contain every view id looked up in initData.
        if (MirrorApplication.getInstance().isPortrait()) {
            return R.layout.activity_no_sound_land;
        }else {
            return R.layout.activity_no_sound_portrait;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        stepsText = findViewById(R.id.no_sound_step);
        titleText = findViewById(R.id.feedback_title);
        homeButton = findViewById(R.id.on_sound_home);
        continueButton = findViewById(R.id.on_sound_continue);
    }

    @Override
    protected void initViews() {
        super.initViews();
        homeButton.setOnClickListener(ResolveStepActivity.this::onHomeClick);
        continueButton.setOnClickListener(ResolveStepActivity.this::onContinueClick);
        findViewById(R.id.feedback_back).setOnClickListener(ResolveStepActivity.this::onBackClick);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        Intent intent = getIntent();
        if (intent == null) return;
        String title = intent.getStringExtra(KEY_TITLE);
        // An empty or missing title keeps the layout's default text.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        ArrayList<String> steps = intent.getStringArrayListExtra(KEY_STEPS);
        if (steps == null || steps.isEmpty()) return;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (String item : steps) {
            builder.append(item);
            // start is computed after appending, so it points at the first character of this item.
            // Example: steps ["A","BC"] give the text "A\nBC\n" with bullets over 0..1 and 2..4;
            // each newline stays outside its span.
            int start = builder.length() - item.length();
            int end = builder.length();
            // 15 is the gap width in pixels between the bullet and the step text.
            BulletSpan span = new BulletSpan(15);
            builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("\n");
        }
        stepsText.setText(builder);
    }

    private void onHomeClick(View view) {
        // The current screen is finished before MainActivity is started, so this screen is not
        // left under it.
        finish();
        startActivity(new Intent(ResolveStepActivity.this, MainActivity.class));
    }

    private void onContinueClick(View view) {
        Intent intent = new Intent();
        intent.putExtra(KEY_NEED_SEND,true);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    private void onBackClick(View view) {
        finish();
    }

}
