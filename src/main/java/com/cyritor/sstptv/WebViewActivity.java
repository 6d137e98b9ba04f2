package com.cyritor.sstptv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the portal page given as "portalUrl". Once it has loaded, the portal's loader is known and
 * the screen finishes with RESULT_OK; Back finishes it with 1122, which HomeActivity reads as
 * cancelled.
 */
public class WebViewActivity extends Activity {
    static final String TAG = "WebViewActivity";
    /**
     * HomeActivity tells a cancelled portal page by this value.
     */
    static final int RESULT_CANCELLED = 1122;
    WebView webView;
    String portalUrl;
    boolean failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sports_guide);
        portalUrl = getIntent().getStringExtra("portalUrl");
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: " + description);
                failed = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also runs after a load error, so the flag decides whether the
                // page is registered. RESULT_OK is returned either way.
                if (!failed) {
                    StalkerProtocol.setPortalPage(portalUrl);
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        webView.loadUrl(portalUrl);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELLED);
        finish();
    }
}
