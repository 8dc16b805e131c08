/*
 * Each test drives SatisfactionActivity as if a mirror session had just ended. It builds the
 * screen, takes the MirrorActivity launch it requested for a result, and hands back a result
 * carrying the rate-me flag and the session minutes. It then looks for the prompt among the
 * screen's support fragments and presses one of its buttons by id. Finally it reads the intent the
 * press started. A 20-minute result leads to the prompt and a 5-minute result finishes the screen.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.RateMeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Rate-me: after a mirror session past the time threshold the prompt shows, and either answer
 * opens the app's store page, also once the screen is rebuilt; a short session just closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SatisfactionActivityTest {
    /**
     * Replaced by every afterMirroring call, so it always holds the screen built last; the rebuild
     * test recreates through it.
     */
    private ActivityController<SatisfactionActivity> controller;

    private SatisfactionActivity afterMirroring(int minutes) {
        // setup() runs create, start and resume, so the screen has already asked for
        // MirrorActivity before its shadow is read.
        controller = Robolectric.buildActivity(SatisfactionActivity.class).setup();
        SatisfactionActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertTrue(started.intent.getComponent().getClassName().equals(MirrorActivity.class.getName()));
        // The result is delivered as if MirrorActivity had returned RESULT_OK; the extra keys are
        // the ones the screen reads back.
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_SHOW_RATE_ME", true).putExtra("KEY_MIRROR_TIME", minutes));
        // Runs posted main-thread work, such as the fragment transaction that shows the prompt,
        // before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses an answer of the rate-me prompt; the intent the press starts is returned. */
    private static Intent answer(SatisfactionActivity activity, int button) {
        RateMeDialog rateMe = findRateMe(activity);
        assertNotNull(rateMe);
        // callOnClick runs the button's listener directly, with no layout, focus or touch needed.
        rateMe.requireView().findViewById(button).callOnClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the press started nothing, so the caller's assertions on it would throw.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void longSessionShowsTheRatePromptAndShortOneCloses() {
        // "Like it" opens this app's page in the store.
        SatisfactionActivity longSession = afterMirroring(20);
        Intent store = answer(longSession, R.id.like_it);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is built from the screen's own package name, so it matches whatever
        // package the test runs under.
        assertEquals("market://details?id=" + longSession.getPackageName(), store.getDataString());

        SatisfactionActivity shortSession = afterMirroring(5);
        // With 5 minutes the screen finishes at once, and no RateMeDialog fragment is ever added.
        assertTrue(shortSession.isFinishing());
        assertNull(findRateMe(shortSession));
    }

    @Test
    public void justSoSoAlsoOpensTheStorePage() {
        SatisfactionActivity longSession = afterMirroring(20);
        Intent store = answer(longSession, R.id.just_so_so);
        assertEquals("market://details?id=" + longSession.getPackageName(), store.getDataString());
    }

    @Test
    public void aPromptRebuiltWithItsScreenStillOpensTheStorePage() {
        afterMirroring(20);
        // recreate() destroys the screen and builds a new one; the fragment manager restores the
        // prompt into it, so answer finds it there.
        SatisfactionActivity rebuilt = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(rebuilt).getNextStartedActivityForResult(); // the new screen's mirror session
        Intent store = answer(rebuilt, R.id.like_it);
        assertEquals("market://details?id=" + rebuilt.getPackageName(), store.getDataString());
    }

    private static RateMeDialog findRateMe(SatisfactionActivity activity) {
        // Scans the fragments in order and returns the first RateMeDialog, or null when there is
        // none, which the short-session test relies on.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RateMeDialog) {
                return (RateMeDialog) f;
            }
        }
        return null;
    }
}
