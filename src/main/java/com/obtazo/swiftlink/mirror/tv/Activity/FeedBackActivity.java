/*
 * Lets the user report a casting problem by choosing one of twelve issue cards, then sends the
 * chosen issue type with a description or contact detail through AnalyticsManager. Three cards
 * first open a troubleshooting step screen and continue only if it returns KEY_NEED_SEND as true;
 * the other cards go straight to the description dialog. A per-day counter in the feedback
 * preferences file limits sends and is reset when the stored day differs from today. feedbackType
 * is set before each dialog opens and carries the issue into onConfirm, which builds the text that
 * sendFeedback submits while a progress dialog waits for onResult.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.FeedbackDesDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.analytics.AnalyticsManager;
import app.util.SharedPrefs;
import app.util.ToastUtil;

/**
 * Acts as the click listener for all twelve cards, as the analytics callback and as the dialog's
 * confirm listener, so the whole flow comes back into this one instance.
 */
public class FeedBackActivity extends BaseActivity2 implements View.OnClickListener, AnalyticsManager.FeedbackCallback, FeedbackDesDialog.OnFeedbackListener
{
    protected TextView wifiNameView;
    protected TextView deviceNameView;
    protected ImageView wifiIconView;
    protected ColorfulStrokeCard feedbackItem1;
    protected ColorfulStrokeCard feedbackItem2;
    protected ColorfulStrokeCard feedbackItem3;
    protected ColorfulStrokeCard feedbackItem4;
    protected ColorfulStrokeCard feedbackItem5;
    protected ColorfulStrokeCard feedbackItem6;
    protected ColorfulStrokeCard feedbackItem7;
    protected ColorfulStrokeCard feedbackItem8;
    protected ColorfulStrokeCard feedbackItem9;
    protected ColorfulStrokeCard feedbackItem10;
    protected ColorfulStrokeCard feedbackItem11;
    protected ColorfulStrokeCard feedbackItem12;
    protected SharedPrefs preferences;
    private ProgressDialog progressDialog;
    private String[] descriptionHolder = new String[1];
    private List<String> tags = new ArrayList<>();
    /**
     * Set by onClick or onActivityResult just before the dialog opens, and read when onConfirm
     * builds the text to send.
     */
    private String feedbackType = "";
    boolean sending = false;

    /**
     * Each request code links a step screen launched in onClick to its issue type in
     * onActivityResult.
     */
    private final int noSoundRequestCode = 10011;
    private final int noPictureRequestCode = 10012;
    private final int connectFailRequestCode = 10013;

    private String currentDate()
    {
        // Produces a day key in year-month-day form. Only equality with the stored key matters, so
        // any change of calendar day resets the counter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    private int getSendCount()
    {
        return preferences.getInt("send_count", 0);
    }

    /**
     * Called once per send, before the outcome is known, so failed sends also count toward the
     * daily limit.
     */
    private void incrementSendCount()
    {
        int count = getSendCount();
        preferences.putInt("send_count", count + 1);
    }

    private void resetDailyCountIfNeeded()
    {
        String day = preferences.getString("send_day", "");
        String today = currentDate();
        // TextUtils.equals covers the empty default: on the first run the stored day is empty and
        // differs from today, so today is stored and the count starts at 0.
        if (!TextUtils.equals(today, day))
        {
            preferences.putString("send_day", today);
            preferences.putInt("send_count", 0);
        }
    }

    @Override
    protected int getContentLayoutId()
    {
        if (MirrorApplication.getInstance().isPortrait())
            return R.layout.activity_feed_back;
        else
            return R.layout.activity_feed_back_portrait;
    }

    @Override
    protected void initListeners()
    {
        // Relies on initData having already found the views, since this method binds them and
        // focuses the first card. The preferences object must exist before any count is read.
        preferences = new SharedPrefs(this, "pref_file_feedback", MODE_PRIVATE);
        bindDeviceName(deviceNameView);
        bindNetworkIcon(wifiIconView);
        bindNetworkText(wifiNameView);
        feedbackItem1.requestFocus();
        tags.add("1001TVs");
        tags.add("TV");
        resetDailyCountIfNeeded();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        wifiNameView = findViewById(R.id.feedback_wifi_name);
        deviceNameView = findViewById(R.id.feedback_device_name);
        wifiIconView = findViewById(R.id.feedback_activity_wifi_icon);
        feedbackItem1 = findViewById(R.id.feedback_item1);
        feedbackItem2 = findViewById(R.id.feedback_item2);
        feedbackItem3 = findViewById(R.id.feedback_item3);
        feedbackItem4 = findViewById(R.id.feedback_item4);
        feedbackItem5 = findViewById(R.id.feedback_item5);
        feedbackItem6 = findViewById(R.id.feedback_item6);
        feedbackItem7 = findViewById(R.id.feedback_item7);
        feedbackItem8 = findViewById(R.id.feedback_item8);
        feedbackItem9 = findViewById(R.id.feedback_item9);
        feedbackItem10 = findViewById(R.id.feedback_item10);
        feedbackItem11 = findViewById(R.id.feedback_item11);
        feedbackItem12 = findViewById(R.id.feedback_item12);
    }

    @Override
    protected void initViews()
    {
        feedbackItem1.setOnClickListener(this);
        feedbackItem2.setOnClickListener(this);
        feedbackItem3.setOnClickListener(this);
        feedbackItem4.setOnClickListener(this);
        feedbackItem5.setOnClickListener(this);
        feedbackItem6.setOnClickListener(this);
        feedbackItem7.setOnClickListener(this);
        feedbackItem8.setOnClickListener(this);
        feedbackItem9.setOnClickListener(this);
        feedbackItem10.setOnClickListener(this);
        feedbackItem11.setOnClickListener(this);
        feedbackItem12.setOnClickListener(this);
        findViewById(R.id.feedback_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void sendFeedback(String description)
    {
        Log.d("FeedBackActivity", "sendFeedback: " + description);
        sending = false;
        progressDialog = new ProgressDialog(FeedBackActivity.this);
        progressDialog.setMessage(getString(R.string.sending_logs));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The progress dialog is created here and dismissed in onResult, so onResult assumes a
        // send has first gone through this method.
        incrementSendCount();
        // This activity is passed as the callback, so the outcome arrives in onResult.
        AnalyticsManager.getInstance().sendTvFeedback(FeedBackActivity.this, description, FeedBackActivity.this);
    }

    /**
     * With a count of 9 the dialog opens, and the next send raises the count to 10. From then on
     * only a toast is shown until the day changes.
     */
    private void showFeedbackDialog(boolean onlyContact)
    {
        // at most 10 feedbacks per day
        if (getSendCount() < 10)
            FeedbackDesDialog.getFeedbackDesDialog(getSupportFragmentManager(), onlyContact, FeedBackActivity.this);
        else
            ToastUtil.getInstance().showShortToast(R.string.send_feedback_overrange, FeedBackActivity.this);
    }

    @Override
    public void onResult(boolean isSuccess)
    {
        // Dismissing the progress dialog and showing the toast both touch views, so the work is
        // posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressDialog.dismiss();
                ToastUtil.getInstance().showShortToast(isSuccess ? R.string.send_log_successfully : R.string.send_log_fail, FeedBackActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A step screen leads on to the description dialog only when it returns data with
        // KEY_NEED_SEND set to true. Null data or a false extra does nothing.
        if (requestCode == noSoundRequestCode)
        {
            if (data != null && data.getBooleanExtra("KEY_NEED_SEND", false))
            {
                feedbackType = "No sound";
                showFeedbackDialog(true);
            }
        } else if (requestCode == noPictureRequestCode)
        {
            if (data != null && data.getBooleanExtra("KEY_NEED_SEND", false))
            {
                feedbackType = "No picture";
                showFeedbackDialog(true);
            }
        } else if (requestCode == connectFailRequestCode)
        {
            if (data != null && data.getBooleanExtra("KEY_NEED_SEND", false))
            {
                feedbackType = "Fail to connect";
                showFeedbackDialog(true);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        ArrayList<String> strings = new ArrayList<>();
        Intent intent;
        // Cards 1 to 3 open a step screen whose steps are listed in display order. Cards 4 to 11
        // set a fixed issue type and open the contact-only dialog, and card 12 opens the full
        // dialog with a free description. Any other id reuses whatever feedbackType was last set.
        switch (view.getId())
        {
            case R.id.feedback_item1:
                strings.add(getString(R.string.no_picture_step_1));
                strings.add(getString(R.string.no_picture_step_2));
                intent = ResolveStepActivity.createIntent(this, getString(R.string.casting_screen_no_picture), strings);
                // startActivityForResult is used so the step screen's answer reaches
                // onActivityResult under noPictureRequestCode.
                startActivityForResult(intent, noPictureRequestCode);
                break;

            case R.id.feedback_item2:
                strings.add(getString(R.string.no_sound_step_step1));
                strings.add(getString(R.string.no_sound_step_step2));
                strings.add(getString(R.string.no_sound_step_step3));
                intent = ResolveStepActivity.createIntent(this, getString(R.string.casting_screen_no_sound), strings);
                startActivityForResult(intent, noSoundRequestCode);
                break;

            case R.id.feedback_item3:
                strings.add(getString(R.string.fail_connect_step_1));
                strings.add(getString(R.string.fail_connect_step_2));
                strings.add(getString(R.string.fail_connect_step_3));
                strings.add(getString(R.string.fail_connect_step_4));
                intent = ResolveStepActivity.createIntent(this, getString(R.string.no_connection), strings);
                startActivityForResult(intent, connectFailRequestCode);
                break;

            case R.id.feedback_item4:
                feedbackType = "Unable to install";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item5:
                feedbackType = "Lost connection";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item6:
                feedbackType = "Unable to detect device";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item7:
                feedbackType = "Audio and video out of sync";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item8:
                feedbackType = "Screen mirroring is not clear";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item9:
                feedbackType = "poor picture quality";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item10:
                feedbackType = "Delay too much";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item11:
                feedbackType = "Unable to rotate screen";
                showFeedbackDialog(true);
                break;

            case R.id.feedback_item12:
                feedbackType = "Others";
                showFeedbackDialog(false);
                break;

            default:
                showFeedbackDialog(true);
                break;
        }
    }

    @Override
    public void onConfirm(boolean onlyPhoneNumber, String description, String phoneNumber)
    {
        // Example: with onlyPhoneNumber true and contact 555, the text is "Contact_Information:
        // 555". Otherwise the description comes first and the contact is appended after a run of
        // spaces.
        if (onlyPhoneNumber)
            descriptionHolder[0] = "Contact_Information: " + phoneNumber;
        else
            descriptionHolder[0] = "Description: " + description + "     Contact_Information: " + phoneNumber;
        String desc = descriptionHolder[0];
        // For feedbackType "No sound", the sent text becomes "question type ：No sound \n
        // Contact_Information: 555", an issue line followed by the detail line.
        sendFeedback("question type ：" + feedbackType + " \n " + descriptionHolder[0]);
    }

}
