// Stand-in for the web-view library's browser screen: a full-screen Dialog holding a WebView.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FinestWebView {

    public static class Builder {
        private final Activity activity;
        // Two settings the callers turn on; what they switch is not known, so they change nothing here.
        private boolean first, second;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder a(boolean on) {
            first = on;
            return this;
        }

        public Builder b(boolean on) {
            second = on;
            return this;
        }

        // Opens the URL; links followed in the page stay in the same WebView.
        public void show(String url) {
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            WebView web = new WebView(activity);
            web.setWebViewClient(new WebViewClient());
            web.loadUrl(url);
            dialog.setContentView(web);
            dialog.show();
        }
    }
}
