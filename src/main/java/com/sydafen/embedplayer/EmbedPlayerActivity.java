package com.sydafen.embedplayer;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The full-screen player {@link EmbedPlayer#open} starts: a WebView on the embed URL, sent with its
 * parent value (else the relay referrer) as Referer, that answers requests to ad hosts
 * ({@link AdBlocker}) with an empty body unless "embedplayer.blockAds" is false, and shows the
 * page's fullscreen video through {@link EmbedChromeClient}.
 */
public final class EmbedPlayerActivity extends Activity implements EmbedChromeClient.Host {

    private FrameLayout root;
    private WebView web;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /** Answers a request to a blocked host with an empty body; others go to the network. */
    static final class BlockingClient extends WebViewClient {
        private final boolean blockAds;

        BlockingClient(boolean blockAds) {
            this.blockAds = blockAds;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (blockAds && url != null && AdBlocker.get().isBlocked(url.getHost())) {
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra("embedplayer.url");
        final String referrer = getIntent().getStringExtra("embedplayer.referrer");
        final String parent = getIntent().getStringExtra("embedplayer.parent");
        final boolean blockAds = getIntent().getBooleanExtra("embedplayer.blockAds", true);
        setTitle(getIntent().getStringExtra("embedplayer.title"));

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new BlockingClient(blockAds));
        web.setWebChromeClient(new EmbedChromeClient(this));
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        final Runnable load = new Runnable() {
            @Override public void run() {
                if (isFinishing() || url == null) return;
                Map<String, String> headers = new HashMap<>();
                // The parent value is the Referer the embed's host expects; without one, the relay referrer.
                String sent = parent != null && !parent.isEmpty() ? parent : referrer;
                if (sent != null && !sent.isEmpty()) headers.put("Referer", sent);
                web.loadUrl(url, headers);
            }
        };
        // With ad blocking on, the page loads once the block lists are in memory.
        if (blockAds) AdBlocker.get().whenReady(this, load); else load.run();
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) hideCustomView();
        customView = view;
        customViewCallback = callback;
        web.setVisibility(View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        web.setVisibility(View.VISIBLE);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @Override
    public void onBackPressed() {
        if (customView != null) hideCustomView();
        else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
