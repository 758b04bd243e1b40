package com.sydafen.embedplayer;

import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

/**
 * {@link WebChromeClient} for the embed WebView. Defuses popup spam, dialogs, and
 * (optionally) DRM, while exposing fullscreen-video callbacks to the host activity.
 */
final class EmbedChromeClient extends WebChromeClient {

    private static final String TAG = "EmbedPlayer";

    interface Host {
        void showCustomView(View view, CustomViewCallback callback);
        void hideCustomView();
    }

    private final Host host;
    private final boolean allowDrm;

    EmbedChromeClient(Host host) { this(host, false); }

    EmbedChromeClient(Host host, boolean allowDrm) {
        this.host = host;
        this.allowDrm = allowDrm;
    }

    /**
     * Block popups. We hand the page a throw-away WebView with JavaScript off,
     * every request answered empty and all navigation refused, and destroy it
     * after 1.5s.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                  Message resultMsg) {
        // The page must get a real WebView through the transport since true is returned; this one
        // is a sink that is never shown.
        final WebView popup = new WebView(view.getContext());
        // Disable JS in the popup so its scripts never run.
        popup.getSettings().setJavaScriptEnabled(false);
        // Block any subresource it tries to fetch.
        popup.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView v, WebResourceRequest req) {
                // Every request gets an empty 200 text body, so nothing reaches the network from
                // the popup.
                return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream(new byte[0]));
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return true; // Refuse all navigation in the popup.
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // Sending the message is what hands the popup to the page; without it the window request
        // is left pending.
        resultMsg.sendToTarget();
        // Tear the popup down after a 1.5s grace period.
        view.postDelayed(new Runnable() {
            @Override public void run() {
                popup.destroy();
            }
        }, 1500);
        return true;
    }

    // Cancel every JS dialog the page opens; a leave-page prompt is confirmed, so the page is left.
    @Override public boolean onJsAlert(WebView v, String u, String m, JsResult r)    { r.cancel(); return true; }
    @Override public boolean onJsConfirm(WebView v, String u, String m, JsResult r)  { r.cancel(); return true; }
    @Override public boolean onJsPrompt(WebView v, String u, String m, String d, JsPromptResult r) { r.cancel(); return true; }
    @Override public boolean onJsBeforeUnload(WebView v, String u, String m, JsResult r) { r.confirm(); return true; }

    /** Handle DRM permission requests (Widevine, etc.). Grant only if allowDrm is on. */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (allowDrm) {
            String[] resources = request.getResources();
            // Only the protected-media resource is ever granted, even when camera or microphone
            // are requested alongside it.
            for (String r : resources) {
                if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(r)) {
                    request.grant(new String[]{r});
                    return;
                }
            }
        }
        // Anything else, or any request while DRM is off, is denied outright.
        request.deny();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        host.showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        host.hideCustomView();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        Log.v(TAG, "console: " + msg.message() + " @" + msg.sourceId() + ":" + msg.lineNumber());
        // Returning true stops WebView's own console logging, so messages appear only at verbose
        // level here.
        return true;
    }
}
