/*
 * WebView client that stops each load passed to shouldOverrideUrlLoading; only a URL equal to
 * "termsclick" triggers the screen's handleAction with the fixed action.
 */
package com.talmelix.ecid.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talmelix.ecid.Action;

class TermsWebViewClient extends WebViewClient {

    final Screen screen;
    final Action action;

    TermsWebViewClient(Screen screen, Action action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.stopLoading();
        if ("termsclick".equals(url)) {
            screen.handleAction(action, null);
        }
        // Returning true marks every such load as handled, so the WebView stays on the current
        // page.
        return true;
    }

}
