/*
 * Shows a troubleshooting screen for missing sound with three bulleted steps and three exits.
 * Continue hands a RESULT_OK result carrying the boolean extra KEY_NEED_SEND back to the caller,
 * home opens MainActivity, and back just closes the screen. The cards must be found in setupViews
 * before bindListeners attaches their handlers.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

public class NoSoundActivity extends BaseActivity {
    private TextView stepText;
    private ColorfulStrokeCard homeCard;
    private ColorfulStrokeCard continueCard;

    @Override
    protected int getLayoutId() {
        // The application is notified here, as a side effect of the layout lookup, so the notice
        // fires whenever the base class asks for the layout.
        MirrorApplication.getInstance().onNoSoundPageOpened();
        return R.layout.activity_no_sound;
    }

    @Override
    protected void setupViews(Bundle b){
        super.setupViews(b);
        stepText = findViewById(R.id.no_sound_step);
        homeCard = findViewById(R.id.on_sound_home);
        continueCard = findViewById(R.id.on_sound_continue);

        // Three troubleshooting steps, each rendered as a bulleted line
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String step1 = getString(R.string.no_sound_step_step1);
        String step2 = getString(R.string.no_sound_step_step2);
        String step3 = getString(R.string.no_sound_step_step3);
        builder.append(step1);
        // BulletSpan(15) sets a 15-pixel gap between the bullet and the text.
        builder.setSpan(new BulletSpan(15), 0, step1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n");
        builder.append(step2);
        // The start is the current length minus the step's length, so the bullet covers just this
        // step and not the newline before it: with step1 "ab" and step2 "cde", the span runs from
        // 3 to 6.
        builder.setSpan(new BulletSpan(15), builder.length() - step2.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n");
        builder.append(step3);
        builder.setSpan(new BulletSpan(15), builder.length() - step3.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepText.setText(builder);
    }

    @Override
    protected void bindListeners(){
        // homeCard and continueCard are null until setupViews has run, so calling this earlier
        // throws.
        super.bindListeners();
        homeCard.setOnClickListener(this::onHomeClicked);
        continueCard.setOnClickListener(this::onContinueClicked);
        findViewById(R.id.feedback_back).setOnClickListener(this::onBackClicked);
    }

    private void onHomeClicked(View v){
        // MainActivity is started as a new instance with no intent flags, and this screen is
        // finished so it leaves the back stack.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void onContinueClicked(View v){
        Intent intent = new Intent();
        intent.putExtra("KEY_NEED_SEND", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onBackClicked(View v){
        // No result is set, so a caller waiting for one receives Android's default RESULT_CANCELED
        // with no KEY_NEED_SEND extra.
        finish();
    }
}
