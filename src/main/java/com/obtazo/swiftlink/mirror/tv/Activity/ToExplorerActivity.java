/*
 * Shows a help screen telling the user to get a file explorer so an APK can be opened, with a back
 * button and one action card. initData binds the views. initListeners reads the APK path from the
 * launching intent and fills in the titles and a bulleted list of steps. onResume picks the card's
 * action each time the screen returns: install the APK when the explorer package is installed and
 * the file exists, otherwise open the store page.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import base.Lists;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppConstants;
import app.util.CommonUtils;
import app.util.FileUtils;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToExplorerActivity extends BaseActivity2 {

    private TextView stepTitleView;
    private TextView stepText;
    private TextView feedbackTitleView;

    private ColorfulStrokeCard homeCard;
    private ColorfulStrokeCard continueCard;
    private TextView continueText;

    /**
     * Set only when the intent carries a non-empty KEY_FILE_PATH; while it stays null, onResume
     * always falls back to the store action.
     */
    private File apkFile;

    private void onBackClicked(View v) {
        finish();
    }

    private void onInstallClicked(View v) {
        FileUtils.installApk(this, apkFile, AppConstants.INSTALL_APK_ACTION);
    }

    private void onGooglePlayClicked(View v) {
        openMarketPage();
    }

    /**
     * Tries the Play Store app first, using a market URI bound to its package. If starting it
     * throws, for example because that app is absent, the same listing opens as a web URL, and a
     * second failure is only printed.
     */
    private void openMarketPage() {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obtazo.swiftlink.mirror.explorer"));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketIntent.setPackage("com.android.vending");
            startActivity(marketIntent);
        } catch (Exception e) {
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obtazo.swiftlink.mirror.explorer"));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so the action follows changes made while the user was away,
        // such as installing the explorer. Both branches also reset the label set in
        // initListeners.
        if (CommonUtils.isPackageInstalled(this, AppConstants.EXPLORER_PACKAGE)
                && apkFile != null
                && apkFile.exists()) {
            continueText.setText(getString(R.string.install_install));
            continueCard.setOnClickListener(this::onInstallClicked);
        } else {
            continueText.setText(getString(R.string.install_via_googleplay));
            continueCard.setOnClickListener(this::onGooglePlayClicked);
        }

    }

    @Override
    protected int getContentLayoutId() {
        // The layout follows the orientation flag held by the application object.
        if (MirrorApplication.getInstance().isLandscape()){
            return R.layout.activity_no_sound_land;
        }else{
            return R.layout.activity_no_sound_portrait;
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        Intent intent = getIntent();
        // With no intent or path the method returns before any text is set, leaving the layout's
        // default titles and steps.
        if (intent == null) {
            return;
        }
        String apkPath = intent.getStringExtra("KEY_FILE_PATH");
        if(TextUtils.isEmpty(apkPath)){
            return;
        }
        apkFile = new File(apkPath);

        stepTitleView.setText(getString(R.string.no_sound_step_title));
        feedbackTitleView.setText(getString(R.string.unable_open_apk_file));
        continueText.setText(getString(R.string.install_via_googleplay));
        List<CharSequence> steps = new ArrayList<>(Lists.of(
                getString(R.string.recommend_install_file_explorer),
                getString(R.string.install_file_explorer_tip),
                getString(R.string.grant_permission_install)));
        if (!steps.isEmpty()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (CharSequence s : steps) {
                builder.append(s);
                // The span covers only the text just appended for this step. With steps of length
                // 3 and 2, the spans run 0–3 and 4–6, and the newline at 3 splits them, so each
                // line gets its own bullet with a 15 px gap.
                builder.setSpan(new BulletSpan(15), builder.length() - s.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append("\n");
            }
            stepText.setText(builder);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // These lookups must run before initListeners and onResume, which write to the views
        // without null checks.
        stepTitleView = findViewById(R.id.no_sound_step_title);
        stepText = findViewById(R.id.no_sound_step);
        feedbackTitleView = findViewById(R.id.feedback_title);
        homeCard = findViewById(R.id.on_sound_home);
        continueCard = findViewById(R.id.on_sound_continue);
        continueText = findViewById(R.id.continue_text);
        // Hiding the home card leaves the continue card as the only action and the first focus
        // target.
        homeCard.setVisibility(View.GONE);
        continueCard.requestFocus();
    }



    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.feedback_back).setOnClickListener(this::onBackClicked);
    }


}
