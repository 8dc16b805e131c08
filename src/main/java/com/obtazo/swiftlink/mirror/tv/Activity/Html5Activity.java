package com.obtazo.swiftlink.mirror.tv.Activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page whose URL comes in the extra com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL: the
 * privacy policy and licence pages, which AppConstants names in the assets.
 */
public class Html5Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL"));
    }
}
