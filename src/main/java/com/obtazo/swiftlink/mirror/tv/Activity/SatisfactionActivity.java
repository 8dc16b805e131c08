/*
 * Acts as a holding screen that immediately launches MirrorActivity for a result and decides from
 * the returned extras whether to finish or show a satisfaction page. On a qualifying result it
 * fills the casting-time text, hides the transition layout, focuses the submit button and opens
 * the rate-me dialog. A new intent to this activity launches MirrorActivity again through the same
 * launcher, so every mirroring session ends in onLauncherResult. setCastingText turns the
 * bracketed parts of a string into larger, bold, highlighted spans.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.RateMeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import app.util.AppConstants;

/**
 * <p>满意度界面</p>
 */

public class SatisfactionActivity extends BaseActivity2 {
    private Logger logger = Logger.getLogger(SatisfactionActivity.class);

    private TextView castingTimeText;
    private ColorfulStrokeCard submitButton;
    /**
     * Covers the satisfaction content until a qualifying result arrives; onLauncherResult hides
     * it.
     */
    private ConstraintLayout transitionLayout;
    private ColorfulStrokeCard backButton;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_satisfaction;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        bindViews();
        backButton.setOnClickListener(SatisfactionActivity.this::onBackClick);

        logger.info("initView start launcher");
        // MirrorActivity is started as soon as the views are bound; the satisfaction content is
        // only used after it returns.
        Intent intent = new Intent(SatisfactionActivity.this, MirrorActivity.class);
        launcher.launch(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    private void bindViews() {
        castingTimeText = findViewById(R.id.casting_time);
        submitButton = findViewById(R.id.submit);
        transitionLayout = findViewById(R.id.transition_page);
        backButton = findViewById(R.id.satisfaction_back);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSubmitClick(View view) {
        logger.info("finish click");
        finish();
    }

    private void onLauncherResult(ActivityResult result) {
        // Any result other than RESULT_OK, or one without data, ends this screen. A false or
        // missing KEY_SHOW_RATE_ME extra does the same.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            logger.info("finish     result.getResultCode() != RESULT_OK -> " + (result.getResultCode() != Activity.RESULT_OK) + "     result.getData() == null -> " + (result.getData() == null));
            finish(); return;
        }
        boolean isDone = result.getData().getBooleanExtra("KEY_SHOW_RATE_ME",false);
        if (!isDone) {
            logger.info("finish !needShow");
            finish();
            return;
        }
        int mirrorTime = result.getData().getIntExtra("KEY_MIRROR_TIME",0);
        logger.info("finish mirrorTime:"+mirrorTime);
        // A mirror time below AppConstants.MAX_RETRY_COUNT also finishes without asking for
        // feedback; a missing KEY_MIRROR_TIME counts as 0.
        if (mirrorTime < AppConstants.MAX_RETRY_COUNT) {
            logger.info("finish MAX_SATISFACTION_WAIT_TIME");
            finish();
            return;
        }
        String castingStr = getString(R.string.casting_time);
        // The placeholder is replaced by the time wrapped in brackets so setCastingText can find
        // and highlight it. For example, "[X_X_X]" with a time of 12 becomes "[12]".
        String inputStr = castingStr.replace("[X_X_X]","["+mirrorTime+"]");
        setCastingText(castingTimeText,inputStr);
        // The submit listener is set only here, so submit does nothing until a qualifying result
        // has arrived.
        submitButton.setOnClickListener(SatisfactionActivity.this::onSubmitClick);
        submitButton.requestFocus();
        transitionLayout.setVisibility(View.GONE);
        RateMeDialog.shwoRateMeDialog(this,getSupportFragmentManager());
    }

    public void setCastingText(TextView textView,String item) {
        if (textView == null || item == null) return;
        // 正则表达式
        String regex = "\\[([^\\]]+)\\]";
        // Each match appends the plain text before it, then the captured inner text without
        // brackets, and records where that inner text sits in the output. Example: "Cast [12] min"
        // yields "Cast 12 min" with a highlight range of 5..7.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int lastIndex = 0;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(item);
        List<int[]> indexs = new ArrayList<>();

        while (matcher.find()) {
            spannableStringBuilder.append(item.substring(lastIndex,matcher.start()));
            int start = spannableStringBuilder.length();
            String subStr = matcher.group(1);
            spannableStringBuilder.append(subStr);
            int end = spannableStringBuilder.length();
            int[] index = new int[] {start,end};
            indexs.add(index);
            lastIndex = matcher.end();
        }

        // Appends the tail after the last match. With no brackets the whole string is copied and
        // indexs stays empty.
        spannableStringBuilder.append(item.substring(lastIndex));
        int inputSize = 28;
        int outputSize = 33;
        // 配置非高亮区域
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(inputSize,true);
        int textColor = Color.WHITE;
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
        // The base style over the whole text is 28 dp and white. The highlight spans for the
        // recorded ranges are added on top afterwards: 33 dp, the accent colour and bold.
        spannableStringBuilder.setSpan(sizeSpan,0,spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(colorSpan ,0,spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        for (int[] index : indexs) {
            AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(outputSize,true);
            spannableStringBuilder.setSpan(sizeSpan2,index[0],index[1],Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int textColor2 = getColor(R.color.color_FF01E3FB);
            ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(textColor2);
            spannableStringBuilder.setSpan(colorSpan2,index[0],index[1],Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            spannableStringBuilder.setSpan(boldSpan,index[0],index[1],Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableStringBuilder);
    }




    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. onLauncherResult receives every MirrorActivity result.
     */
    private final ActivityResultLauncher<Intent> launcher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLauncherResult);

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // MirrorActivity is launched again, and its result goes to the same
        // onLauncherResult.
        launcher.launch(new Intent(SatisfactionActivity.this, MirrorActivity.class));
    }
}
