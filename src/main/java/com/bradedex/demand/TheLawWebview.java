/*
 * Shows one agreement page: loads the URL of the "WebViewUrl" extra in a full-screen WebView.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 协议详情页
 */
public class TheLawWebview extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("WebViewUrl"));
    }
}
