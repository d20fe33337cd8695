package com.torrelia.miaoji.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

/**
 * The app's web view (JavaScript and DOM storage on), with its page and chrome clients.
 */
public class BrowserView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public BrowserView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    public void setPageClient(PageClient client) {
        setWebViewClient(client);
    }

    public void setChromeClient(ChromeClient client) {
        setWebChromeClient(client);
    }

    /** Page loading events: onPageStarted, onPageFinished, onReceivedError. */
    public static class PageClient extends WebViewClient {}

    /** Page title, icon and progress events of one BrowserView. */
    public static class ChromeClient extends WebChromeClient {

        public ChromeClient(BrowserView webView) {}
    }
}
