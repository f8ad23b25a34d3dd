/*
 * Shows the page at the intent's "url" extra in a full-screen WebView with JavaScript on, under a
 * loading dialog that closes when the page reports 100% progress or when a load error occurs (the
 * error also shows a short toast). When the "webViewType" extra matches the terms or policy
 * constant, a matching analytics screen is reported before the page starts loading.
 */
package com.brideza.walletmaster.activities.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.SystemUtil;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class GenericWebViewActivity extends Activity {
	private final String TAG = getClass().getName();
	
	/*********/
	/** LIFECYCLE METHODS  **/
	/*********/
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(...)");
    	super.onCreate(savedInstanceState);
    	
    	// The dialog goes up before the WebView exists and is closed only by the progress and
    	// error callbacks set below.
    	DialogUtils.showLoadingProgressDialog(this);
        
    	Intent intent 			= getIntent();
        String urlToGoTo 		= intent.getStringExtra("url");
        // A missing extra reads as 0.
        int webViewType 		= intent.getIntExtra("webViewType", 0);
        
    	Log.d(TAG, "Loading url: " + urlToGoTo);

        WebView webview = new WebView(this);
        // Android only accepts window features before content is set, so this has to stay ahead of
        // setContentView further down.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        webview.getSettings().setJavaScriptEnabled(true);
        
        webview.setWebChromeClient(new WebChromeClient() {
          public void onProgressChanged(WebView view, int progress) {
            // Dismiss the loading dialog once the page has fully loaded
            if (progress == 100) {
            	DialogUtils.dismissProgressDialog();
            }
          }
        });
        
		webview.setWebViewClient(new WebViewClient() {
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DialogUtils.dismissProgressDialog();
		        Toast.makeText(GenericWebViewActivity.this, getString(R.string.alert_communication_error_message), Toast.LENGTH_SHORT).show();
		    }
		});

        setContentView(webview);
		
		// Analytics is reported before loadUrl, so the screen is counted even if the page later
		// fails.
		if (webViewType == SystemUtil.WEB_VIEW_TC) {
			((WalletMasterApplication) this.getApplication())
					.reportScreenToGoogleAnalytics(getString(R.string.ga_screen_tc));
		}
		if (webViewType == SystemUtil.WEB_VIEW_POLICY) {
			((WalletMasterApplication) this.getApplication())
					.reportScreenToGoogleAnalytics(getString(R.string.ga_screen_policy));
		}
        webview.loadUrl(urlToGoTo);
		
    }
}
