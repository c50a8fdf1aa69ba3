package net.evvolor.power.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import net.evvolor.power.R;

/**
 * 内置浏览器: shows the intent's data URL in a WebView, or the "body" extra (HTML) with that URL as
 * its base; the "title" extra, when given, is the screen's title.
 */
public class BrowserActivity extends BaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        WebView webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        Uri data = getIntent().getData();
        String url = data == null ? null : data.toString();
        String body = getIntent().getStringExtra("body");
        if (!TextUtils.isEmpty(body)) {
            webView.loadDataWithBaseURL(url, body, "text/html", "utf-8", null);
        } else if (url != null) {
            webView.loadUrl(url);
        }
    }
}
