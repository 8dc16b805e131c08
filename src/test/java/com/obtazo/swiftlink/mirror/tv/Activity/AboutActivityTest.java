package com.obtazo.swiftlink.mirror.tv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About and legal pages: the about page's terms and privacy rows open their pages, the support row its page. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Clicks the about list's row and returns the screen it starts. */
    private static Intent clickRow(AboutActivity about, int position) {
        RecyclerView list = about.findViewById(R.id.about_activity_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.callOnClick();
        return shadowOf(about).getNextStartedActivity();
    }

    /** Opens the legal page the intent names and returns the page its web view loaded. */
    private static String legalPage(Intent intent) throws Exception {
        assertEquals(Html5Activity.class.getName(), intent.getComponent().getClassName());
        Html5Activity page = Robolectric.buildActivity(Html5Activity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        page.getAssets().open(url.substring("file:///android_asset/".length())).close(); // the page is there
        return url;
    }

    @Test
    public void legalAndSupportRowsOpenTheirPages() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // check for update, terms, privacy, support, developer mode
        assertEquals("file:///android_asset/license_en-US.htm", legalPage(clickRow(about, 1)));
        assertEquals("file:///android_asset/privacy_en-US.htm", legalPage(clickRow(about, 2)));
        Intent support = clickRow(about, 3);
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(SupportActivity.class, support).setup().get().findViewById(R.id.support_back));
    }
}
