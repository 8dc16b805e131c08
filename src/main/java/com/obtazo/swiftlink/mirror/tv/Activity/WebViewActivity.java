/*
 * Displays a local file in a WebView by exposing it as a FileProvider content URI, not a file
 * path. createIntent builds the launch intent with the path. initData sets up the WebView, checks
 * the path and loads the file, or closes the screen with a toast when the path is missing or the
 * file does not exist.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.util.ToastUtil;

import com.obtazo.swiftlink.mirror.tv.R;

import java.io.File;
import java.util.logging.Logger;

public class WebViewActivity extends BaseActivity2 {

    /**
     * The extra key set here is the one initData reads back.
     */
    public static Intent createIntent(Context context, String filePath) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("FILE_PATH", filePath);
        return intent;
    }

    private WebView webView;
    private Logger logger = Logger.getLogger(WebViewActivity.class.getName());

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_web_view;

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        webView = findViewById(R.id.activity_webView);
        // Set WebView properties
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // Enable JavaScript if needed
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false); // Files are served through the FileProvider

        String filePath = getIntent().getStringExtra("FILE_PATH");
        if (filePath == null || filePath.isEmpty()){
            logger.info("file does not exist ");
            // finish() only schedules the close, so the toast still shows, and the return stops
            // the load from running.
            finish();
            ToastUtil.getInstance().showLongToast(R.string.file_open_failed, this);
            return;
        }
        File fileToRead = new File(filePath);
        if (!fileToRead.exists()) {
            logger.info("file does not exist ");
            finish();
            ToastUtil.getInstance().showLongToast(R.string.file_open_failed, this);
            return;
        }

        // The authority must match a provider declared for this package, and getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        Uri fileUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileProvider",
                fileToRead
        );

        webView.loadUrl(fileUri.toString());
    }

}
