/*
 * Loads one URL in a WebView, puts the title in the navigator bar, shows a progress bar while a
 * page loads, and keeps link navigation and back presses inside the view. Without a "DATA" bundle,
 * the URL and the title both stay empty.
 */
package com.obdevio.callwo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obdevio.callwo.common.BaseFragmentActivity;

/**
 * Shows a web page. The intent carries a Bundle under "DATA" with "TARGET_URL" and "TITLE".
 */
public class WebViewActivity extends BaseFragmentActivity {

    private WebView webView;
    private ProgressBar pb;

    @Override
    protected int getContainer() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getBundleExtra("DATA");
        String url = "";
        String title = "";
        // Missing keys inside the bundle also fall back to empty strings.
        if (data != null) {
            url = data.getString("TARGET_URL", "");
            title = data.getString("TITLE", "");
        }
        getNavigator().setBackspaceOn().setTitle(title).setRightButton(false);

        pb = (ProgressBar) findViewById(R.id.web_pb);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown again for every page, including links followed inside the view.
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the page does
                // not shift.
                pb.setVisibility(View.INVISIBLE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; the activity closes only when there is no history
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The view is released before the activity's own teardown.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
