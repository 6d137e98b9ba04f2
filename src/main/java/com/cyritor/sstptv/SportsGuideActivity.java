package com.cyritor.sstptv;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows a page given by the launching intent's "url" extra in a WebView, with a progress bar while
 * pages load.
 */
public class SportsGuideActivity extends AppCompatActivity {
    private static final String TAG = "SportsGuideActivity";
    private WebView webView;
    private ProgressBar progressBar;
    String urlIs = "";
    boolean tabletSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup, including a missing "url" extra, closes the activity.
        try {
            setContentView(R.layout.activity_sports_guide);
            tabletSize = getResources().getBoolean(R.bool.isTablet);
            if (tabletSize) {
                getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().setSystemUiVisibility(8);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
                HomeActivity.hideActionBar(this);
            } else {
                getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            this.urlIs = getIntent().getExtras().getString("url");
            this.webView = findViewById(R.id.webView);
            // Starts unfocusable so remote keys move through the activity's own views; the menu
            // key toggles this.
            this.webView.setFocusable(false);
            this.progressBar = findViewById(R.id.progressBar);
            WebSettings webSettings = this.webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(false);
            this.webView.setVerticalScrollBarEnabled(true);
            this.webView.setHorizontalScrollBarEnabled(true);
            this.webView.setWebViewClient(new WebViewClient() {
                // Keeps link navigation inside this WebView so the back key can step back through
                // it.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    SportsGuideActivity.this.progressBar.setIndeterminate(false);
                    SportsGuideActivity.this.progressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    SportsGuideActivity.this.progressBar.setIndeterminate(true);
                    SportsGuideActivity.this.progressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }
            });
            if (isOnline()) {
                this.webView.loadUrl(urlIs);
            } else {
                // Offline, an inline error page is shown instead, and the url is not retried
                // later.
                this.webView.loadData("<html><body><font color='red'>No Internet Connection. Make sure that Wi-Fi or cellular mobile data is turned on, then try again.</font></body></html>", "text/html", null);
            }
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }

    }

    private boolean isOnline() {
        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Back walks the WebView history first and only closes the activity once there is nothing left
     * to go back to.
     */
    public void onBackPressed() {
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key flips WebView focusability; the key is still passed on to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (this.webView.isFocusable()) {
                Log.d(TAG, "onKeyDown: false");
                this.webView.setFocusable(false);
            } else {
                Log.d(TAG, "onKeyDown: true");
                this.webView.setFocusable(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
