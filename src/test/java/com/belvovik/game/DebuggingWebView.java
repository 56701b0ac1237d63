package com.belvovik.game;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records whether the app opens its WebViews to remote debugging. */
@Implements(WebView.class)
public class DebuggingWebView extends ShadowWebView {
    static Boolean enabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        DebuggingWebView.enabled = enabled;
    }
}
